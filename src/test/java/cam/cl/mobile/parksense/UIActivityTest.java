/*
 * Checks, with the first-run flag cleared before the activity exists, that UIActivity after
 * Robolectric's full setup has a pager of three pages titled PARK, STATISTICS and HISTORY, and
 * that a view with the text PARK is found under the pager.
 */
package cam.cl.mobile.parksense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v4.view.PagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UIActivityTest extends AppTest {

	@Test
	public void startShowsThreeTabs() throws Exception {
		new SavedPreferences(app).setFirstrun(false);
		final UIActivity activity = Robolectric.buildActivity(UIActivity.class).setup().get();
		idleUntil(() -> activity.mViewPager != null && activity.mViewPager.getChildCount() > 1);

		PagerAdapter adapter = activity.mViewPager.getAdapter();
		assertEquals(3, adapter.getCount());
		assertEquals("PARK", adapter.getPageTitle(0));
		assertEquals("STATISTICS", adapter.getPageTitle(1));
		assertEquals("HISTORY", adapter.getPageTitle(2));
		assertFalse(withText(activity.mViewPager, "PARK").isEmpty());
	}
}
