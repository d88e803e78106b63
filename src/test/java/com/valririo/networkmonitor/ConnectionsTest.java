/*
 * Robolectric tests that open real loopback sockets on the host machine and read them back through
 * UtilWholeConnectionCollection. openSockets opens an IPv4 listening server, a client connected to
 * it and an IPv6 UDP socket, and takes this process's uid from /proc/self/status. ownLinks
 * refreshes the collection and returns the links grouped under that uid, and find picks one of
 * them by local address, port and type. The tests check that grouping, the package list page and
 * the per-package detail screen, which works from the same collection.
 */
package com.valririo.networkmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.net.StandardProtocolFamily;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectionsTest {
	private ServerSocketChannel server;
	private SocketChannel client;
	private int serverPort, clientPort;
	private DatagramSocket udp6;
	private int uid;

	@Before
	public void openSockets() throws Exception {
		// IPv4 sockets, so that they stand in /proc/net/tcp as the phone's do
		server = ServerSocketChannel.open(StandardProtocolFamily.INET).bind(new InetSocketAddress("127.0.0.1", 0));
		// Binding to port 0 lets the system pick a free port, so the real port is read back for
		// the lookups in find.
		serverPort = ((InetSocketAddress) server.getLocalAddress()).getPort();
		client = SocketChannel.open(StandardProtocolFamily.INET);
		client.connect(new InetSocketAddress("127.0.0.1", serverPort));
		clientPort = ((InetSocketAddress) client.getLocalAddress()).getPort();
		// Binding to ::1 with port 0 gives an IPv6 datagram socket on a free port, read later
		// through getLocalPort.
		udp6 = new DatagramSocket(new InetSocketAddress(Inet6Address.getByName("::1"), 0));
		// After the label, the "Uid:" line lists the real, effective, saved and filesystem uids.
		// Splitting on whitespace and taking index 1 gives the real uid, so
		// "Uid:\t1000\t1000\t1000\t1000" gives 1000.
		for (String line : UtilWholeConnectionCollection.getStringFromFile("/proc/self/status").split("\n"))
			if (line.startsWith("Uid:"))
				uid = Integer.parseInt(line.split("\\s+")[1]);
	}

	@After
	public void closeSockets() throws Exception {
		// Activities and services launched by the test are ended before the sockets close.
		Host.close();
		client.close();
		server.close();
		udp6.close();
	}

	private ArrayList<UtilSingleLink> ownLinks() {
		// The refresh must come first, because GetPkgIndByUid looks the uid up in the refreshed
		// collection.
		UtilWholeConnectionCollection.updateNetStatus(RuntimeEnvironment.getApplication());
		return UtilWholeConnectionCollection.GetPkgLinkLst(UtilWholeConnectionCollection.GetPkgIndByUid(uid));
	}

	/**
	 * Ports are compared as decimal text, so port 40000 matches "40000". Returns null when nothing
	 * matches, so a later dereference fails with a NullPointerException rather than an assertion
	 * message.
	 */
	private static UtilSingleLink find(ArrayList<UtilSingleLink> links, String localIP, int localPort, int linkType) {
		for (UtilSingleLink link : links)
			if (link.localIP.equals(localIP) && link.localPort.equals("" + localPort) && link.linkType == linkType)
				return link;
		return null;
	}

	@Test
	public void socketsOfThisMachineAreGroupedUnderTheirUid() {
		ArrayList<UtilSingleLink> links = ownLinks();
		UtilSingleLink listening = find(links, "127.0.0.1", serverPort, UtilSingleLink.LINK_TCP);
		// A listening socket has no peer, so its remote address reads as all zeros.
		assertEquals("0.0.0.0", listening.remoteIP);
		UtilSingleLink connected = find(links, "127.0.0.1", clientPort, UtilSingleLink.LINK_TCP);
		assertEquals("127.0.0.1", connected.remoteIP);
		assertEquals("" + serverPort, connected.remotePort);
		// IPv6 addresses are expected written out in full as eight groups of four hex digits, so
		// ::1 appears as ...:0001.
		UtilSingleLink datagram = find(links, "0000:0000:0000:0000:0000:0000:0000:0001", udp6.getLocalPort(), UtilSingleLink.LINK_UDP6);
		assertEquals("0000:0000:0000:0000:0000:0000:0000:0000", datagram.remoteIP);
	}

	@Test
	public void listPageShowsPackagesWithSubtitleAndOpensTheDetailByIndex() throws Exception {
		// The sort preference is written before launch, so the list page finds it when it builds
		// its rows.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("sort_pref", "3").commit();
		MainActivity activity = Host.launch(MainActivity.class, null).get();
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
		ListView list = (ListView) activity.findViewById(R.id.list);
		// The adapter is set some time after the page is shown, so the test waits for it for up to
		// 6 s.
		Host.until(() -> list.getAdapter() != null, 6000);
		assertTrue(list.getAdapter().getCount() > 0);
		String subtitle = activity.getActionBar().getSubtitle().toString();
		// Expects the connection page's subtitle in a form such as "12 packages, 40 links".
		assertTrue(subtitle, subtitle.matches("\\d+ packages, \\d+ links"));
		int row = UtilWholeConnectionCollection.GetPkgIndByUid(uid);
		String rows = Host.rows(list);
		assertTrue(rows, rows.contains("Uid: " + uid + " "));

		// The click position is the package index from GetPkgIndByUid, and the detail intent
		// carries that same index as an int extra, not the uid.
		list.performItemClick(list.getChildAt(row), row, row);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ConnViewPkgIPLinkLstActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(row, next.getIntExtra(ConnViewPkgIPLinkLstActivity.INTENTDETAILCONNIND, -1));
	}

	@Test
	public void detailShowsLinksWithStatesProcessesAndOpensARemoteLink() throws Exception {
		// The collection is refreshed first, so the detail activity, which is started by uid,
		// finds this uid's package.
		ownLinks();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConnViewPkgIPLinkLstActivity.class)
				.putExtra(ConnViewPkgIPLinkLstActivity.INTENTDETAILUID, "" + uid);
		ConnViewPkgIPLinkLstActivity activity = Host.launch(ConnViewPkgIPLinkLstActivity.class, intent).get();
		TextView speed = (TextView) activity.findViewById(R.id.packagespeed);
		// The speed text stays empty until the first sample, so waiting for it also waits for the
		// other header texts.
		Host.until(() -> speed.getText().length() > 0, 6000);
		assertEquals(PackageInfoCollection.GetPackageNameByUID(activity, uid), ((TextView) activity.findViewById(R.id.packageName)).getText().toString());
		// Robolectric counts no traffic for the uid, so both totals and both speeds read zero.
		assertEquals("TX:0 B\nRX:0 B", ((TextView) activity.findViewById(R.id.packagerxtx)).getText().toString());
		assertEquals("U:0 B/s\nD:0 B/s", speed.getText().toString());

		ListView list = (ListView) activity.findViewById(R.id.list_link);
		ArrayList<UtilSingleLink> links = UtilWholeConnectionCollection.GetPkgLinkLst(UtilWholeConnectionCollection.GetPkgIndByUid(uid));
		UtilSingleLink listening = find(links, "127.0.0.1", serverPort, UtilSingleLink.LINK_TCP);
		// Rows are built straight from the adapter with no convertView, at indexes taken from
		// GetPkgLinkLst, so the adapter's order has to match that list.
		android.view.View row = list.getAdapter().getView(links.indexOf(listening), null, list);
		assertEquals("LISTEN", ((TextView) row.findViewById(R.id.linkstate)).getText().toString());
		assertEquals(R.drawable.tcp, shadowOf(((ImageView) row.findViewById(R.id.protocol_icon)).getDrawable()).getCreatedFromResId());
		// a row of a long address, recycled for a short one, gets its icon and text size back
		UtilSingleLink datagram = find(links, "0000:0000:0000:0000:0000:0000:0000:0001", udp6.getLocalPort(), UtilSingleLink.LINK_UDP6);
		// This row view is first built for the UDP6 link with its long address, which hides the
		// question icon. It is then passed back as convertView for the short IPv4 client link.
		android.view.View recycled = list.getAdapter().getView(links.indexOf(datagram), null, list);
		assertEquals(android.view.View.INVISIBLE, recycled.findViewById(R.id.itemquestionicon).getVisibility());
		list.getAdapter().getView(links.indexOf(find(links, "127.0.0.1", clientPort, UtilSingleLink.LINK_TCP)), recycled, list);
		assertEquals(android.view.View.VISIBLE, recycled.findViewById(R.id.itemquestionicon).getVisibility());
		assertEquals(((TextView) row.findViewById(R.id.remoteip)).getTextSize(), ((TextView) recycled.findViewById(R.id.remoteip)).getTextSize(), 0f);

		// Only the position matters to the click, so the same view is passed both times. The
		// listening link starts nothing, while the connected link opens the map activity with the
		// link parcelled under "Link".
		list.performItemClick(row, links.indexOf(listening), 0);
		assertNull(shadowOf(activity).getNextStartedActivity());
		UtilSingleLink connected = find(links, "127.0.0.1", clientPort, UtilSingleLink.LINK_TCP);
		list.performItemClick(row, links.indexOf(connected), 0);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(LinkMapViewFragmentActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("127.0.0.1", ((UtilSingleLink) next.getParcelableExtra("Link")).remoteIP);

		// The first click shows the package's processes, which must include this JVM's pid. The
		// second click returns to the link list, whose length must again equal the link count.
		activity.findViewById(R.id.packagequestion).performClick();
		Host.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1, 6000);
		String processes = Host.rows(list);
		assertTrue(processes, processes.contains(ProcessHandle.current().pid() + "\n"));
		activity.findViewById(R.id.packagequestion).performClick();
		Host.run(200);
		assertEquals(links.size(), list.getAdapter().getCount());

		// back to the processes: the timer runs again, past a pid gone from the reloaded list
		activity.findViewById(R.id.packagequestion).performClick();
		// Takes the first fragment the manager holds as the detail fragment.
		ConViewPkgIPLinkLstFragment detail = (ConViewPkgIPLinkLstFragment) activity.getSupportFragmentManager().getFragments().get(0);
		Host.until(() -> detail.mProcstatCollection != null, 6000);
		// A list holding only -1 replaces the process list, and the speed text is cleared. The
		// wait then passes only after the timer has written the speed again and reloaded the
		// process list without -1.
		detail.runningProcessArray = new ArrayList<Integer>(java.util.Arrays.asList(-1));
		speed.setText("");
		assertTrue(Host.until(() -> speed.getText().length() > 0 && !detail.runningProcessArray.contains(-1), 6000));
	}
}
