package com.valririo.networkmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void startsOnTheOverviewAndPagesToTheConnectionListAndLog() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		assertTrue(pager.getAdapter().instantiateItem(pager, 0) instanceof NetworkOverviewFragment);
		pager.setCurrentItem(2);
		ShadowLooper.idleMainLooper();
		assertTrue(activity.getSupportFragmentManager().getFragments().toString().contains("LogViewFragment"));
	}
}
