/*
 * Unit tests of the helpers that monitoring rests on, each fed fixed inputs. They cover package
 * sorting, the address text of /proc/net and netstat, IP checks, byte units, uid names, long
 * command output, the column parser, curl output, the network description and the placeholder for
 * a uid that has gone. Robolectric supplies the application context and the connectivity and Wi-Fi
 * shadows. Most helpers are static on UtilWholeConnectionCollection, and the sort test refills its
 * static mLinkCollection on every pass.
 */
package com.valririo.networkmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	/**
	 * Builds a package with the given uid, name, counters and that many empty links. The sample
	 * data then gives each sort key its own order.
	 */
	private static UtilPackageLinkCollection pkg(int uid, String name, int links, double tx, double rx) {
		UtilPackageLinkCollection p = new UtilPackageLinkCollection();
		p.mPkgInfo.mUid = uid;
		p.mPkgInfo.mPackageName = name;
		p.mPkgInfo.mTxBytes = tx;
		p.mPkgInfo.mRxBytes = rx;
		for (int i = 0; i < links; i++)
			p.InsertUtilSingleLink(new UtilSingleLink());
		return p;
	}

	@Test
	public void eachSortPrefOrdersThePackages() {
		// Index 0 is unused because sort runs from 1 to 5. Sort 1 orders by TX descending (300,
		// 200, 10), sort 2 by RX descending (900, 500, 20) and sort 4 by link count descending (3,
		// 2, 1). Sorts 3 and 5 both give a b c, which matches uid order and name order alike.
		String[] expected = { "", "b a c", "c a b", "a b c", "b c a", "a b c" };
		for (int sort = 1; sort <= 5; sort++) {
			// The static list is refilled on every pass because sorting reorders it in place.
			UtilWholeConnectionCollection.mLinkCollection.clear();
			UtilWholeConnectionCollection.mLinkCollection.addAll(Arrays.asList(
					pkg(10002, "c", 2, 10, 900), pkg(10001, "b", 3, 300, 20), pkg(0, "a", 1, 200, 500)));
			UtilWholeConnectionCollection.SortLinkConnection(sort);
			StringBuilder order = new StringBuilder();
			for (UtilPackageLinkCollection p : UtilWholeConnectionCollection.mLinkCollection)
				order.append(order.length() == 0 ? "" : " ").append(p.mPkgInfo.mPackageName);
			assertEquals("sort_pref " + sort, expected[sort], order.toString());
		}
	}

	@Test
	public void procNetAddressesConvertToTheirText() throws Exception {
		assertEquals("192.168.0.1", UtilWholeConnectionCollection.convertIPFromIPv4Format("0100A8C0:0035"));
		assertEquals("53", UtilWholeConnectionCollection.getPortFromIPV4Format("0100A8C0:0035"));
		// An IPv4-mapped address comes back as dotted IPv4 and the all-zero address as 0. Any
		// other address becomes eight upper-case groups after each 32-bit word is byte-reversed:
		// 01000000 becomes 00000001, the final group of ::1.
		assertEquals("127.0.0.1", UtilWholeConnectionCollection.convertIPFromIPv6Format("0000000000000000FFFF00000100007F:1F90"));
		assertEquals("0", UtilWholeConnectionCollection.convertIPFromIPv6Format("00000000000000000000000000000000:0000"));
		assertEquals("0000:0000:0000:0000:0000:0000:0000:0001",
				UtilWholeConnectionCollection.convertIPFromIPv6Format("00000000000000000000000001000000:0035"));
		// UtilNetTool's converter is held to the same word reversal: 000080FE gives FE80:0000.
		assertEquals("FE80:0000:0000:0000:0201:02FF:FE03:0405",
				UtilNetTool.convertIPFromIPv6Format("000080FE00000000FF020102050403FE:0035"));
		// Eight hex digits are too short for the IPv6 form, and any Exception counts as refusing
		// them. The failing assert raises an AssertionError, which is not an Exception, so the
		// catch does not swallow it.
		try {
			UtilWholeConnectionCollection.convertIPFromIPv6Format("0100007F:0035");
			assertTrue("a short address is refused", false);
		} catch (Exception expectedError) {
		}
	}

	@Test
	public void netstatAddressesWidenToTheProcNetForm() {
		// Netstat's shortened form is widened to eight lower-case groups of four digits. The last
		// field is kept as the port, so ::1:8080 gives seven zero groups, then 0001, then 8080.
		assertEquals("0000:0000:0000:0000:0000:0000:0000:0001:8080", UtilWholeConnectionCollection.convLiteralIPV6("::1:8080"));
		assertEquals("fe80:0000:0000:0000:0000:0000:0000:0001:53", UtilWholeConnectionCollection.convLiteralIPV6("fe80::1:53"));
		assertEquals("2001:0db8:0001:0002:0003:0004:0005:0006:443", UtilWholeConnectionCollection.convLiteralIPV6("2001:db8:1:2:3:4:5:6:443"));
	}

	@Test
	public void onlyDottedQuadsInRangeAreIPs() {
		// Exactly four dot-separated numbers from 0 to 255: 256 fails the range, and an appended
		// port fails the form.
		assertTrue(UtilWholeConnectionCollection.isValidIP("255.0.10.199"));
		assertFalse(UtilWholeConnectionCollection.isValidIP("256.1.1.1"));
		assertFalse(UtilWholeConnectionCollection.isValidIP("1.2.3.4:80"));
		assertFalse(UtilWholeConnectionCollection.isValidIP("-----"));
	}

	@Test
	public void byteCountsUse1024Units() {
		// Units step by 1024 and the second argument sets the decimal places: 1536 / 1024 = 1.5
		// gives 1.50 KB. Below 1024, negatives included, the count stays in bytes with no
		// decimals.
		assertEquals("1023 B", UtilWholeConnectionCollection.ConvertBytesToString(1023, 2));
		assertEquals("1.50 KB", UtilWholeConnectionCollection.ConvertBytesToString(1536, 2));
		assertEquals("2 MB", UtilWholeConnectionCollection.ConvertBytesToString(2 * 1024 * 1024, 0));
		assertEquals("3.0 GB", UtilWholeConnectionCollection.ConvertBytesToString(3L * 1024 * 1024 * 1024, 1));
		assertEquals("-5 B", UtilWholeConnectionCollection.ConvertBytesToString(-5, 2));
	}

	@Test
	public void uidsMapToThePhonesUserNames() {
		// Follows Android's uid layout, where the user is uid / 100000 and the app is uid %
		// 100000. So 1010123 gives u10_a123, because 10123 - 10000 = 123. 99003 falls in the
		// isolated range (i3), 50007 in the shared range (all_a7), and 4242 in no range, which
		// gives null.
		assertEquals("Root", UtilPIDCollection.ConvertUserNameByUid(0));
		assertEquals("u0_a57", UtilPIDCollection.ConvertUserNameByUid(10057));
		assertEquals("u10_a123", UtilPIDCollection.ConvertUserNameByUid(1010123));
		assertEquals("u0_i3", UtilPIDCollection.ConvertUserNameByUid(99003));
		assertEquals("all_a7", UtilPIDCollection.ConvertUserNameByUid(50007));
		assertNull(UtilPIDCollection.ConvertUserNameByUid(4242));
	}

	/**
	 * seq prints 1 to 100000, one number per line, so the line count proves each reader kept
	 * draining the output to its end; the timeout ends the test if reading stalls.
	 */
	@Test(timeout = 60000)
	public void commandsLongerThanThePipeAreReadWhole() throws Exception {
		// about 590 KB, ten times what a pipe holds
		assertEquals(100000, UtilNetTool.executeCommand("seq 1 100000").split("\n").length);
		assertEquals(100000, UtilWholeConnectionCollection.executeCommand("seq 1 100000").split("\n").length);
	}

	@Test
	public void parserNamesColumnsAndLeavesShortRowsNull() {
		// Rows are split on whitespace after trimming, so row 0 is a b c and row 1 is d e. Names
		// match regardless of case, and a missing third cell gives null. An unknown name gives
		// null from getItemByName but 3, one past the last column, from GetItemIndByName.
		UtilContentParser parser = new UtilContentParser("  a  b c\nd e\n", new String[] { "x", "y", "z" });
		assertEquals(2, parser.getItemNum());
		assertEquals("b", parser.getItemByName("Y", 0));
		assertNull(parser.getItemByName("z", 1));
		assertNull(parser.getItemByName("w", 0));
		assertEquals(3, parser.GetItemIndByName("w"));
	}

	@Test
	public void curlOutputChoosesTheLookup() {
		// null, the empty string and curl's own error text are rejected; a JSON body carrying an
		// ip is accepted.
		assertFalse(UtilWholeConnectionCollection.CheckCurlResult(null));
		assertFalse(UtilWholeConnectionCollection.CheckCurlResult(""));
		assertFalse(UtilWholeConnectionCollection.CheckCurlResult("curl: (6) Couldn't resolve host 'ipinfo.io'"));
		assertTrue(UtilWholeConnectionCollection.CheckCurlResult("{\"ip\": \"1.2.3.4\"}"));
	}

	@Test
	public void networkDescriptionNamesTheConnectedLink() {
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Every link type starts disconnected, so only the type later set to connected can be
		// described.
		NetworkInfo none = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, 0, 0, true, false);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, none);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, none);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_ETHERNET, none);
		assertEquals("No Link Available", UtilWholeConnectionCollection.GetNetworkDescription(context));

		// Ethernet is left connected when Wi-Fi connects with SSID Home, so the WLAN Home result
		// shows that Wi-Fi is described ahead of Ethernet.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_ETHERNET,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_ETHERNET, 0, true, true));
		assertEquals("Ethernet Link", UtilWholeConnectionCollection.GetNetworkDescription(context));

		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Home");
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		assertEquals("WLAN Home", UtilWholeConnectionCollection.GetNetworkDescription(context));
	}

	@Test
	public void aUidGoneSinceTheLastRoundGetsOneNoLinkPlaceholder() {
		// A fresh tool is told that 4242 was in the last round. Since 4242 holds no link now, it
		// must get a collection with one link whose remote text is UtilNetTool.NOLINK. If no such
		// collection appears, links stays null and the size check throws.
		UtilNetTool tool = new UtilNetTool(RuntimeEnvironment.getApplication());
		tool.RecNLPlusLastRoundTXRX(new LinkedHashSet<Integer>(Arrays.asList(4242)));
		ArrayList<UtilSingleLink> links = null;
		for (UtilLinkCollection c : tool.GetLinkCollection())
			if (c.mUid == 4242)
				links = c.m_processLinkColleciton;
		assertEquals(1, links.size());
		assertEquals(UtilNetTool.NOLINK, links.get(0).remoteRawLinkInfo);
	}
}
