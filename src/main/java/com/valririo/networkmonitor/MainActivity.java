/*
 * Hosts a three-page ViewPager whose adapter builds the overview, connection-list and log
 * fragments by position. Pages push their subtitle text through UpdateSubtitle, which caches it
 * per page, and the page-change listener puts the cached text back whenever that page becomes
 * current.
 */
package com.valririo.networkmonitor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * Launcher activity. It pages between the network overview (page 0), the connection list (page 1)
 * and the log view (page 2), and shows each page's subtitle while that page is shown.
 */
public class MainActivity extends FragmentActivity
{
	private static final int PAGENUM = 3;
	private ViewPager mPager;
	/**
	 * One slot per pager position. A slot stays null until its page calls UpdateSubtitle, so
	 * selecting such a page sets a null subtitle.
	 */
	private String[] mSubtitles = new String[PAGENUM];

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mPager = (ViewPager) findViewById(R.id.pager);
		// FragmentPagerAdapter marks only the shown page's menu visible, which is what lets
		// NetworkOverviewFragment draw and puts the connection list's menu in the action bar.
		mPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));
		mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				// position stays within 0..PAGENUM-1, because the adapter reports PAGENUM pages.
				getActionBar().setSubtitle(mSubtitles[position]);
			}
		});
	}

	/**
	 * Keeps the text for the page and shows it at once if that page is the current one.
	 */
	public void UpdateSubtitle(String text, int page)
	{
		// page must lie in 0..PAGENUM-1, or the array store throws ArrayIndexOutOfBoundsException.
		mSubtitles[page] = text;
		if (mPager.getCurrentItem() == page)
			getActionBar().setSubtitle(text);
	}

	private static class MainPagerAdapter extends FragmentPagerAdapter
	{
		MainPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int position)
		{
			switch (position)
			{
			case 0:
				return NetworkOverviewFragment.newInstance(0);
			case 1:
				return ConnViewPkgLstFragment.newInstance(1);
			// Any position other than 0 and 1 reaches here, which in practice is only 2.
			default:
				return new LogViewFragment();
			}
		}

		@Override
		public int getCount()
		{
			return PAGENUM;
		}
	}
}
