/*
 * Tests LoggerService's background Wi-Fi and GPS logging, the StateMachine that decides from
 * windows of access-point counts whether the user left the car and came back, the finish after
 * paid time, and the resume after a redelivered start. The services do their sensing on loopers of
 * threads named "WiFi_Thread" and "GPS_Thread", which the tests find by name and idle by hand
 * alongside the main looper. PARKED is the five-access-point fingerprint stored with each session
 * here, and ELSEWHERE two access points outside it.
 */
package cam.cl.mobile.parksense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Background sensing, auto-finish and resuming after the process was killed, and the rules the
 * state machine rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class SensingTest extends AppTest {
	/**
	 * Every first octet here is 0c, with the 0x02 bit clear, so isMacLocal keeps all five in the
	 * fingerprint.
	 */
	private static final String[] PARKED = {"0c:11:22:33:44:01", "0c:11:22:33:44:02", "0c:11:22:33:44:03", "0c:11:22:33:44:04", "0c:11:22:33:44:05"};
	/**
	 * These start with 00, so they too count as globally administered but are never in the stored
	 * fingerprint.
	 */
	private static final String[] ELSEWHERE = {"00:aa:bb:cc:dd:01", "00:aa:bb:cc:dd:02"};

	/**
	 * Turns addresses into scan results through accessPoint, all at level -60 on 2412 MHz.
	 */
	private static List<ScanResult> scan(String... macs) {
		List<ScanResult> results = new ArrayList<ScanResult>();
		for (String mac : macs)
			results.add(accessPoint(mac));
		return results;
	}

	/** The looper of the newest thread with that name: the service just started. */
	private static Looper looperOf(String threadName) {
		// Thread ids grow as threads are created, so the highest id among loopers with that name
		// is the most recent thread; null if none matches.
		Looper newest = null;
		for (Looper looper : ShadowLooper.getAllLoopers())
			if (looper.getThread().getName().equals(threadName) && (newest == null || looper.getThread().getId() > newest.getThread().getId()))
				newest = looper;
		return newest;
	}

	/** Lets the scan delay pass: ScanHandler asks for a scan, the radio answers, the handler takes it. */
	private static void scanOnce(Looper wifi) {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// Two seconds of main-looper time let the scan delay run out.
		main.idleFor(Duration.ofMillis(2000));
		// Each idle only runs work already queued, so the two loopers are idled in turn: request
		// on the Wi-Fi thread, answer on the main thread, then handling back on the Wi-Fi thread.
		shadowOf(wifi).idle();
		main.idle();
		shadowOf(wifi).idle();
	}

	/** The lines of the file that match the pattern whole. */
	private static long lines(File file, String pattern) throws Exception {
		// String.matches must match the whole line, so a line with extra text around the pattern
		// is not counted.
		return Files.readAllLines(file.toPath()).stream().filter(line -> line.matches(pattern)).count();
	}

	/**
	 * Five windows of scans away from the car and then two windows back make LoggerService post
	 * its "About to unpark?" notification, and only on the last scan.
	 */
	@Test
	public void leavingThenComingBackAsksAboutUnparking() throws Exception {
		ParkingSession session = storeSession(ParkingSession.STATUS_RUNNING, PARKED);
		WifiManager wifi = service(Context.WIFI_SERVICE);
		// Before the first scan only ELSEWHERE is in range, so every window from the start counts
		// as away.
		shadowOf(wifi).setScanResults(scan(ELSEWHERE));
		LoggerService logger = startLogger(loggerIntent(session), 0);
		Looper wifiLooper = looperOf("WiFi_Thread");
		shadowOf(wifiLooper).idle();
		NotificationManager notifications = service(Context.NOTIFICATION_SERVICE);

		// Five windows of five scans away, then two windows back at the car
		for (int scan = 1; scan <= 35; scan++) {
			// From scan 26 three of the five PARKED access points are back; 3 of 5 is the 0.6 that
			// similarityCountsParkedAccessPointsSeenAgainstTheThreshold shows is a match.
			if (scan == 26)
				shadowOf(wifi).setScanResults(scan(PARKED[0], PARKED[1], PARKED[2], ELSEWHERE[0]));
			scanOnce(wifiLooper);
			shadowOf(Looper.getMainLooper()).idle();
			// Scans 1–25 give five away windows and 26–35 two home windows, so notification 8 must
			// appear on scan 35 and no earlier.
			assertEquals(scan == 35, shadowOf(notifications).getNotification(8) != null);
		}
		assertEquals("About to unpark?", shadowOf(notifications).getNotification(8).tickerText.toString());

		logger.onDestroy();
		// Waits up to five seconds for the Wi-Fi thread to end before its log is read.
		wifiLooper.getThread().join(5000);
		// The wireless log holds one "Scan at" line for each of the 35 scans.
		assertEquals(35, lines(log("wireless", session), "Scan at \\d+"));
	}

	/**
	 * Feeds whole windows to runMachine and checks that it returns true only on the second home
	 * window after a departure of five away windows in a row.
	 */
	@Test
	public void stateMachineWaitsForDepartureThenArrival() {
		ParkingSession session = storeSession(ParkingSession.STATUS_RUNNING, PARKED);
		// The machine takes its fingerprint from the stored session's signature, here the five
		// PARKED access points.
		StateMachine machine = new StateMachine(app, session.getRowid());
		HashMap<String, Integer> home = new HashMap<String, Integer>();
		for (int i = 0; i < 3; i++)
			home.put(PARKED[i], 5);
		HashMap<String, Integer> away = new HashMap<String, Integer>();
		away.put(PARKED[0], 5);
		away.put(PARKED[1], 5);

		// At the car from the start: no departure yet, so no arrival either
		for (int i = 0; i < 4; i++)
			assertFalse(machine.runMachine(home));
		// Four windows away, back once: the departure count starts again
		for (int i = 0; i < 4; i++)
			assertFalse(machine.runMachine(away));
		// A single home window after four away windows resets the departure count.
		assertFalse(machine.runMachine(home));
		// Five away windows in a row now count as a departure.
		for (int i = 0; i < 5; i++)
			assertFalse(machine.runMachine(away));
		// Departed: the second window back at the car is an arrival
		assertFalse(machine.runMachine(home));
		assertTrue(machine.runMachine(home));
		machine.stopMachine();
		// Once stopMachine has run, even the window that just matched returns false.
		assertFalse(machine.runMachine(home));
	}

	/**
	 * Counts how many parked access points a window contains, against a threshold of 0.6 of the
	 * fingerprint.
	 */
	@Test
	public void similarityCountsParkedAccessPointsSeenAgainstTheThreshold() {
		StateMachine machine = new StateMachine(app, storeSession(ParkingSession.STATUS_RUNNING, PARKED).getRowid());
		HashMap<String, Integer> window = new HashMap<String, Integer>();
		window.put(PARKED[0], 1);
		window.put(PARKED[1], 1);
		// The ELSEWHERE access points are seen five times each but do not help, since they are not
		// in the fingerprint.
		window.put(ELSEWHERE[0], 5);
		window.put(ELSEWHERE[1], 5);
		// 2 of 5 parked access points is under 0.6; 3 of 5 is exactly 0.6 and matches
		assertFalse(machine.currentMachine.signatureMatchIntersection(window));
		window.put(PARKED[2], 1);
		// A count of 1 is enough: being seen at all counts, not how often.
		assertTrue(machine.currentMachine.signatureMatchIntersection(window));
	}

	@Test
	public void locallyAdministeredAddressesLeaveTheFingerprint() {
		// The first octets 02 and 06 both have the 0x02 bit set, so those two addresses are
		// locally administered.
		StateMachine machine = new StateMachine(app, storeSession(ParkingSession.STATUS_RUNNING, PARKED[0], "02:00:00:00:00:01", "06:00:00:00:00:02").getRowid());
		assertTrue(machine.isMacLocal("02:1a:2b:3c:4d:5e"));
		assertFalse(machine.isMacLocal("0c:1a:2b:3c:4d:5e"));
		// Of the three stored addresses only PARKED[0] stays in the fingerprint.
		assertEquals(1, machine.fingerprint.size());
		assertTrue(machine.fingerprint.containsKey(PARKED[0]));
	}

	/**
	 * With no Unpark, the session finishes 45 minutes after the start, LoggerService stops and the
	 * UI goes back to the Park tab.
	 */
	@Test
	public void paidTimeOverFinishesTheSessionAndReturnsToPark() throws Exception {
		ParkingSession session = storeSession(ParkingSession.STATUS_RUNNING, PARKED);
		startLogger(loggerIntent(session), 0);
		final UIActivity activity = startUIInSession(session);
		idleUntil(() -> activity.logger_connected);

		// 30 paid minutes and 15 more
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(44));
		// At 44 minutes the session is still running, and at 46 it is finished, so it finishes
		// between those two points.
		assertEquals(ParkingSession.STATUS_RUNNING, readSession(session.getRowid()).getStatus());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		ParkingSession finished = readSession(session.getRowid());
		assertEquals(ParkingSession.STATUS_FINISHED, finished.getStatus());
		assertTrue(finished.getEndtime() > 0);
		// The finish stops LoggerService.
		assertEquals(LoggerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		idleUntil(() -> activity.fragment instanceof ParkSectionFragment);
		// Once the session is finished the activity is no longer bound to the logger.
		assertFalse(activity.logger_connected);
		Thread.sleep(200);
		// After a further 200 ms of real time the status is still finished, not set back to
		// running.
		assertEquals(ParkingSession.STATUS_FINISHED, readSession(session.getRowid()).getStatus());
	}

	/**
	 * A start redelivered after the process was killed resumes both logs and finishes at the
	 * original end, and one redelivered after that end finishes at once.
	 */
	@Test
	public void redeliveredStartResumesForTheTimeLeft() throws Exception {
		ParkingSession session = storeSession(ParkingSession.STATUS_RUNNING, PARKED);
		// Only the object's start time moves ten minutes back, and loggerIntent puts that earlier
		// time into the start intent.
		session.setStarttime(System.currentTimeMillis() - 10 * 60000);
		LogManager logs = LogManager.getInstance("ParkSense");
		// The wireless log is made and closed beforehand, as a run before the kill would have left
		// it.
		logs.createWifiLog(session.getSuffix());
		logs.closewifiLog();
		// The user had come back to the car before the process was killed
		new SavedPreferences(app).setAllSensors(true);
		shadowOf((WifiManager) service(Context.WIFI_SERVICE)).setScanResults(scan(PARKED));
		// Flag 1 is Service.START_FLAG_REDELIVERY, the flag the system sets when it redelivers a
		// start.
		LoggerService logger = startLogger(loggerIntent(session), 1);
		Looper wifiLooper = looperOf("WiFi_Thread");
		Looper gpsLooper = looperOf("GPS_Thread");
		shadowOf(wifiLooper).idle();
		shadowOf(gpsLooper).idle();
		// A scan and a fix after the resume
		scanOnce(wifiLooper);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) service(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(gpsLooper).idle();

		// 45 minutes in all, 10 of them gone
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(34));
		// 10 minutes gone plus 34 still leaves the session running; at 36 more it has passed 45
		// minutes and is finished.
		assertEquals(ParkingSession.STATUS_RUNNING, readSession(session.getRowid()).getStatus());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		assertEquals(ParkingSession.STATUS_FINISHED, readSession(session.getRowid()).getStatus());

		logger.onDestroy();
		wifiLooper.getThread().join(5000);
		gpsLooper.getThread().join(5000);
		// Each log holds exactly one resume line.
		assertEquals(1, lines(log("wireless", session), "\\d+ Resuming log"));
		assertEquals(1, lines(log("gps", session), "\\d+ Resuming log"));
		// The simulated fix set only its time, so its logged line has zeros in the last four
		// fields.
		assertEquals(1, lines(log("gps", session), "\\d+ \\d+ 0\\.0 0\\.0 0\\.0 0\\.0"));

		// Redelivered after the session's end: it is finished then
		ParkingSession over = storeSession(ParkingSession.STATUS_RUNNING, PARKED);
		// Two hours back is well past the 45 minutes, so nothing is left to log.
		over.setStarttime(System.currentTimeMillis() - 2 * 3600000);
		LoggerService late = startLogger(loggerIntent(over), 1);
		// The late service stops itself and marks the session finished with an end time.
		assertTrue(shadowOf(late).isStoppedBySelf());
		assertEquals(ParkingSession.STATUS_FINISHED, readSession(over.getRowid()).getStatus());
		assertTrue(readSession(over.getRowid()).getEndtime() > 0);
	}
}
