/*
 * Tests sign-in through UserAccountActivity and the device's account manager, the cookie fetch by
 * GetCookieIntentService, upload through SendDataService and CommsIntentService, and the Api
 * calls, all against the AppServer that AppTest starts on a loopback port. The services do not
 * start by themselves here: each test finds the start the app asked for with startedService and
 * runs it with runService, so the order of those calls follows the chain the app itself sets off.
 * The server is a static field kept across tests, so its sessions, files and registration ids pile
 * up, and tests compare against counts taken beforehand.
 */
package cam.cl.mobile.parksense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;

import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Sign-in, upload on Wi-Fi and the Api calls, against the app server's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerTest extends AppTest {

	/**
	 * Registers the "com.google" authenticator and adds each account with "token-of-" and its name
	 * as its "ah" token; with no names only the authenticator is added.
	 */
	private void onDevice(String... names) {
		AccountManager accounts = AccountManager.get(app);
		shadowOf(accounts).addAuthenticator("com.google");
		for (String name : names) {
			Account account = new Account(name, "com.google");
			shadowOf(accounts).addAccount(account);
			accounts.setAuthToken(account, "ah", "token-of-" + name);
		}
	}

	/** The user has signed in: the account and its token are saved, and the cookie fetched. */
	private SavedPreferences signedIn() throws Exception {
		// Saves the account and token as a finished sign-in would, then runs
		// GetCookieIntentService directly, so the server's cookie is fetched before the test goes
		// on.
		SavedPreferences prefs = new SavedPreferences(app);
		prefs.saveUserAccount("driver@example.com");
		prefs.saveAuthToken("token-of-driver@example.com");
		runService(new Intent(app, GetCookieIntentService.class));
		return prefs;
	}

	private boolean cookieResponse(boolean cookie) {
		for (Intent sent : shadowOf(app).getBroadcastIntents())
			if (GetCookieIntentService.COOKIE_RESPONSE.equals(sent.getAction()) && sent.hasExtra("cookie"))
				return sent.getBooleanExtra("cookie", !cookie) == cookie;
		// With no such broadcast the answer is false, whatever was expected.
		return false;
	}

	/** Runs the activity asked for, and hands its result back to the one that asked, as the system does. */
	private Activity answer(Activity asking) throws Exception {
		// Takes the next startActivityForResult, builds that activity from its intent and takes it
		// through setup, so it is created and resumed.
		ShadowActivity.IntentForResult asked = shadowOf(asking).getNextStartedActivityForResult();
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(
				Class.forName(asked.intent.getComponent().getClassName()).asSubclass(Activity.class), asked.intent).setup();
		return controller.get();
	}

	private void handBack(Activity asking, Activity finished) throws Exception {
		// The answering activity's result is only final once it is finishing, so the handback
		// waits for that first.
		idleUntil(() -> finished.isFinishing());
		shadowOf(asking).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	/**
	 * A first run on a device with one account signs that account in, saves its token, and the
	 * cookie fetch it starts gets the server's cookie.
	 */
	@Test
	public void firstRunWithOneAccountSignsInAndGetsTheCookie() throws Exception {
		onDevice("driver@example.com");
		// The first-run flag is not cleared here, so UIActivity starts the sign-in activity for a
		// result.
		UIActivity main = Robolectric.buildActivity(UIActivity.class).setup().get();
		Activity signIn = answer(main);
		handBack(main, signIn);

		SavedPreferences prefs = new SavedPreferences(app);
		assertEquals("driver@example.com", prefs.getUserAccount());
		assertEquals("token-of-driver@example.com", prefs.getAuthToken());
		// The sign-in started GetCookieIntentService, and running it saves the cookie and
		// broadcasts a true cookie response.
		runService(startedService(GetCookieIntentService.class));
		assertTrue(cookieResponse(true));
		HashMap<String, String> cookie = prefs.getCookie();
		assertEquals("SACSID", cookie.get("cookie_name"));
		// The cookie's expiry is saved in milliseconds and lies in the future.
		assertTrue(Long.parseLong(cookie.get("cookie_expiry")) > System.currentTimeMillis());
	}

	/**
	 * With two accounts the user picks one from a dialog, and the chosen account and its token are
	 * saved and returned.
	 */
	@Test
	public void severalAccountsAskTheUserToChoose() throws Exception {
		onDevice("driver@example.com", "other@example.com");
		UserAccountActivity signIn = Robolectric.buildActivity(UserAccountActivity.class).setup().get();
		Activity chooser = answer(signIn);
		// The parent of the view showing the second account's name is the dialog's list.
		ListView list = (ListView) withText(dialogShowing("Please select an account").getWindow().getDecorView(), "other@example.com").get(0).getParent();
		list.setItemChecked(1, true);
		withText(dialogShowing("Please select an account").getWindow().getDecorView(), "Okay").get(0).performClick();
		handBack(signIn, chooser);

		idleUntil(() -> signIn.isFinishing());
		assertEquals("other@example.com", new SavedPreferences(app).getUserAccount());
		// The result intent carries the chosen account's token under auth_token.
		assertEquals("token-of-other@example.com", shadowOf(signIn).getResultIntent().getStringExtra("auth_token"));
	}

	/**
	 * Sign-in ends RESULT_CANCELED both when the dialog is confirmed with nothing chosen and when
	 * a saved account yields no token.
	 */
	@Test
	public void signInEndsCancelledWithoutAChosenAccountOrAToken() throws Exception {
		// Accounts the device has no authenticator for
		shadowOf(AccountManager.get(app)).addAccount(new Account("driver@example.com", "com.google"));
		shadowOf(AccountManager.get(app)).addAccount(new Account("other@example.com", "com.google"));
		UserAccountActivity signIn = Robolectric.buildActivity(UserAccountActivity.class).setup().get();
		Activity chooser = answer(signIn);
		// Okay is clicked with no account checked.
		withText(dialogShowing("Please select an account").getWindow().getDecorView(), "Okay").get(0).performClick();
		handBack(signIn, chooser);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(signIn).getResultCode());
		assertTrue(signIn.isFinishing());

		// The account manager fails to give a token
		SavedPreferences prefs = new SavedPreferences(app);
		prefs.saveUserAccount("driver@example.com");
		prefs.saveAuthToken("token-of-driver@example.com");
		UserAccountActivity again = Robolectric.buildActivity(UserAccountActivity.class).setup().get();
		// The saved account has no authenticator behind it, so no token comes back and the
		// activity finishes cancelled without a dialog.
		idleUntil(() -> again.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
	}

	/**
	 * No account, no redirect and a cookie without an expiry, each checked on its own.
	 */
	@Test
	public void noAccountSaysSoNoRedirectGivesNoCookieAndASessionCookieIsKept() throws Exception {
		// Only the authenticator is registered, with no accounts.
		onDevice();
		UserAccountActivity signIn = Robolectric.buildActivity(UserAccountActivity.class).setup().get();
		View okay = withText(dialogShowing("Please configure a Google account").getWindow().getDecorView(), "Okay").get(0);
		okay.performClick();
		assertTrue(signIn.isFinishing());
		// Confirming the no-account dialog finishes sign-in with no token in the result.
		assertFalse(shadowOf(signIn).getResultIntent().hasExtra("auth_token"));

		new SavedPreferences(app).saveAuthToken("");
		runService(new Intent(app, GetCookieIntentService.class));
		// With the saved token emptied the cookie fetch reports false and stores no cookie.
		assertTrue(cookieResponse(false));
		assertNull(new SavedPreferences(app).getCookie());

		// A cookie without an expiry date lasts the session
		BasicCookieStore store = new BasicCookieStore();
		store.addCookie(new BasicClientCookie("SACSID", "session"));
		// saveCookie accepts a cookie with no expiry date and keeps its value with no
		// cookie_expiry entry.
		assertTrue(Robolectric.buildService(GetCookieIntentService.class).create().get().saveCookie(store));
		assertEquals("session", new SavedPreferences(app).getCookie().get("cookie_value"));
		assertNull(new SavedPreferences(app).getCookie().get("cookie_expiry"));
	}

	/**
	 * Writes text to the session's log file under the prefix, where the upload will look for it.
	 */
	private File logFile(String prefix, ParkingSession session, String text) throws Exception {
		File file = log(prefix, session);
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
		return file;
	}

	/**
	 * Once the phone joins Wi-Fi, finished sessions are uploaded with their log files and the GCM
	 * registration id, the logs are deleted, and a second run sends nothing more.
	 */
	@Test
	public void onWifiFinishedSessionsAreUploaded() throws Exception {
		signedIn();
		ParkingSession session = storeSession(ParkingSession.STATUS_FINISHED, "0c:11:22:33:44:55");
		File wireless = logFile("wireless", session, "Scan at 1\n");
		File gps = logFile("gps", session, "1 2 52.2 0.12 0.0 5.0\n");
		// Registers with GCM and runs GCMIntentService, so that the app holds a registration id to
		// send.
		GCMRegistrar.register(app, "sender");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		runService(startedService(GCMIntentService.class));
		String registration = GCMRegistrar.getRegistrationId(app);
		int sessionsBefore = server.sessions.size();

		wifiConnected();
		// The connectivity broadcast makes the app start SendDataService, which in turn starts
		// CommsIntentService, so they are run in that order.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		runService(startedService(SendDataService.class));
		runService(startedService(CommsIntentService.class));

		// The uploaded session is marked uploaded and both of its logs are deleted.
		assertEquals(ParkingSession.STATUS_UPLOADED, readSession(session.getRowid()).getStatus());
		assertFalse(wireless.exists() || gps.exists());
		assertEquals(sessionsBefore + 1, server.sessions.size());
		String posted = server.sessions.get(sessionsBefore);
		int uploaded = 0;
		// Each server file entry holds the uploaded name first and the content second; the posted
		// session text must contain the key of each of the session's two files.
		for (Map.Entry<String, String[]> file : server.files.entrySet())
			if (file.getValue()[0].equals(wireless.getName()) || file.getValue()[0].equals(gps.getName())) {
				assertTrue(posted.contains(file.getKey()));
				uploaded++;
			}
		assertEquals(2, uploaded);
		assertTrue(server.gcmIds.contains(registration));

		// Nothing is left to send, and the registration id went once
		int ids = server.gcmIds.size();
		// A second run of CommsIntentService posts neither another session nor the registration id
		// again.
		runService(new Intent(app, CommsIntentService.class));
		assertEquals(ids, server.gcmIds.size());
		assertEquals(sessionsBefore + 1, server.sessions.size());
	}

	/**
	 * Without a saved account SendDataService posts notification 4 and does not start
	 * CommsIntentService.
	 */
	@Test
	public void withoutASavedAccountTheUserIsAskedToLogIn() throws Exception {
		storeSession(ParkingSession.STATUS_FINISHED, "0c:11:22:33:44:55");
		runService(new Intent(app, SendDataService.class));
		NotificationManager notifications = service(Context.NOTIFICATION_SERVICE);
		assertEquals("Cannot log in to send data", shadowOf(notifications).getNotification(4).tickerText.toString());
		assertNull(startedService(CommsIntentService.class));
	}

	/**
	 * An expired cookie makes SendDataService fetch a new one before upload, and the renewed token
	 * and cookie are saved.
	 */
	@Test
	public void anExpiredCookieIsRenewedBeforeTheUpload() throws Exception {
		onDevice("driver@example.com");
		SavedPreferences prefs = signedIn();
		HashMap<String, String> expired = prefs.getCookie();
		// The expiry is set one second in the past.
		expired.put("cookie_expiry", String.valueOf(System.currentTimeMillis() - 1000));
		prefs.saveCookie(expired);
		storeSession(ParkingSession.STATUS_FINISHED, "0c:11:22:33:44:55");

		// The device's account manager holds a newer token than the one the app saved
		AccountManager.get(app).setAuthToken(new Account("driver@example.com", "com.google"), "ah", "renewed-token");
		runService(new Intent(app, SendDataService.class));
		// SendDataService starts GetCookieIntentService, and running that leaves the account
		// manager's newer token saved, a cookie expiring in the future, and a CommsIntentService
		// start.
		idleUntil(() -> startedService(GetCookieIntentService.class) != null);
		runService(startedService(GetCookieIntentService.class));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("renewed-token", prefs.getAuthToken());
		assertTrue(Long.parseLong(prefs.getCookie().get("cookie_expiry")) > System.currentTimeMillis());
		assertNotNull(startedService(CommsIntentService.class));
	}

	/**
	 * Each Api call returns what the server holds, and without the cookie the calls are refused.
	 */
	@Test
	public void apiCallsReturnWhatTheServerHolds() throws Exception {
		signedIn();
		Api api = new Api(app);
		ParkingSession session = storeSession(ParkingSession.STATUS_FINISHED, "0c:11:22:33:44:55");
		// EntityUtils.consume reads each response to its end, which releases the connection for
		// the next call.
		HttpResponse posted = api.postSession(session, server.url() + "sessions/");
		assertEquals(200, posted.getStatusLine().getStatusCode());
		EntityUtils.consume(posted.getEntity());
		ArrayList<ParkingSignature> signature = new ArrayList<ParkingSignature>();
		// Posts a location with an empty signature; the location comes back in getLocations.
		EntityUtils.consume(api.postSessionData(session, new ParkingLocation(true, 51.5, -0.12, 8, 1234L), signature).getEntity());

		assertEquals(server.sessions.size(), api.getSessionCount());
		assertEquals(server.sessions.size(), new JSONArray(EntityUtils.toString(api.getSessions().getEntity())).length());
		ArrayList<ParkingLocation> locations = api.getLocations();
		assertEquals(server.locations.size(), locations.size());
		// The last location returned is the one just posted, with its latitude, time and actual
		// flag kept.
		ParkingLocation last = locations.get(locations.size() - 1);
		assertEquals(51.5, last.getLatitude(), 1e-9);
		assertEquals(1234L, last.getTime());
		assertTrue(last.isActual());

		File wifilog = logFileForUpload();
		// postWifiLog's response body is the key the server stored the file under, and the stored
		// content matches what was written.
		String key = EntityUtils.toString(api.postWifiLog(wifilog).getEntity());
		assertEquals("Scan at 1\n", server.files.get(key)[1]);

		// Without the server's cookie the calls are refused
		new SavedPreferences(app).flushCookie();
		// getSessionCount gives -1 once the cookie is flushed.
		assertEquals(-1, new Api(app).getSessionCount());
	}

	private File logFileForUpload() throws Exception {
		// The upload only needs a readable file, so it goes in the app's cache folder, named like
		// a wireless log.
		File file = new File(app.getCacheDir(), "wireless-1");
		FileWriter writer = new FileWriter(file);
		writer.write("Scan at 1\n");
		writer.close();
		return file;
	}
}
