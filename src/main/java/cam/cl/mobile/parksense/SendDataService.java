package cam.cl.mobile.parksense;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

//This service checks whether there is data to upload (or the device is not yet registered with GCM on the server).
//If the user has not logged in, it shows a notification which opens the user account activity. If the stored cookie
//has expired, it fetches a new authtoken and cookie first; otherwise it starts the upload service straight away.

public class SendDataService extends Service {

	/**
	 * Created in onCreate, so it is available before any onStartCommand call.
	 */
	private SavedPreferences prefs;

	private CookieReceiver receiver;


	@Override
	public void onCreate() 
	{
		super.onCreate();
		prefs = new SavedPreferences(this);
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		//Check if there is data to be sent
		LocalStorage mDbHelper = LocalStorage.getInstance(getApplicationContext());
		mDbHelper.open();
		ArrayList<Long> sessionids = mDbHelper.getFinishedSessionIds();
		mDbHelper.close();
		//if there is no data to be sent and the device is registered on the server, stop this service
		if (sessionids.size() <= 0 && GCMRegistrar.isRegisteredOnServer(this)){
			// Stops only when there are no finished sessions to upload and GCM registration is
			// already recorded on the server; otherwise a login or upload is still needed.
			stopSelf();
		} else {
			AccountManager mAccountManager = AccountManager.get(this);
			Account[] accounts = mAccountManager.getAccountsByType("com.google");
			String saved_accountname = prefs.getUserAccount();
			String auth_token = prefs.getAuthToken();
			//Check if there if user has logged in
			if (saved_accountname == null || auth_token == null){
				Intent i = new Intent(this, UserAccountActivity.class);
				setAccountNotification(i);
			} else {
				if(!isCookieValid()){
					//invalid cookie, get authtoken
					int i;
					// A break on a name match leaves i below accounts.length, so i reaches
					// accounts.length only when the saved name matched no account on the device.
					for (i = 0; i < accounts.length; i++) 
					{
						if (saved_accountname.equals(accounts[i].name))
						{
							//invalidate old authtoken, save accoutname to class variable, and get new one
							mAccountManager.invalidateAuthToken("com.google" ,auth_token);
							// The callback reads this field to save the account name, so it must
							// be set before getAuthToken is called.
							accountnameToSave = saved_accountname;
							// The cached token was invalidated just before, so this fetches a
							// fresh one instead of returning the stale one. The result arrives
							// asynchronously in GetAuthTokenCallback, and the service keeps
							// running until that path stops it.
							mAccountManager.getAuthToken(accounts[i],"ah",false,new GetAuthTokenCallback(), null);
							break;
						} 
					}
					//the saved account is no longer on the device, ask the user to log in again
					if (i == accounts.length)
					{
						Intent intent2 = new Intent(this, UserAccountActivity.class);
						setAccountNotification(intent2);
					}
				} else {
					Intent dataI = new Intent(this, CommsIntentService.class);
					startService(dataI);
					stopSelf();
				}
			}
		}
		// Only the upload and cookie paths call stopSelf. A notification path leaves the service
		// running, and START_STICKY restarts it if the system kills it.
		return START_STICKY;
	}
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	public void disableConnectionWatcher()
	{
		ComponentName receiver = new ComponentName(this, ConnectionWatcher.class);
		PackageManager pm = this.getPackageManager();

		// DONT_KILL_APP keeps the process alive while the receiver is disabled; it gets no
		// broadcasts until it is enabled again.
		pm.setComponentEnabledSetting(receiver,
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
	}
	public boolean isCookieValid()
	{
		HashMap<String,String> cookiemap = prefs.getCookie();
		// A missing cookie map or a missing expiry entry counts as expired. The expiry is read as
		// epoch milliseconds, and a non-numeric value makes Long.valueOf throw.
		if (cookiemap != null){
			String expiryString = cookiemap.get("cookie_expiry");
			if (expiryString != null){
				Date expiry = new Date(Long.valueOf(expiryString));
				return expiry.after(new Date());
			}
		}
		return false;
	}
	//extended to save authtoken after it has been returned, and to start intent to check if cookie valid
	private class GetAuthTokenCallback implements AccountManagerCallback
	{
		@Override
		public void run(AccountManagerFuture result) 
		{
			Bundle bundle;
			try {
				bundle = (Bundle) result.getResult();
				Intent intent = (Intent)bundle.get(AccountManager.KEY_INTENT);
				// An intent in the result means the account manager needs the user to act, so that
				// intent is posted instead of a token being saved.
				if(intent != null) 
				{
					setAccountNotification(intent);
				} else {
					String auth_token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
					prefs.saveUserAccount(accountnameToSave);
					prefs.saveAuthToken(auth_token);
					// The receiver is registered before the cookie service starts so that its
					// response broadcast cannot be missed.
					receiver = new CookieReceiver();
					IntentFilter filter = new IntentFilter();
					filter.addAction(GetCookieIntentService.COOKIE_RESPONSE);
					registerReceiver(receiver, filter);

					Intent cookieservice = new Intent(getApplicationContext(), GetCookieIntentService.class);
					startService(cookieservice);
				}
			} catch (OperationCanceledException e) {
				e.printStackTrace();
			} catch (AuthenticatorException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	private class CookieReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent si)
		{
			// Unregistered on the first response, so each token fetch handles exactly one cookie
			// result.
			unregisterReceiver(this);
			receiver = null;

			boolean havecookie = si.getBooleanExtra("cookie", false);
			// The upload starts only when a cookie was obtained, but the service stops in either
			// case.
			if (havecookie){
				Intent ci = new Intent(context, CommsIntentService.class);
				startService(ci);
			}
			stopSelf();
		}
	}
	private String accountnameToSave;

	public void setAccountNotification(Intent notificationIntent)
	{
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		int icon = R.drawable.ic_parkingmeter;        // icon from resources
		CharSequence tickerText = "Cannot log in to send data";              // ticker-text
		long when = System.currentTimeMillis();         // notification time
		Notification notification = new Notification(icon, tickerText, when);

		// The notification is removed when the user taps it.
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		Context context = getApplicationContext();      // application Context
		CharSequence contentTitle = "ParkSense";  // message title
		CharSequence contentText = "Please log in to user account";      // message text
		// With request code 0 and flags 0, an existing matching PendingIntent is reused as it is.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		// The fixed id below makes a repeated call replace the shown notification rather than
		// add another.
		notification = Notification.Builder.recoverBuilder(context, notification).setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).build();

		// pass notification to notifiation manager
		mNotificationManager.notify(DefaultValues.CONFIGURE_ACCOUNT_NOTIFICATION, notification);
	}
}
