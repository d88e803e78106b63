/*
 * Robolectric tests of NetMonitorService's floating speed button, its popup and the
 * FWSettingActivity screen. Before each test, a home activity is resolved for LAUNCHER, that
 * package is set as the top task, and the total traffic counters are set to zero. settings writes
 * the link mode, colour and onlyinlaunch preferences that the service reads. windows lists the
 * views the shadow window manager holds, and floatButton takes the speed button from the first of
 * them. Traffic is driven through ShadowTrafficStats and time through Host, and Host.close after
 * each test destroys the service so that its windows and timers end.
 */
package com.valririo.networkmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
public class FloatingWindowTest {
	@After
	public void endWhatRuns() {
		Host.close();
	}

	/**
	 * The package resolved for the home intent and put on top in setup. The onlyinlaunch test
	 * expects the button only while this package is on top.
	 */
	private static final String LAUNCHER = "com.example.launcher";
	private Application app;

	@Before
	public void phoneWithALauncher() {
		app = RuntimeEnvironment.getApplication();
		// Registering a ResolveInfo for ACTION_MAIN with CATEGORY_HOME makes the package manager
		// answer the home query with LAUNCHER.
		ResolveInfo home = new ResolveInfo();
		home.activityInfo = new ActivityInfo();
		home.activityInfo.packageName = LAUNCHER;
		home.activityInfo.name = LAUNCHER + ".Home";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
		onTop(LAUNCHER);
		// a phone counts its traffic; Robolectric's counters start unsupported (-1)
		ShadowTrafficStats.setTotalTxBytes(0);
		ShadowTrafficStats.setTotalRxBytes(0);
	}

	private void onTop(String packageName) {
		// Replaces the whole running-task list with a single task whose top activity lies in
		// packageName.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(packageName, packageName + ".Top");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	private void settings(String link, String color, boolean onlyInLaunch) {
		// Values go in as strings, as ListPreference stores them. commit writes synchronously, so
		// a service created afterwards sees them.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("link_pref", link)
				.putString("color_pref", color).putBoolean("onlyinlaunch", onlyInLaunch).commit();
	}

	private List<View> windows() {
		// Every view added to the window manager and not yet removed, in the order added. The list
		// is empty once the service has taken its windows down.
		return ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	private Button floatButton() {
		// Assumes the first window is the button window, which holds only while no popup is open.
		return (Button) windows().get(0).findViewById(R.id.speedtxt);
	}

	private static void touch(View view, int action, float x, float y, long downTime) {
		// Sends one single-pointer event with the current time as event time. Down, move and up
		// share downTime, so they form one gesture.
		view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	@Test
	public void floatingButtonShowsTheSpeedOfEachLinkModeInItsColours() throws Exception {
		// Each row holds the link_pref value, the label shown before sampling and the expected
		// text after the counters rise. Each expected number is half the byte step in KB: 4096
		// bytes sent shows as 2 KB/s and 8192 received as 4 KB/s.
		String[][] modes = { { "1", "UL", "2 KB/s" }, { "2", "DL", "4 KB/s" }, { "3", "DL/UL", "D:4 KB/s\nU:2 KB/s" } };
		// The backgrounds expected for color_pref values "2", "3" and "4", in that order.
		int[] backgrounds = { R.drawable.round_button_drawable_pink, R.drawable.round_button_drawable_blue, R.drawable.infodlgbuttongreen };
		for (int i = 0; i < modes.length; i++) {
			settings(modes[i][0], "" + (i + 2), false);
			ServiceController<NetMonitorService> service = Host.service(NetMonitorService.class);
			assertEquals(modes[i][1], floatButton().getText().toString());
			assertEquals(backgrounds[i], shadowOf(floatButton().getBackground()).getCreatedFromResId());
			// Before startCommand the button shows only the mode label. After it, sampling starts
			// and the first sample reads 0 B/s.
			service.startCommand(0, 1);
			assertTrue(Host.until(() -> floatButton().getText().toString().contains("0 B/s"), 6000));
			// The counters only grow across rounds, so each round adds 4096 sent and 8192 received
			// bytes over the last. Round 0 goes from 0 to 4096, round 1 from 4096 to 8192.
			ShadowTrafficStats.setTotalTxBytes(4096 * (i + 1));
			ShadowTrafficStats.setTotalRxBytes(8192 * (i + 1));
			assertTrue(Host.until(() -> floatButton().getText().toString().contains("KB/s"), 3000));
			assertEquals(modes[i][2], floatButton().getText().toString());
			// Destroying the service must remove its window before the next round creates a new
			// service.
			service.destroy();
			assertTrue(windows().isEmpty());
		}
	}

	@Test
	public void dragMovesTheButtonAndStoresThePlace() throws Exception {
		// Link mode "3" shows both directions.
		settings("3", "4", false);
		Host.service(NetMonitorService.class).startCommand(0, 1);
		Button button = floatButton();
		long down = SystemClock.uptimeMillis();
		touch(button, MotionEvent.ACTION_DOWN, 10, 10, down);
		touch(button, MotionEvent.ACTION_MOVE, 200, 300, down);
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) windows().get(0).getLayoutParams();
		// The window moves so that the button's centre sits under the finger. On y, a further 25
		// is subtracted.
		assertEquals(200 - button.getMeasuredWidth() / 2, params.x);
		assertEquals(300 - button.getMeasuredHeight() / 2 - 25, params.y);
		// The place is stored in the app's private preference file, under keys read from string
		// resources.
		android.content.SharedPreferences place = app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		assertEquals(params.x, place.getInt(app.getString(R.string.float_window_x), 0));
		assertEquals(params.y, place.getInt(app.getString(R.string.float_window_y), 0));
	}

	@Test
	public void onlyInLaunchShowsTheButtonOverTheHomeScreenAlone() throws Exception {
		settings("3", "4", true);
		Host.service(NetMonitorService.class).startCommand(0, 1);
		onTop("com.example.other");
		// With another package on top, the window must be removed within 6 s, and it returns once
		// LAUNCHER is on top again.
		assertTrue(Host.until(() -> windows().isEmpty(), 6000));
		onTop(LAUNCHER);
		assertTrue(Host.until(() -> windows().size() == 1, 3000));
		// a release that lists no task: no package is on top, so no button
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(new ArrayList<ActivityManager.RunningTaskInfo>());
		assertTrue(Host.until(() -> windows().isEmpty(), 3000));
	}

	/** Per-app counters as a phone keeps them; Robolectric's own are unsupported. */
	@org.robolectric.annotation.Implements(android.net.TrafficStats.class)
	public static class UidTrafficStats extends ShadowTrafficStats {
		static long received;

		@org.robolectric.annotation.Implementation
		protected static long getUidRxBytes(int uid) {
			return received;
		}
	}

	@Test
	@org.robolectric.annotation.Config(shadows = UidTrafficStats.class)
	public void popupAppSpeedsGoOnThroughTheListRebuilds() throws Exception {
		settings("3", "4", false);
		Host.service(NetMonitorService.class).startCommand(0, 1);
		long down = SystemClock.uptimeMillis();
		// A down and an up at the same point count as a tap, which opens the popup in place of the
		// button.
		touch(floatButton(), MotionEvent.ACTION_DOWN, 10, 10, down);
		touch(floatButton(), MotionEvent.ACTION_UP, 10, 10, down);
		ListView rows = (ListView) windows().get(0).findViewById(R.id.showup_list);
		// apps keep receiving; from their first speed on, no rebuild of the list (every 8 s) shows none
		boolean shown = false;
		// 120 steps of 100 ms cover 12 s, which spans at least one list rebuild, while every app's
		// received count grows by 400 bytes per step.
		for (int i = 0; i < 120; i++) {
			UidTrafficStats.received += 400;
			Host.run(100);
			// The popup list has no adapter until it is first built.
			if (rows.getAdapter() == null)
				continue;
			String texts = Host.rows(rows);
			// Once any row has shown a "D:" speed, "No traffic now" must never appear again.
			assertTrue(texts, !shown || !texts.contains("No traffic now"));
			shown = shown || texts.contains("D:");
		}
		assertTrue(shown);
	}

	@Test
	public void linkStatsCountEveryNetstatRowStatesOutsideTheListAsUnknown() throws Exception {
		// The helper is built on a service that was only created, with no startCommand.
		NetMonitorServiceHelper helper = new NetMonitorServiceHelper(Host.service(NetMonitorService.class).get());
		try (java.nio.channels.ServerSocketChannel server = java.nio.channels.ServerSocketChannel.open()
				.bind(new java.net.InetSocketAddress("127.0.0.1", 0));
				java.nio.channels.SocketChannel client = java.nio.channels.SocketChannel.open(server.getLocalAddress());
				java.nio.channels.SocketChannel accepted = server.accept()) {
			// the client's half-closed link waits in FIN_WAIT2
			client.shutdownOutput();
			Thread.sleep(100);
			String stats = helper.GetLinkStats();
			// The total line does not match the state pattern, because "IP" sits between its
			// number and "links". The state counts must add up to the total: with a total of 5,
			// counts of 3, 1 and 1 pass.
			java.util.regex.Matcher total = java.util.regex.Pattern.compile("Current hold (\\d+) IP links").matcher(stats);
			assertTrue(stats, total.find());
			int counted = 0;
			java.util.regex.Matcher state = java.util.regex.Pattern.compile("(\\d+) links ").matcher(stats);
			while (state.find())
				counted += Integer.parseInt(state.group(1));
			assertEquals(stats, Integer.parseInt(total.group(1)), counted);
			// The half-closed client link falls outside the listed states, so an UNKNOWN row must
			// be present.
			assertTrue(stats, stats.contains(" links UNKNOWN\n"));
		}
	}

	@Test
	public void screenOffPausesSamplingAndScreenOnResumesIt() throws Exception {
		// Link mode "2" shows download only.
		settings("2", "4", false);
		Host.service(NetMonitorService.class).startCommand(0, 1);
		assertTrue(Host.until(() -> floatButton().getText().toString().equals("0 B/s"), 6000));
		// With the screen off, the receive counter jumps, yet the text must stay at 0 B/s for 4.5
		// s. assertFalse passes only if the wait never saw it change.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		ShadowTrafficStats.setTotalRxBytes(409600);
		assertFalse(Host.until(() -> !floatButton().getText().toString().equals("0 B/s"), 4500));
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		// After the screen comes on, the counter rises by a further 409600 bytes, which is 400 KB,
		// and the button must show 200 KB/s.
		Host.run(2500);
		ShadowTrafficStats.setTotalRxBytes(2 * 409600);
		assertTrue(Host.until(() -> floatButton().getText().toString().equals("200 KB/s"), 4500));
	}

	@Test
	public void tapOpensThePopupWithTogglesTotalsAppRowsAndButtons() throws Exception {
		settings("3", "4", false);
		NetMonitorService service = Host.service(NetMonitorService.class).startCommand(0, 1).get();
		long down = SystemClock.uptimeMillis();
		touch(floatButton(), MotionEvent.ACTION_DOWN, 10, 10, down);
		touch(floatButton(), MotionEvent.ACTION_UP, 10, 10, down);
		// After the tap, the popup must be the only window and its list must be built.
		assertTrue(Host.until(() -> windows().size() == 1 && ((ListView) windows().get(0).findViewById(R.id.showup_list)).getAdapter() != null, 3000));
		View popup = windows().get(0);
		ListView rows = (ListView) popup.findViewById(R.id.showup_list);
		String texts = Host.rows(rows);
		// The two totals rows come first, then "No traffic now" while no app speed has arrived.
		assertTrue(texts, texts.startsWith("Total TX\n0 B\nTotal RX\n0 B\nNo traffic now\n"));

		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		boolean wifiOn = wifi.isWifiEnabled();
		GridView toggles = (GridView) popup.findViewById(R.id.GridButtonView);
		// Three toggles. The one at index 1 switches Wi-Fi, and the one at index 2 is the mobile
		// data button.
		assertEquals(3, toggles.getAdapter().getCount());
		toggles.getAdapter().getView(1, null, toggles).performClick();
		assertEquals(!wifiOn, wifi.isWifiEnabled());
		// this system has no mobile data setter, so that button keeps its state
		View mobile = toggles.getAdapter().getView(2, null, toggles);
		int mobileImage = shadowOf(((android.widget.ImageView) mobile.findViewById(R.id.grid_item_image)).getDrawable()).getCreatedFromResId();
		mobile.performClick();
		mobile = toggles.getAdapter().getView(2, null, toggles);
		assertEquals(mobileImage, shadowOf(((android.widget.ImageView) mobile.findViewById(R.id.grid_item_image)).getDrawable()).getCreatedFromResId());

		// Sends an app speed row for uid "0" shown as "Root". In the popup it appears as the app's
		// name over "D:" and the speed.
		service.SendUIUIDSpeedUpdateMsg(new ArrayList<String>(Arrays.asList("0", "Root", "2.00 KB/s", "")));
		Host.run(100);
		texts = Host.rows(rows);
		assertTrue(texts, texts.contains("Root\nD:2.00 KB/s \n"));
		// Row 2 follows the two totals rows. Clicking it opens the detail screen with the uid
		// passed as a string extra.
		rows.getAdapter().getView(2, null, rows).performClick();
		Intent detail = shadowOf(app).getNextStartedActivity();
		assertEquals(ConnViewPkgIPLinkLstActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("0", detail.getStringExtra(ConnViewPkgIPLinkLstActivity.INTENTDETAILUID));
		// that row's view, recycled for a row with no icon, opens nothing
		rows.getAdapter().getView(0, rows.getAdapter().getView(2, null, rows), rows).performClick();
		assertEquals(null, shadowOf(app).getNextStartedActivity());

		// Exit closes the popup and puts the button window back.
		popup.findViewById(R.id.exit).performClick();
		assertEquals(R.id.speedtxt, windows().get(0).findViewById(R.id.speedtxt).getId());
		touch(floatButton(), MotionEvent.ACTION_DOWN, 10, 10, down);
		touch(floatButton(), MotionEvent.ACTION_UP, 10, 10, down);
		// Launching the app starts MainActivity and brings back the single button window, while
		// the settings button starts FWSettingActivity and leaves no window at all.
		windows().get(0).findViewById(R.id.launchapp).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(Host.until(() -> windows().size() == 1, 6000));
		touch(floatButton(), MotionEvent.ACTION_DOWN, 10, 10, down);
		touch(floatButton(), MotionEvent.ACTION_UP, 10, 10, down);
		windows().get(0).findViewById(R.id.settings).performClick();
		assertEquals(FWSettingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(windows().isEmpty());
	}

	@Test
	public void settingsStoreTheChoicesAndStopAndStartTheService() throws Exception {
		// Floating is enabled in the private preference file, and the service is listed as
		// running.
		app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()
				.putBoolean("enable_floating", true).commit();
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, NetMonitorService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		org.robolectric.android.controller.ActivityController<FWSettingActivity> controller =
				Host.launch(FWSettingActivity.class, null);
		// Opening the settings screen stops the running service.
		assertEquals(NetMonitorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		FWSettingActivity settings = controller.get();
		// Each ListPreference change must be written to the default preferences at once.
		for (String key : new String[] { "sort_pref", "color_pref", "link_pref" }) {
			((ListPreference) settings.findPreference(key)).setValue("1");
			assertEquals("1", PreferenceManager.getDefaultSharedPreferences(app).getString(key, null));
		}
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("onlyinlaunch", false));
		// With no service listed as running and floating enabled, pausing the settings screen must
		// start NetMonitorService.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(new ArrayList<ActivityManager.RunningServiceInfo>());
		controller.pause();
		assertEquals(NetMonitorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
