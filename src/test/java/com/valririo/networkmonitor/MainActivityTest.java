/*
 * Robolectric tests of MainActivity's pager. They check the page count and the fragment type at
 * each position, the per-page subtitles cached through UpdateSubtitle, and that the connection
 * page's settings menu item opens FWSettingActivity. Every test launches through Host, and @After
 * ends the activity.
 */
package com.valririo.networkmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@After
	public void endWhatRuns() {
		Host.close();
	}

	@Test
	public void startsOnTheOverviewAndPagesToTheConnectionListAndLog() {
		MainActivity activity = Host.launch(MainActivity.class, null).get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		// instantiateItem returns the fragment the adapter built for that position, so the
		// fragment's type shows the position's mapping.
		assertTrue(pager.getAdapter().instantiateItem(pager, 0) instanceof NetworkOverviewFragment);
		assertTrue(pager.getAdapter().instantiateItem(pager, 1) instanceof ConnViewPkgLstFragment);
		pager.setCurrentItem(2);
		// Idling lets the pager add page 2's fragment before it is looked up.
		ShadowLooper.idleMainLooper();
		assertTrue(pager.getAdapter().instantiateItem(pager, 2) instanceof LogViewFragment);
	}

	@Test
	public void eachPageShowsItsOwnSubtitle() {
		MainActivity activity = Host.launch(MainActivity.class, null).get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// Page 0 is current, so its subtitle shows at once. Page 1's subtitle is only kept until
		// that page is selected.
		activity.UpdateSubtitle("overview", 0);
		activity.UpdateSubtitle("connections", 1);
		assertEquals("overview", activity.getActionBar().getSubtitle());
		pager.setCurrentItem(1);
		assertEquals("connections", activity.getActionBar().getSubtitle());
		pager.setCurrentItem(0);
		assertEquals("overview", activity.getActionBar().getSubtitle());
	}

	@Test
	public void connectionMenuOpensTheSettings() {
		MainActivity activity = Host.launch(MainActivity.class, null).get();
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
		// Idling puts page 1's menu in place. clickMenuItem returns true only if the item was
		// handled.
		ShadowLooper.idleMainLooper();
		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_settings));
		assertEquals(FWSettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
