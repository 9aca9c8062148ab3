package cam.cl.mobile.parksense;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared set-up: the app's singletons are made anew for each test's device, and helpers wait for
 * the app's background work and find what the screen shows.
 */
public abstract class AppTest {
	protected Application app;

	@Before
	public void newDevice() {
		LocalStorage.localstorage = null;
		LogManager.logmanager = null;
		app = RuntimeEnvironment.getApplication();
	}

	/** Runs the main thread's due work until the condition holds, as the device's time goes by. */
	protected static void idleUntil(Callable<Boolean> condition) throws Exception {
		long end = System.nanoTime() + 20_000_000_000L;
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
}
