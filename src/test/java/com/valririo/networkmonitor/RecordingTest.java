/*
 * Robolectric tests of traffic recording: starting and stopping it from the menu, setting the
 * alarm again at boot, and what each alarm round stores through RecordService. assertRecording
 * checks three signs together: a scheduled alarm, the boot receiver's enabled state and
 * RecordAlarmReceiver.GetAlarmState. Turning recording on or off must therefore move all three at
 * once. alarmFires drives one round by hand: the alarm receiver must start RecordService, and the
 * test then runs that intent service synchronously, so its database rows exist before the
 * assertions.
 */
package com.valririo.networkmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;

import java.net.InetSocketAddress;
import java.net.StandardProtocolFamily;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
	@After
	public void endWhatRuns() {
		Host.close();
	}

	/**
	 * The one application context that every receiver, service and database helper in these tests
	 * shares.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	private void assertRecording(boolean on) {
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertEquals(on, shadowOf(alarms).getNextScheduledAlarm() != null);
		assertEquals(on ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, RecordBootReceiver.class)));
		assertEquals(on, RecordAlarmReceiver.GetAlarmState(app));
	}

	@Test
	public void menuStartsAndStopsRecording() throws Exception {
		MainActivity activity = Host.launch(MainActivity.class, null).get();
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
		Host.run(200);
		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_record));
		assertRecording(true);
		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_record));
		assertRecording(false);
	}

	@Test
	public void bootSetsTheAlarmAgain() {
		// A boot broadcast on its own, with no earlier start, must turn all three signs on.
		new RecordBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertRecording(true);
	}

	private void alarmFires() {
		new RecordAlarmReceiver().onReceive(app, new Intent(app, RecordAlarmReceiver.class));
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(RecordService.class.getName(), service.getComponent().getClassName());
		// handleIntent runs the service's work on this thread, so its rows are written before
		// alarmFires returns.
		Robolectric.buildIntentService(RecordService.class, service).create().handleIntent();
	}

	@Test
	public void eachAlarmStoresTrafficLinksAndRunningUidsAndMarksGoneUids() throws Exception {
		// Reads this process's real uid, the first number after Uid: in /proc/self/status, so the
		// recorded rows can be looked up for it.
		int uid = 0;
		for (String line : UtilWholeConnectionCollection.getStringFromFile("/proc/self/status").split("\n"))
			if (line.startsWith("Uid:"))
				uid = Integer.parseInt(line.split("\\s+")[1]);
		// A loopback connection that stays open across both alarms, so this uid holds at least one
		// link whenever a round samples.
		try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.INET)
				.bind(new InetSocketAddress("127.0.0.1", 0));
				SocketChannel client = SocketChannel.open(StandardProtocolFamily.INET)) {
			client.connect(server.getLocalAddress());
			// the client's link, kept by its remote end
			String rawLink = String.format(Locale.US, "0100007F:%04X", ((InetSocketAddress) server.getLocalAddress()).getPort());
			new RecordAlarmReceiver().setAlarm(app);
			alarmFires();
			PackageTrafficDBHelp links = new PackageTrafficDBHelp(app);
			assertEquals(1, new TrafficDBHelp(app).GetAllRecords().size());
			assertTrue(links.GetRunningUid(0, Long.MAX_VALUE).contains(uid));
			// the reference row from the start counters, then the sample
			assertEquals(2, links.GetTXRXByUid(uid, 0, Long.MAX_VALUE).size());
			assertNotNull(links.GetLinkByTimeAndUID(uid, 0, Long.MAX_VALUE).get(rawLink));

			// a round in which uid 4242 held a link, gone by the next alarm
			UtilLinkCollection gone = new UtilLinkCollection();
			gone.mUid = 4242;
			UtilSingleLink link = new UtilSingleLink();
			link.remoteRawLinkInfo = "0100007F:0050";
			gone.InsertUtilSingleLink(link);
			ArrayList<UtilLinkCollection> round = new ArrayList<UtilLinkCollection>();
			round.add(gone);
			// The 5 ms sleeps keep any two rounds from getting the same millisecond time.
			Thread.sleep(5);
			links.InsertWholeLinkCollection(round);
			// the next round keeps that link and adds one: the new address is matched to the uid too
			UtilSingleLink added = new UtilSingleLink();
			added.remoteRawLinkInfo = "0200007F:0051";
			gone.InsertUtilSingleLink(added);
			Thread.sleep(5);
			links.InsertWholeLinkCollection(round);
			// A count of 2 means one row for each address; a repeated row for the address kept
			// from the first round would make it 3.
			try (android.database.Cursor matched = links.getReadableDatabase().rawQuery(
					"SELECT COUNT(*) FROM LINKMATCHUIDTBL WHERE UID = ?", new String[] { "4242" })) {
				matched.moveToFirst();
				assertEquals(2, matched.getInt(0));
			}
			assertTrue(links.GetLastRoundUIDLst().contains(4242));
			Thread.sleep(5);
			alarmFires();
			assertEquals(2, new TrafficDBHelp(app).GetAllRecords().size());
			assertEquals(3, links.GetTXRXByUid(4242, 0, Long.MAX_VALUE).size());
			// This alarm's round is not empty, because this process still holds its link, but 4242
			// has dropped out of it.
			assertFalse(links.GetLastRoundUIDLst().isEmpty());
			assertFalse(links.GetLastRoundUIDLst().contains(4242));
			// The link held open across both alarms must have a time range whose end has moved
			// past its start.
			PackageTrafficDBHelp.TimeRange range = links.GetLinkByTimeAndUID(uid, 0, Long.MAX_VALUE).get(rawLink).get(0);
			assertTrue(range.endTime > range.startTime);
			// Per-uid totals must still be readable after recording is cancelled.
			new RecordAlarmReceiver().cancelAlarm(app);
			assertTrue(links.GetAllUidTXRX().containsKey(uid));
		}
	}
}
