/*
 * Builds the page where the user sets a parking duration and a payment, then starts a parking
 * session. The time picker opens at 0 hours 30 minutes, and the seek bar's progress is shown as
 * pounds in tenths. A tap on the park button checks Wi-Fi, GPS, network location and an app folder
 * on external storage. If all four pass, it starts a FingerprintTask with the chosen hours,
 * minutes and cost and hands it to the UIActivity host. Otherwise it opens one dialog for each
 * failed check; the Okay buttons call setUserPrompt on the host and then open the matching
 * settings screen.
 */
package cam.cl.mobile.parksense;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.WazaBe.HoloEverywhere.LayoutInflater;
import com.WazaBe.HoloEverywhere.app.AlertDialog;
import com.WazaBe.HoloEverywhere.sherlock.SFragment;
import com.WazaBe.HoloEverywhere.widget.SeekBar;
import com.WazaBe.HoloEverywhere.widget.TimePicker;

import java.io.File;

/**
 * Page where the user enters the parking duration and payment and starts a
 * parking session.
 */

public class ParkSectionFragment extends SFragment implements
		SeekBar.OnSeekBarChangeListener, View.OnClickListener {

	TimePicker timepicker;
	SeekBar paymentbar;
	TextView payment;
	FingerprintTask mytask;
	/**
	 * Kept in fields, not locals, so WifiStateChangeReceiver can later start a task with the same
	 * values that onClick read.
	 */
	int hours, minutes;
	float cost;

	public ParkSectionFragment() {

	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View parkview = inflater.inflate(R.layout.page_park, container, false);
		timepicker = (TimePicker) parkview.findViewById(R.id.timePicker1);
		timepicker.setIs24HourView(true);
		// Stops the picker's child views from taking focus.
		timepicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);

		// Gives a default session of 30 minutes if the user changes nothing.
		timepicker.setCurrentHour(0);
		timepicker.setCurrentMinute(30);

		paymentbar = (SeekBar) parkview.findViewById(R.id.seekBar1);
		paymentbar.setOnSeekBarChangeListener(this);
		payment = (TextView) parkview.findViewById(R.id.payment_textview);

		Button parkbutton = (Button) parkview.findViewById(R.id.parkbutton);
		parkbutton.setOnClickListener(this);

		return parkview;
	}

	@Override
	public void onProgressChanged(SeekBar seekbar, int progress, boolean fromtouch) {
		// Progress counts tenths of a pound. For example, progress 25 becomes 2.5 and is shown as
		// "£2.50".
		payment.setText("\u00A3" + String.format("%2.2f", ((double) progress / 10.0)));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar arg0) {
	}

	@Override
	public void onClick(View v) {
		// All four checks run before any branch, so each missing item gets its own dialog.
		// createAppdir may also create the folder as a side effect.
		boolean wifiAvailable = checkWifi();
		boolean gpsAvailable = checkGps();
		boolean storageAvailable = createAppdir();
		boolean netlocAvailable = checkNetworkLocation();
		if (wifiAvailable && gpsAvailable && storageAvailable && netlocAvailable) {
			hours = timepicker.getCurrentHour();
			minutes = timepicker.getCurrentMinute();
			// Uses the same tenths scale as the label, so progress 25 gives a cost of 2.5.
			cost = (float) paymentbar.getProgress() / 10;
			mytask = new FingerprintTask(getActivity(), hours, minutes, cost);
			mytask.execute();
			// The cast requires the hosting activity to be a UIActivity; any other host throws
			// ClassCastException here and in the dialog buttons.
			UIActivity mainactivity = (UIActivity) getActivity();
			mainactivity.setFingerprintTask(mytask);

		} else {
			// These are separate ifs rather than else-ifs, so with both Wi-Fi and GPS off the user
			// sees two dialogs at once.
			if (!wifiAvailable)
				buildAlertMessageNoWifi();
			if (!gpsAvailable)
				buildAlertMessageNoGps();
			if (!storageAvailable)
				buildAlertMessageNoStorage();
			if (!netlocAvailable)
				buildAlertMessageNoNetworkLocation();
		}
	}

	private boolean checkGps() {
		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	private boolean checkWifi() {
		WifiManager wifimanager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
		return wifimanager.isWifiEnabled();
	}

	private boolean checkNetworkLocation() {
		LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		return manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * The receiver is registered before Wi-Fi is switched on, so an enabled broadcast sent right
	 * after the call is not missed. If setWifiEnabled reports failure, the receiver is removed at
	 * once so it is not left waiting.
	 */
	private boolean enableWifi() {
		Context context = getActivity();
		WifiManager wifimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiStateChangeReceiver wifireceiver = new WifiStateChangeReceiver();
		context.registerReceiver(wifireceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
		boolean wifienable = wifimanager.setWifiEnabled(true);
		if (!wifienable) {
			context.unregisterReceiver(wifireceiver);
			return false;
		}
		return true;
	}

	/**
	 * Returns true only when the external storage root is writable and the folder named after
	 * app_name already exists or mkdir has just made it. If the root is not writable, the result
	 * is false even when the folder exists. mkdir creates only that last level.
	 */
	private boolean createAppdir() {
		boolean created = false;
		File root = Environment.getExternalStorageDirectory().getAbsoluteFile();
		File appdir = new File(root, getString(R.string.app_name));
		if (root.canWrite()) {
			if (!appdir.exists()) {
				created = appdir.mkdir();
			} else
				created = true;
		}
		return created;
	}

	private void buildAlertMessageNoWifi() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage("WiFi appears to be disabled. Please enable it for proper functionality.")
				.setCancelable(false)
				.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
					// setUserPrompt runs before settings open, while the activity is still in
					// front.
					public void onClick(final DialogInterface dialog, final int id) {
						UIActivity myactivity = (UIActivity) getActivity();
						myactivity.setUserPrompt();
						startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void buildAlertMessageNoNetworkLocation() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// fromHtml turns the <b> tags into bold text instead of showing them literally.
		builder.setMessage(
				Html.fromHtml("Please enable <b>Use wireless networks</b> in location settings for proper functionality."))
				.setCancelable(false)
				.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						UIActivity myactivity = (UIActivity) getActivity();
						myactivity.setUserPrompt();
						startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void buildAlertMessageNoGps() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage("GPS seems to be disabled. Please enable it for proper functionality.")
				.setCancelable(false)
				.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						UIActivity myactivity = (UIActivity) getActivity();
						myactivity.setUserPrompt();
						// Opens the same location settings screen as the network location dialog.
						startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void buildAlertMessageNoStorage() {
		new AlertDialog.Builder(getActivity())
				.setMessage(
						"Cannot use external storage to save data. Please make sure that there is free space available on your device.")
				.setCancelable(false).setNeutralButton("Okay", new DialogInterface.OnClickListener() {
					// Does nothing, because the dialog closes itself when the button is pressed.
					public void onClick(final DialogInterface dialog, final int which) {
					}
				}).show();
	}

	private class WifiStateChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context mycontext, final Intent intent) {
			// If the extra is missing, the state falls back to WIFI_STATE_UNKNOWN, which reaches
			// the default case and is ignored.
			int extraWifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

			switch (extraWifiState) {
			case WifiManager.WIFI_STATE_ENABLED:
				// The receiver removes itself on the first enabled state, so only one task starts.
				// Intermediate states such as enabling are ignored, and the receiver keeps waiting
				// through them.
				mycontext.unregisterReceiver(this);
				new FingerprintTask(getActivity(), hours, minutes, cost).execute();
				break;
			default:
				break;
			}
		}
	}
}
