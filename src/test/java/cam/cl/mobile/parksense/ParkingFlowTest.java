/*
 * Drives UIActivity through parking on a Robolectric device: the Park tab's payment label and its
 * prompts for missing settings, a Park that fingerprints the Wi-Fi around it and stores the
 * session, the dialogs when no fix or no access point is found, the current-session tab, Unpark,
 * Discard, and leaving while the fingerprint is being taken. AppTest's newDevice clears the
 * storage and log singletons before each test, so each test begins with no stored sessions. The
 * fingerprint task is an AsyncTask that finishes through the main looper, so tests step that
 * looper with scanUntil or idleUntil until the task reports FINISHED.
 */
package cam.cl.mobile.parksense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * The Park tab, Park, the current session, Unpark, Discard and leaving while the fingerprint is
 * taken.
 */
@RunWith(RobolectricTestRunner.class)
public class ParkingFlowTest extends AppTest {

	/**
	 * Runs the main thread's work one task at a time until the condition holds, pausing after each
	 * scan the task takes: the radio's scans come a second or so apart, not back to back.
	 */
	private static void scanUntil(FingerprintTask task, Callable<Boolean> condition) throws Exception {
		// FingerprintTask exposes no count of scans taken, so its private progress field is read
		// by reflection; renaming that field makes this helper throw NoSuchFieldException.
		Field progress = FingerprintTask.class.getDeclaredField("progress");
		progress.setAccessible(true);
		// The limit is 30 seconds of wall-clock time, as in idleUntil, so a task that never
		// finishes fails with "timed out" instead of hanging the run.
		long end = System.nanoTime() + 30_000_000_000L;
		while (!condition.call()) {
			assertTrue("timed out", System.nanoTime() < end);
			// Remembers the scan count before the pass so that the inner loop can stop as soon as
			// one more scan is taken.
			int scans = progress.getInt(task);
			ShadowLooper main = shadowOf(Looper.getMainLooper());
			// Runs queued main-thread tasks one by one, stopping when progress changes or the
			// looper has nothing due, so each pass lets at most one scan go through.
			while (!main.isIdle() && progress.getInt(task) == scans)
				main.runOneTask();
			// The real-time pause between passes keeps the task's scans spread out in time.
			Thread.sleep(100);
		}
	}

	/** A device with Wi-Fi, GPS and network location on, a recent fix and two access points in range. */
	private void deviceReadyToPark(boolean withFix) {
		LocationManager locations = service(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// With withFix false no last known GPS location is set, and
		// parkWithoutAFixOrAnAccessPointSaysSo relies on this for its first dialog.
		if (withFix) {
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(52.2053);
			fix.setLongitude(0.1218);
			fix.setAccuracy(12);
			// The fix is stamped with the current time, so it is as recent as a fix can be when
			// Park is pressed.
			fix.setTime(System.currentTimeMillis());
			shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		}
		WifiManager wifi = service(Context.WIFI_SERVICE);
		// Two access points with different first octets; accessPoint names them net-0c and net-00,
		// and both report level -60 on 2412 MHz.
		shadowOf(wifi).setScanResults(Arrays.asList(accessPoint("0c:11:22:33:44:55"), accessPoint("00:aa:bb:cc:dd:ee")));
	}

	/**
	 * Checks the payment label and the three prompts Park shows when Wi-Fi and GPS are off.
	 */
	@Test
	public void parkTabLabelsPaymentAndAsksForMissingSettings() throws Exception {
		// startUI clears the first-run flag, so the tabs appear without the sign-in screen.
		UIActivity activity = startUI();
		ParkSectionFragment park = (ParkSectionFragment) activity.fragment;
		// Progress 25 must read £2.50, the same amount that Park stores as the session cost in
		// parkStoresTheSessionAndShowsIt.
		park.paymentbar.setProgress(25);
		assertEquals("\u00A32.50", park.payment.getText().toString());

		((WifiManager) service(Context.WIFI_SERVICE)).setWifiEnabled(false);
		shadowOf((LocationManager) service(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		activity.findViewById(R.id.parkbutton).performClick();

		// All three dialogs come from a single click and are on screen together.
		assertNotNull(dialogShowing("WiFi appears to be disabled"));
		assertNotNull(dialogShowing("GPS seems to be disabled"));
		assertNotNull(dialogShowing("Use wireless networks"));
		// With the settings missing no fingerprint task is created.
		assertNull(park.mytask);
	}

	/**
	 * Park end to end: fingerprint, stored session, location, signature, log file and the
	 * LoggerService start.
	 */
	@Test
	public void parkStoresTheSessionAndShowsIt() throws Exception {
		deviceReadyToPark(true);
		final UIActivity activity = startUI();
		final ParkSectionFragment park = (ParkSectionFragment) activity.fragment;
		park.paymentbar.setProgress(25);
		activity.findViewById(R.id.parkbutton).performClick();
		// The task must have finished and the activity must have switched to
		// CurrentSessionFragment before the stored data is checked.
		scanUntil(park.mytask, () -> park.mytask.getStatus() == AsyncTask.Status.FINISHED && activity.fragment instanceof CurrentSessionFragment);

		// The LoggerService start intent is the only place the test can learn which storage row
		// Park created.
		Intent logger = startedService(LoggerService.class);
		long row = logger.getLongExtra("session_row", -1);
		ParkingSession session = readSession(row);
		assertEquals(session.getSuffix(), logger.getLongExtra("session_suffix", -1));
		// Progress 25 gives 30 paid minutes alongside the £2.50 cost.
		assertEquals(30, logger.getIntExtra("session_minutes", -1));
		assertEquals(2.5f, session.getCost(), 0.001);
		// Ten scans are recorded for the fingerprint.
		assertEquals(10, session.getScancount());
		LocalStorage storage = LocalStorage.getInstance(app);
		storage.open();
		// The stored location is the last known GPS fix set by deviceReadyToPark.
		assertEquals(52.2053, storage.getLocation(row).getLatitude(), 1e-9);
		// Both access points in range end up in the stored signature.
		assertEquals(2, storage.getSignature(row).size());
		storage.close();
		// The sigdetail log holds 20 lines, which equals the 10 scans times the 2 access points in
		// range.
		assertEquals(20, Files.readAllLines(log("sigdetail", session).toPath()).size());
		assertTrue(new SavedPreferences(app).getSessionRunning());
	}

	/**
	 * Three Park attempts: no fix, a radio that never answers, and scans that find nothing; none
	 * of them starts a session.
	 */
	@Test
	public void parkWithoutAFixOrAnAccessPointSaysSo() throws Exception {
		deviceReadyToPark(false);
		// A Wi-Fi-only device, not on Wi-Fi
		shadowOf((ConnectivityManager) service(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		UIActivity activity = startUI();
		ParkSectionFragment park = (ParkSectionFragment) activity.fragment;
		activity.findViewById(R.id.parkbutton).performClick();
		// The first attempt fails on the missing fix alone, before any scan result matters.
		idleUntil(() -> dialogShowing("cannot determine your location") != null);

		// The radio never answers the scan: the task gives up after a while
		deviceReadyToPark(true);
		shadowOf((WifiManager) service(Context.WIFI_SERVICE)).setScanResults(Collections.<android.net.wifi.ScanResult>emptyList());
		activity.findViewById(R.id.parkbutton).performClick();
		// Advancing the main looper's clock by 11 seconds passes the point at which the task stops
		// waiting for an answer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		idleUntil(() -> park.mytask.getStatus() == AsyncTask.Status.FINISHED);
		// One more idle lets the task's final main-thread work run, so that its dialog is on
		// screen.
		shadowOf(Looper.getMainLooper()).idle();
		// Dismissing this dialog means the third attempt's check can only be met by a new one,
		// since dialogShowing ignores dialogs that are not showing.
		dialogShowing("not suitable for ParkSense").dismiss();

		activity.findViewById(R.id.parkbutton).performClick();
		// The radio's scans complete and find nothing
		scanUntil(park.mytask, () -> {
			// Each pass announces finished scans, so the task reads the empty results instead of
			// timing out.
			app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
			return dialogShowing("not suitable for ParkSense") != null;
		});
		// None of the three attempts started LoggerService.
		assertNull(startedService(LoggerService.class));
	}

	/**
	 * The current-session tab shows the paid time, the cost and the stored spot on the map.
	 */
	@Test
	public void currentSessionTabShowsTimeCostAndSpot() throws Exception {
		// storeSession stores 30 minutes and 2.5 at 52.2053, 0.1218, and startUIInSession saves
		// the same values as the running session's data.
		UIActivity activity = startUIInSession(storeSession(ParkingSession.STATUS_RUNNING, "0c:11:22:33:44:55"));
		assertTrue(activity.fragment instanceof CurrentSessionFragment);
		assertEquals("0:30", ((TextView) activity.findViewById(R.id.time_textView)).getText().toString());
		// This tab formats the cost as "£ 2.5", with a space and no trailing zero, unlike the Park
		// tab's "£2.50".
		assertEquals("\u00A3 2.5", ((TextView) activity.findViewById(R.id.cost_textView)).getText().toString());
		MapView map = (MapView) activity.findViewById(R.id.sessionmap);
		// The map centre comes in microdegrees, so dividing by 1e6 gives degrees, checked to
		// within 0.01.
		assertEquals(52.2053, map.getMapCenter().getLatitudeE6() / 1e6, 0.01);
		assertEquals(0.1218, map.getMapCenter().getLongitudeE6() / 1e6, 0.01);
	}

	/**
	 * Unpark saves the return time and the GPS and accelerometer logs, and the session is finished
	 * later, not at once.
	 */
	@Test
	public void unparkSavesTheReturnLogsAndFinishesLater() throws Exception {
		// The accel log is expected, so the device is given an accelerometer first.
		shadowOf((android.hardware.SensorManager) service(Context.SENSOR_SERVICE))
				.addSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER));
		final ParkingSession session = storeSession(ParkingSession.STATUS_RUNNING, "0c:11:22:33:44:55");
		// LoggerService is started and made bindable before the activity launches, so the activity
		// can bind to it and set logger_connected.
		startLogger(loggerIntent(session), 0);
		final UIActivity activity = startUIInSession(session);
		idleUntil(() -> activity.logger_connected);

		activity.findViewById(R.id.unparkButton).performClick();
		idleUntil(() -> readSession(session.getRowid()).getReturntime() > 0 && log("gps", session).exists() && log("accel", session).exists());
		assertTrue(new SavedPreferences(app).getAllSensors());
		// Right after Unpark the session is still running.
		assertEquals(ParkingSession.STATUS_RUNNING, readSession(session.getRowid()).getStatus());

		// Within twelve minutes of main-looper time the session is marked finished with an end
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(12));
		assertEquals(ParkingSession.STATUS_FINISHED, readSession(session.getRowid()).getStatus());
		assertTrue(readSession(session.getRowid()).getEndtime() > 0);
	}

	/**
	 * Discard stops LoggerService, deletes the stored session and its logs, and goes back to the
	 * Park tab.
	 */
	@Test
	public void discardStopsTheServiceAndDeletesTheSession() throws Exception {
		final ParkingSession session = storeSession(ParkingSession.STATUS_RUNNING, "0c:11:22:33:44:55");
		startLogger(loggerIntent(session), 0);
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, LoggerService.class);
		// ActivityManager is made to list LoggerService as running.
		shadowOf((ActivityManager) service(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		final UIActivity activity = startUIInSession(session);
		// Waits for the wireless log, so that Discard has a file to delete.
		idleUntil(() -> log("wireless", session).exists());

		activity.findViewById(R.id.sessionDiscardButton).performClick();
		// readSession returns a session with row id 0 once the stored row is gone.
		idleUntil(() -> activity.fragment instanceof ParkSectionFragment && readSession(session.getRowid()).getRowid() == 0);
		assertEquals(LoggerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertFalse(log("wireless", session).exists());
		assertFalse(new SavedPreferences(app).getSessionRunning());
	}

	/**
	 * Leaving the app mid-fingerprint ends the task, hides its progress dialog and releases every
	 * lock and location request it took.
	 */
	@Test
	public void leavingWhileFingerprintingClosesTheDialogAndReleasesTheLocks() throws Exception {
		deviceReadyToPark(true);
		UIActivity activity = startUI();
		ParkSectionFragment park = (ParkSectionFragment) activity.fragment;
		activity.findViewById(R.id.parkbutton).performClick();
		// The progress dialog shows as soon as Park is clicked.
		assertTrue(park.mytask.progressBar.isShowing());

		// onUserLeaveHint is what the system calls when the user leaves for another app, for
		// example by pressing Home.
		activity.onUserLeaveHint();
		idleUntil(() -> park.mytask.getStatus() == AsyncTask.Status.FINISHED);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(park.mytask.progressBar.isShowing());
		// No Wi-Fi lock is held afterwards.
		assertEquals(0, shadowOf((WifiManager) service(Context.WIFI_SERVICE)).getActiveLockCount());
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertFalse(wakeLock.isHeld());
		// No location updates are still requested through pending intents.
		assertTrue(shadowOf((LocationManager) service(Context.LOCATION_SERVICE)).getLocationUpdatePendingIntents().isEmpty());
		assertTrue(activity.isFinishing());
	}
}
