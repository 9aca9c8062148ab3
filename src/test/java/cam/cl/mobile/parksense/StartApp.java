/*
 * Seeds the shadow account manager and builds UIActivity from the launcher intent. If UIActivity
 * asked for an activity's result, that activity is built from the intent's component class and run
 * until it finishes. Its result code and data are then passed back before the main activity is
 * restarted. Finally the test waits for the pager to fill and renders the whole window to a PNG.
 */
package cam.cl.mobile.parksense;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts the app as a phone does, playing the host's part only: a device with one Google account,
 * UIActivity launched as the launcher launches it, the activity it asks for started and its result
 * handed back. Writes a screenshot to target/parksense-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp extends AppTest {

	@Test
	public void start() throws Exception {
		AccountManager accounts = AccountManager.get(app);
		Account account = new Account("driver@example.com", "com.google");
		shadowOf(accounts).addAuthenticator("com.google");
		shadowOf(accounts).addAccount(account);
		accounts.setAuthToken(account, "ah", "token-of-driver");

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, UIActivity.class);
		ActivityController<UIActivity> main = Robolectric.buildActivity(UIActivity.class, launcher).setup();
		final UIActivity activity = main.get();

		ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
		if (asked != null) {
			// Paused and stopped as when another activity covers it; restart, start and resume
			// bring it back once the result is in.
			main.pause().stop();
			ActivityController<? extends Activity> other = Robolectric.buildActivity(
					Class.forName(asked.intent.getComponent().getClassName()).asSubclass(Activity.class), asked.intent).setup();
			final Activity started = other.get();
			// Result code and data are read only after the started activity calls finish.
			idleUntil(() -> started.isFinishing());
			ShadowActivity finished = shadowOf(started);
			shadowOf(activity).receiveResult(asked.intent, finished.getResultCode(), finished.getResultIntent());
			main.restart().start().resume();
		}
		// More than one child means the pager has built a neighbouring page as well as the first.
		idleUntil(() -> activity.mViewPager != null && activity.mViewPager.getChildCount() > 1);

		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/parksense-start.png");
		FileOutputStream out = new FileOutputStream(png);
		// PNG is lossless, so the quality value 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
