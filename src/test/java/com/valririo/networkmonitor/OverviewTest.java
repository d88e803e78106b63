/*
 * Robolectric tests of MainActivity's network overview page. Each test launches the activity
 * through Host and finds NetworkOverviewFragment or its child fragments in the support fragment
 * manager. It then sets counters through ShadowTrafficStats and checks drawn pixels, stored
 * preferences, list rows or the intent that was started. The graph tests rely on the
 * PaintedSurfaceView shadow registered in @Config: its holder hands out canvases over one 400 by
 * 300 bitmap, so the green the fragment draws can be counted. Host.close runs after every test so
 * nothing from one launch carries into the next.
 */
package com.valririo.networkmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ListView;
import android.widget.Switch;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = OverviewTest.PaintedSurfaceView.class)
public class OverviewTest {
	/**
	 * Runs after every test, whether it passed or failed, so work started by one launch cannot
	 * reach the next test.
	 */
	@After
	public void endWhatRuns() {
		Host.close();
	}

	/** A surface that the phone backs with pixels, which Robolectric's own leaves out. */
	@Implements(SurfaceView.class)
	public static class PaintedSurfaceView extends ShadowSurfaceView {
		/**
		 * Every canvas the holder hands out draws into this one bitmap, so a test can read what
		 * was drawn after the fact; anything drawn beyond 400 by 300 is clipped away.
		 */
		final Bitmap pixels = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		/**
		 * Only lockCanvas is replaced, so FakeSurfaceHolder still collects the callbacks the
		 * view's users add, and the tests reach them through getCallbacks.
		 */
		final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				return new Canvas(pixels);
			}
		};

		/**
		 * Replaces the default fake holder, so whatever calls getHolder() on the view gets the
		 * bitmap-backed one.
		 */
		@Override
		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	/**
	 * Launches MainActivity and calls Host.run(300) before handing it back, so every test starts
	 * after that first span.
	 */
	private MainActivity start() throws InterruptedException {
		MainActivity activity = Host.launch(MainActivity.class, null).get();
		Host.run(300);
		return activity;
	}

	/**
	 * Scans the activity's top-level fragments for the overview page and gives null if none is
	 * attached; callers that use the result straight away would then throw a NullPointerException.
	 */
	private static NetworkOverviewFragment overview(MainActivity activity) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			if (f instanceof NetworkOverviewFragment)
				return (NetworkOverviewFragment) f;
		return null;
	}

	/**
	 * Counts only exact Color.GREEN pixels (opaque 0xFF00FF00), so a blended edge of another shade
	 * is not counted; the tests need only one fully green pixel.
	 */
	private static int greenPixels(Bitmap bitmap) {
		int green = 0;
		for (int x = 0; x < bitmap.getWidth(); x++)
			for (int y = 0; y < bitmap.getHeight(); y++)
				if (bitmap.getPixel(x, y) == Color.GREEN)
					green++;
		return green;
	}

	@Test
	public void graphsAreDrawnFromTrafficStatsOnceTheSurfacesExist() throws Exception {
		org.robolectric.android.controller.ActivityController<MainActivity> controller = Host.launch(MainActivity.class, null);
		MainActivity activity = controller.get();
		Host.run(300);
		SurfaceView download = (SurfaceView) activity.findViewById(R.id.download_graph);
		PaintedSurfaceView surface = (PaintedSurfaceView) shadowOf(download);
		// Robolectric never creates the surface itself, so the test fires surfaceCreated on every
		// callback registered on the download holder, which lets drawing begin.
		for (SurfaceHolder.Callback callback : surface.holder.getCallbacks())
			callback.surfaceCreated(surface.holder);
		// Four samples follow: send totals of 1000 to 4000 and receive totals seven times as large
		// (7000 to 28000). Each is followed by Host.run(2000).
		for (int bytes = 1000; bytes <= 4000; bytes += 1000) {
			ShadowTrafficStats.setTotalRxBytes(bytes * 7);
			ShadowTrafficStats.setTotalTxBytes(bytes);
			Host.run(2000);
		}
		assertTrue(greenPixels(surface.pixels) > 0);

		// a pause that leaves the surfaces in place: drawing goes on after the resume
		controller.pause().resume();
		// Blacking out the bitmap means the next assertion sees only pixels drawn after the
		// resume.
		surface.pixels.eraseColor(Color.BLACK);
		// Only the send total changes now, from 5000 to 7000, while the receive total stays at
		// 28000.
		for (int bytes = 5000; bytes <= 7000; bytes += 1000) {
			ShadowTrafficStats.setTotalTxBytes(bytes);
			Host.run(2000);
		}
		assertTrue(greenPixels(surface.pixels) > 0);
	}

	@Test
	public void aFullGraphRunsFromTheOldestSampleToTheNewest() throws Exception {
		MainActivity activity = start();
		NetworkOverviewFragment overview = overview(activity);
		SurfaceView upload = (SurfaceView) activity.findViewById(R.id.upload_graph);
		PaintedSurfaceView surface = (PaintedSurfaceView) shadowOf(upload);
		// Hands the upload holder to the fragment directly and then calls CancelDrawTask, so the
		// drawing checked below comes from the task run by hand.
		overview.surfaceCreated(surface.holder);
		overview.CancelDrawTask();
		// three slots; samples of 1000, 2000, 3000 and 4000 bytes, the last in the first slot
		NetworkOverviewFragment.DrawDataAcitivyTask task = overview.new DrawDataAcitivyTask(3);
		// Five totals give four differences: 0 to 1000 is 1000, then 2000, 3000 and 4000. With
		// three slots the fourth wraps into slot 0, so the graph reads 2000, 3000, 4000 from
		// oldest to newest.
		for (int bytes : new int[] { 0, 1000, 3000, 6000, 10000 }) {
			ShadowTrafficStats.setTotalTxBytes(bytes);
			task.run();
		}
		// the first segment rises from 2000 to 3000: its left end lies lower than its right end
		int left = -1, right = -1;
		// below the speed texts at the top
		for (int y = upload.getHeight() - 1; y > upload.getHeight() / 10 + 4; y--) {
			if (surface.pixels.getPixel(7, y) == Color.GREEN && left < 0)
				left = y;
			if (surface.pixels.getPixel(upload.getWidth() / 3 + 3, y) == Color.GREEN && right < 0)
				right = y;
		}
		// left > right means the left end sits lower on screen. right > 0 also rules out a column
		// with no green at all, where right would stay -1.
		assertTrue(left + " " + right, left > right && right > 0);
	}

	@Test
	public void floatingSwitchStoresTheSetting() throws Exception {
		// The click must leave enable_floating true in the preference file named by
		// R.string.preference_file_key; the default of false makes a missing key fail.
		MainActivity activity = start();
		((Switch) activity.findViewById(R.id.float_switches)).performClick();
		assertTrue(activity.getSharedPreferences(activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
				.getBoolean("enable_floating", false));
	}

	@Test
	public void refreshAddsTheChildFragmentsAgain() throws Exception {
		MainActivity activity = start();
		NetworkOverviewFragment overview = overview(activity);
		// Equal counts rule out a refresh that only stacks new children on the old ones, and a
		// different summary instance rules out a refresh that does nothing.
		int before = activity.getSupportFragmentManager().getFragments().size();
		Fragment summary = activity.getSupportFragmentManager().findFragmentById(R.id.datastatus_container);
		overview.refresh();
		Host.run(300);
		// the new pair stands in place of the old
		assertEquals(before, activity.getSupportFragmentManager().getFragments().size());
		assertNotEquals(summary, activity.getSupportFragmentManager().findFragmentById(R.id.datastatus_container));
	}

	@Test
	public void summaryRowsFollowTrafficStatsAndSockstat() throws Exception {
		// The send total is 1000 before launch and 3048 afterwards, so the Total TX row must show
		// the 2048 gained since the start rather than the raw total.
		ShadowTrafficStats.setTotalTxBytes(1000);
		MainActivity activity = start();
		ShadowTrafficStats.setTotalTxBytes(1000 + 2048);
		NetworkOverviewDataSummaryFragment summary = (NetworkOverviewDataSummaryFragment) activity
				.getSupportFragmentManager().findFragmentById(R.id.datastatus_container);
		// UpdateListInfo is called directly to rebuild the rows from the new total, and
		// Host.run(100) comes before the list is read.
		summary.UpdateListInfo();
		Host.run(100);
		ListView rows = (ListView) activity.findViewById(R.id.linkstatuslst);
		assertEquals(8, rows.getAdapter().getCount());
		String texts = Host.rows(rows);
		assertTrue(texts, texts.contains("Total TX\n2,048 Bytes (2.00 KB)\n"));
		// The expected socket count is worked out the same way from sockstat and sockstat6: every
		// line whose second field is inuse adds its third field, so "TCP: inuse 5 orphan 0" adds
		// 5.
		int sockets = 0;
		for (String file : new String[] { "/proc/net/sockstat", "/proc/net/sockstat6" })
			for (String line : UtilWholeConnectionCollection.getStringFromFile(file).split("\n")) {
				String[] f = line.trim().split("\\s+");
				if (f.length > 2 && f[1].equals("inuse"))
					sockets += Integer.parseInt(f[2]);
			}
		assertTrue(texts, texts.contains("Sockets in use\n" + sockets + "\n"));
	}

	@Test
	public void ipInfoShowsInterfacesAndExternalAddressAndOpensItsDetail() throws Exception {
		MainActivity activity = start();
		ListView rows = (ListView) activity.findViewById(R.id.ipinfolist);
		// Polls with Host.until for up to 8000 until both the click listener and the External IP
		// row are in place, because the rows are read only after that.
		Host.until(() -> rows.getOnItemClickListener() != null && Host.rows(rows).startsWith("External IP\n127.0.0.1\n"), 8000);
		String texts = Host.rows(rows);
		assertTrue(texts, texts.startsWith("External IP\n127.0.0.1\n"));
		assertTrue(texts, texts.contains("Local IP\n"));
		assertTrue(texts, texts.contains("Network mask\n"));
		assertEquals(UtilWholeConnectionCollection.GetNetworkDescription(activity), activity.getActionBar().getSubtitle());

		// Clicking row 0, the external address, must start LinkMapViewFragmentActivity with a
		// UtilSingleLink extra under Link that carries that address and uid 0.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(LinkMapViewFragmentActivity.class.getName(), next.getComponent().getClassName());
		UtilSingleLink link = next.getParcelableExtra("Link");
		assertEquals("127.0.0.1", link.remoteIP);
		assertEquals(0, link.uid);
	}

	@Test
	public void ipInfoFallsBackToJavaNetWhenNetcfgGivesNothing() throws Exception {
		MainActivity activity = start();
		// The extra span lets the fragment's own first fill finish before the test edits the
		// static interface list it shares.
		Host.run(1000);
		NetworkOverviewIPinfoFragment ipinfo = (NetworkOverviewIPinfoFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.ipinfofragment_container);
		// With the netcfg list emptied, AddLocalIpAddress must fall back and still add rows, each
		// labelled Local IP or Link-local IP.
		UtilWholeConnectionCollection.GetInterfaceList().clear();
		ArrayList<String[]> rows = new ArrayList<String[]>();
		ipinfo.AddLocalIpAddress(rows);
		assertNotEquals(0, rows.size());
		for (String[] row : rows)
			assertTrue(row[0].equals("Local IP") || row[0].equals("Link-local IP"));

		// from netcfg, each interface's four rows stand together, a Wi-Fi one first
		for (String name : new String[] { "eth0", "wlan0" }) {
			UtilInterface netcfg = new UtilInterface();
			netcfg.name = name;
			netcfg.IPAddr = name.equals("eth0") ? "10.0.0.2" : "192.168.1.2";
			netcfg.mask = 24;
			netcfg.HWAddr = "00:11:22:33:44:5" + name.length();
			UtilWholeConnectionCollection.GetInterfaceList().add(netcfg);
		}
		rows.clear();
		ipinfo.AddLocalIpAddress(rows);
		StringBuilder values = new StringBuilder();
		for (String[] row : rows)
			values.append(row[1]).append(' ');
		assertEquals("192.168.1.2 255.255.255.0 WLAN 00:11:22:33:44:55 10.0.0.2 255.255.255.0 ETH 00:11:22:33:44:54 ", values.toString());
	}
}
