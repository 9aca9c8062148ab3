package cam.cl.mobile.parksense;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import appserver.AppServer;

/**
 * Shared set-up: the app's singletons are made anew for each test's device, the app server's
 * stand-in runs on a loopback port, and helpers play the system's part (starting services, waiting
 * for the app's background work) and find what the screen shows.
 */
public abstract class AppTest {
	protected static AppServer server;
	protected Application app;

	@Before
	public void newDevice() throws Exception {
		LocalStorage.localstorage = null;
		LogManager.logmanager = null;
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION);
		if (server == null) {
			server = new AppServer(0);
			System.setProperty("parksense.app_url", server.url());
			System.setProperty("parksense.auth_host", server.url().substring(0, server.url().length() - 1));
		}
	}

	@SuppressWarnings("unchecked")
	protected <T> T service(String name) {
		return (T) app.getSystemService(name);
	}

	/** Launches UIActivity for a user who has signed in before and waits for its tabs. */
	protected UIActivity startUI() throws Exception {
		new SavedPreferences(app).setFirstrun(false);
		final UIActivity activity = Robolectric.buildActivity(UIActivity.class).setup().get();
		idleUntil(() -> activity.mViewPager != null && activity.mViewPager.getChildCount() > 1);
		return activity;
	}

	/** Runs the main thread's due work until the condition holds. */
	protected static void idleUntil(Callable<Boolean> condition) throws Exception {
		long end = System.nanoTime() + 30_000_000_000L;
		while (!condition.call()) {
			assertTrue("timed out", System.nanoTime() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	/** The views under root that show the text. */
	protected static ArrayList<View> withText(View root, String text) {
		ArrayList<View> found = new ArrayList<View>();
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return found;
	}

	/** The dialog on screen that shows the text, or null. */
	protected static Dialog dialogShowing(String text) {
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && !withText(dialog.getWindow().getDecorView(), text).isEmpty())
				return dialog;
		return null;
	}

	/** The first start the app asked of the service, or null. */
	protected Intent startedService(Class<? extends Service> type) {
		for (Intent intent : shadowOf(app).getAllStartedServices())
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName()))
				return intent;
		return null;
	}

	/** Starts the service as the system would on the app's request, and returns it. */
	protected Service runService(Intent intent) throws Exception {
		Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
		if (controller.get() instanceof IntentService) {
			// The IntentService's worker hands the intent to onHandleIntent
			Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
			handle.setAccessible(true);
			handle.invoke(controller.get(), intent);
		} else {
			controller.startCommand(0, 1);
		}
		return controller.get();
	}

	/** The phone joins a Wi-Fi network. */
	protected void wifiConnected() {
		shadowOf((ConnectivityManager) service(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	protected static ScanResult accessPoint(String bssid) {
		ScanResult ap = new ScanResult();
		ap.BSSID = bssid;
		ap.SSID = "net-" + bssid.substring(0, 2);
		ap.level = -60;
		ap.frequency = 2412;
		ap.capabilities = "[WPA2-PSK-CCMP]";
		return ap;
	}

	/** Stores a 30-minute, £2.50 session that started now, with its location and access points. */
	protected ParkingSession storeSession(int status, String... macs) {
		return storeSession(status, 52.2053, 0.1218, macs);
	}

	protected ParkingSession storeSession(int status, double latitude, double longitude, String... macs) {
		// Park made the app's log folder
		new File(Environment.getExternalStorageDirectory(), "ParkSense").mkdirs();
		ParkingSession session = new ParkingSession(System.currentTimeMillis(), 10, 900, 2.5f, 0, 30, 2);
		ArrayList<ParkingSignature> signature = new ArrayList<ParkingSignature>();
		for (String mac : macs)
			signature.add(new ParkingSignature(mac, "net", 2412, 1, -60));
		LocalStorage storage = LocalStorage.getInstance(app);
		storage.open();
		storage.startSession(session, new ParkingLocation(true, latitude, longitude, 12, session.getStarttime()), signature);
		storage.putSessionStatus(session.getRowid(), status);
		storage.close();
		session.setStatus(status);
		return session;
	}

	/** Reads the stored session through a connection of its own, beside the app's. */
	/** The session's log file with that prefix. */
	protected static File log(String prefix, ParkingSession session) {
		return new File(new File(Environment.getExternalStorageDirectory(), "ParkSense"), prefix + "-" + session.getSuffix());
	}

	protected ParkingSession readSession(long row) {
		LocalStorage storage = new LocalStorage(app);
		storage.open();
		ParkingSession session = storage.getSession(row);
		storage.close();
		return session;
	}

	/** The start intent FingerprintTask gives LoggerService for the session. */
	protected static Intent loggerIntent(ParkingSession session) {
		return new Intent().putExtra("session_row", session.getRowid()).putExtra("session_suffix", session.getSuffix())
				.putExtra("session_scantime", 900L).putExtra("session_hours", session.getHours())
				.putExtra("session_minutes", session.getMinutes()).putExtra("session_starttime", session.getStarttime());
	}

	/** Starts LoggerService for the session, bindable as the system would bind it. */
	protected LoggerService startLogger(Intent intent, int flags) {
		ServiceController<LoggerService> controller = Robolectric.buildService(LoggerService.class, intent).create().startCommand(flags, 1);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LoggerService.class), controller.get().onBind(intent));
		return controller.get();
	}

	/** Launches UIActivity while the session runs, as after a Park. */
	protected UIActivity startUIInSession(ParkingSession session) throws Exception {
		SavedPreferences prefs = new SavedPreferences(app);
		prefs.saveSessionRunning(true);
		Bundle data = new Bundle();
		data.putLong("session_row", session.getRowid());
		data.putLong("session_suffix", session.getSuffix());
		data.putInt("session_hours", session.getHours());
		data.putInt("session_minutes", session.getMinutes());
		data.putFloat("session_cost", session.getCost());
		data.putDouble("session_latitude", 52.2053);
		data.putDouble("session_longitude", 0.1218);
		prefs.saveSessionData(data);
		return startUI();
	}
}
