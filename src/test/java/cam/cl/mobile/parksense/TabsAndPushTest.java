/*
 * Runs the app in Robolectric through its screens and its push path. UI tests store finished
 * sessions, start UIActivity and read the statistics views, the pie chart's pixels or the History
 * map's ClustererOverlay. tap turns an item's geographic point into view coordinates and sends the
 * overlay a tap-up. Push tests broadcast a c2dm RECEIVE intent to the app's own package, idle the
 * main looper so the receiver runs, run the service it started, then check notifications, started
 * services or preferences.
 */
package cam.cl.mobile.parksense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import java.time.Duration;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.achartengine.GraphicalView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The Statistics and History tabs, and push messages.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TabsAndPushTest extends AppTest {

	@Test
	public void statisticsSumUpFinishedSessionsAndDrawTheirUse() throws Exception {
		ParkingSession first = storeSession(ParkingSession.STATUS_FINISHED, "0c:11:22:33:44:55");
		GregorianCalendar january = new GregorianCalendar(TimeZone.getDefault());
		// Calendar months count from zero, so 0 is January; the label shows only the date, so the
		// uncleared milliseconds do not matter.
		january.set(2026, 0, 5, 12, 0, 0);
		first.setStarttime(january.getTimeInMillis());
		LocalStorage storage = LocalStorage.getInstance(app);
		storage.open();
		// updateSession writes the moved start time back before the return time is put 20 minutes
		// after it.
		storage.updateSession(first);
		// Back after 20 of the 30 minutes; the second session has no return time and counts whole
		storage.putSessionReturnTime(first.getRowid(), first.getStarttime() + 20 * 60000);
		storage.close();
		storeSession(ParkingSession.STATUS_FINISHED, "0c:11:22:33:44:55");

		UIActivity activity = startUI();
		// Both sessions are summed: 60 paid minutes in all, shown as 1hrs 0mins, and a total of
		// £5.00.
		assertEquals("\u00A35.00", ((TextView) activity.findViewById(R.id.totalcost_textView)).getText().toString());
		assertEquals("1hrs 0mins", ((TextView) activity.findViewById(R.id.totaltime_textView)).getText().toString());
		assertEquals("Since Jan 5, 2026", ((TextView) activity.findViewById(R.id.simplestatsLabel)).getText().toString());

		GraphicalView pie = (GraphicalView) ((LinearLayout) activity.findViewById(R.id.chart)).getChildAt(0);
		Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		pie.layout(0, 0, 200, 200);
		pie.draw(new Canvas(bitmap));
		// Pixels are counted by exact colour, grey as used and blue as unused. With 20 + 30 = 50
		// minutes used and 10 unused the ratio is 5, and the delta of 1.0 lets anti-aliased edges
		// and labels shift it.
		int used = 0, unused = 0;
		for (int x = 0; x < 200; x++)
			for (int y = 0; y < 200; y++) {
				int pixel = bitmap.getPixel(x, y);
				if (pixel == Color.rgb(225, 225, 225))
					used++;
				if (pixel == Color.rgb(51, 181, 229))
					unused++;
			}
		// 50 minutes used of 60 paid
		assertEquals(5.0, (double) used / unused, 1.0);
	}

	@Test
	public void historyMapsParkingsAndClustersNearOnes() throws Exception {
		LocationManager locations = service(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(52.2053);
		here.setLongitude(0.1218);
		here.setTime(System.currentTimeMillis());
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		// The first two points lie about 18 m apart and the third about half a kilometre east of
		// them; the asserts below expect only the first two to share a cluster.
		storeSession(ParkingSession.STATUS_FINISHED, 52.2045, 0.1230, "0c:11:22:33:44:55");
		storeSession(ParkingSession.STATUS_FINISHED, 52.2044, 0.1232, "0c:11:22:33:44:55");
		storeSession(ParkingSession.STATUS_FINISHED, 52.2045, 0.1308, "0c:11:22:33:44:55");

		UIActivity activity = startUI();
		// Item 2 is the History page; idling 100 ms lets the pager switch and lay it out.
		activity.mViewPager.setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		MapView map = (MapView) activity.findViewById(R.id.openmapview);
		ClustererOverlay parkings = null;
		for (Overlay overlay : map.getOverlays())
			if (overlay instanceof ClustererOverlay)
				parkings = (ClustererOverlay) overlay;
		assertEquals(3, parkings.mItemList.size());

		Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(bitmap));
		// The clustered and single lists are checked after a full draw of the map at its current
		// projection.
		assertEquals(1, parkings.clusteredList.size());
		assertEquals(2, parkings.clusteredList.get(0).size());
		assertEquals(1, parkings.singleList.size());

		tap(map, parkings, parkings.singleList.get(0), 0);
		// A single parking's toast ends with its cost; a cluster's toast gives the count, then
		// each cost followed by a space.
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("\n\u00A32.5"));
		tap(map, parkings, parkings.clusteredList.get(0).get(0), 0);
		assertEquals("2 parking sessions\n\u00A32.5 \u00A32.5 ", ShadowToast.getTextOfLatestToast());

		// A tap on the right edge of the drawn car icon takes it too
		Bitmap layer = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		// origin is the map pixel at the view's top-left; translating by its negative puts the
		// overlay's map-pixel drawing at view coordinates in the bitmap.
		Point origin = map.getProjection().fromMapPixels(0, 0, null);
		Canvas canvas = new Canvas(layer);
		canvas.translate(-origin.x, -origin.y);
		// Only the overlay is drawn, with the shadow pass off, so any non-transparent pixel in
		// this layer belongs to a marker.
		parkings.draw(canvas, map, false);
		Point point = map.getProjection().toPixels(parkings.singleList.get(0).getPoint(), null);
		// Starting 40 px right of the point, the scan steps left along the row 5 px below it until
		// it meets the icon's rightmost opaque pixel.
		int right = 40;
		while (Color.alpha(layer.getPixel(point.x - origin.x + right, point.y - origin.y + 5)) == 0)
			right--;
		tap(map, parkings, parkings.singleList.get(0), right);
	}

	/** Taps just below the item's point and dx to its right, on its marker. */
	private static void tap(MapView map, ClustererOverlay overlay, OverlayItem item, int dx) {
		Point point = map.getProjection().toPixels(item.getPoint(), null);
		Point origin = map.getProjection().fromMapPixels(0, 0, null);
		long now = SystemClock.uptimeMillis();
		// Only an ACTION_UP event is built, as onSingleTapUp is called directly; the coordinates
		// are the item's map pixels less the origin, 5 px down and dx right.
		MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, point.x - origin.x + dx, point.y - origin.y + 5, 0);
		assertTrue(overlay.onSingleTapUp(up, map));
	}

	/** The push service delivers a message to the app, which hands it to GCMIntentService. */
	private void push(Intent message) throws Exception {
		app.sendBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedService also takes the intent off the shadow's list, so later checks see
		// only services started after it.
		runService(shadowOf(app).getNextStartedService());
	}

	@Test
	public void userMessageAndUpdateNoticeBecomeNotifications() throws Exception {
		push(new Intent().putExtra("user_message_key", "Thanks for your data").putExtra("update_message_key", "1"));
		NotificationManager notifications = service(Context.NOTIFICATION_SERVICE);
		Notification message = shadowOf(notifications).getNotification(6);
		assertEquals("Thanks for your data", message.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("ParkSense", message.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		Notification update = shadowOf(notifications).getNotification(7);
		assertEquals("ParkSense update available", update.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(Notification.FLAG_AUTO_CANCEL, update.flags & Notification.FLAG_AUTO_CANCEL);
	}

	@Test
	public void syncRequestUploadsOnlyOnWifi() throws Exception {
		push(new Intent().putExtra("sync_message_key", "1"));
		// push has already taken the GCM service intent, so null here means the message started
		// nothing more without Wi-Fi.
		assertNull(shadowOf(app).getNextStartedService());
		wifiConnected();
		push(new Intent().putExtra("sync_message_key", "1"));
		assertEquals(SendDataService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void newSensingParametersAreSavedWithDefaultsForTheOthers() throws Exception {
		SavedPreferences prefs = new SavedPreferences(app);
		// A threshold of 0.8 is saved first, so reading 0.6 after a push that carries no threshold
		// shows the value was reset, not kept.
		prefs.saveSimilarityThreshold(0.8f);
		// The push service hands every value over as a string
		push(new Intent().putExtra("data_version", "3").putExtra("window_size", "7").putExtra("scandelay_threshold", "3000"));
		assertEquals(3, prefs.getDataVersion());
		assertEquals(7, prefs.getWindowSize());
		assertEquals(3000L, prefs.getScandelayThreshold());
		assertEquals(0.6f, prefs.getSimilarityThreshold(), 0);
	}

	@Test
	public void registrationHandsTheAppANewId() throws Exception {
		assertEquals("", GCMRegistrar.getRegistrationId(app));
		GCMRegistrar.register(app, "sender");
		shadowOf(Looper.getMainLooper()).idle();
		// register leads to a started service intent carrying registration_id; once it runs, the
		// stored id must equal that extra and be non-empty.
		Intent registration = shadowOf(app).getNextStartedService();
		runService(registration);
		assertEquals(registration.getStringExtra("registration_id"), GCMRegistrar.getRegistrationId(app));
		assertTrue(GCMRegistrar.getRegistrationId(app).length() > 0);
	}
}
