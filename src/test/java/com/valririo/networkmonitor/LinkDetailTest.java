/*
 * Robolectric tests of LinkMapViewFragmentActivity. open builds a UtilSingleLink with the remote
 * IP, uid 0 and a query method, parcels it under "Link", launches the screen and waits up to 8 s
 * for the location text to leave the querying text. text reads any TextView, and map reads the map
 * fragment's view as text. The tests compare the texts each query method produces for found,
 * missing and malformed addresses. The last test reaches the same screen from the overview page's
 * external-address row.
 */
package com.valririo.networkmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LinkDetailTest {
	@After
	public void endWhatRuns() {
		Host.close();
	}

	/**
	 * The tests show that method 0 fills location and organisation, while method 1 fills region
	 * with country and city.
	 */
	private static LinkMapViewFragmentActivity open(String remoteIP, int ipQueryMethod) throws InterruptedException {
		UtilSingleLink link = new UtilSingleLink();
		link.remoteIP = remoteIP;
		link.uid = 0;
		link.useIPQueryMethod = ipQueryMethod;
		return open(new Intent(RuntimeEnvironment.getApplication(), LinkMapViewFragmentActivity.class).putExtra("Link", link));
	}

	private static LinkMapViewFragmentActivity open(Intent intent) throws InterruptedException {
		LinkMapViewFragmentActivity activity = Host.launch(LinkMapViewFragmentActivity.class, intent).get();
		// The result of the wait is not checked: a screen still querying after 8 s fails on the
		// text assertions that follow.
		Host.until(() -> !text(activity, R.id.linkdetail_location).equals(activity.getString(R.string.querying)), 8000);
		return activity;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String map(Activity activity) {
		// Expects the map fragment's view to be a TextView describing the camera and the marker.
		return ((TextView) activity.getFragmentManager().findFragmentById(R.id.map).getView()).getText().toString();
	}

	@Test
	public void curlLookupShowsLocationOrganisationMapAndFlag() throws Exception {
		LinkMapViewFragmentActivity activity = open("8.8.8.8", 0);
		// uid 0 shows as Root in the title.
		assertEquals("Package: Root", activity.getTitle().toString());
		assertEquals("IP: 8.8.8.8", text(activity, R.id.linkdetail_remoteip));
		assertEquals("Location: Mountain View California US", text(activity, R.id.linkdetail_location));
		assertEquals("Organisation: AS15169 Google LLC", text(activity, R.id.linkdetail_org));
		// The camera and the marker both sit at the looked-up coordinates, with the camera at zoom
		// 14.
		assertEquals("Camera: lat/lng: (37.4056,-122.0775) zoom 14.0\nMarker: lat/lng: (37.4056,-122.0775)", map(activity));
		assertNotNull(((ImageView) activity.findViewById(R.id.linkdetail_ProtoIcon)).getDrawable());
	}

	@Test
	public void httpLookupShowsRegionCountryCityAndMap() throws Exception {
		LinkMapViewFragmentActivity activity = open("1.1.1.1", 1);
		assertEquals("Location: New South Wales ,Australia", text(activity, R.id.linkdetail_location));
		assertEquals("City:Sydney", text(activity, R.id.linkdetail_org));
		assertEquals("Camera: lat/lng: (-33.8688,151.2093) zoom 14.0\nMarker: lat/lng: (-33.8688,151.2093)", map(activity));
		assertNotNull(((ImageView) activity.findViewById(R.id.linkdetail_ProtoIcon)).getDrawable());
	}

	@Test
	public void addressesMissingFromTheServiceSayNotInDatabase() throws Exception {
		// Method 1 writes no space after "Location:", while method 0 writes one.
		assertEquals("Location:Not in the database", text(open("192.0.2.1", 1), R.id.linkdetail_location));
		// a private address, whose answer has no location fields at all
		assertEquals("Location: Not in the database", text(open("10.1.2.3", 0), R.id.linkdetail_location));
	}

	@Test
	public void anAnswerThatIsNoJsonShowsTheErrorText() throws Exception {
		// Both methods are tried with an address that is not a valid IPv4 address.
		for (int method = 0; method < 2; method++) {
			LinkMapViewFragmentActivity activity = open("256.1.1.1", method);
			// The location is left empty, and the error text goes in the organisation field.
			assertEquals("", text(activity, R.id.linkdetail_location));
			assertEquals("The location service can not be reached.", text(activity, R.id.linkdetail_org));
		}
	}

	@Test
	public void externalAddressOfTheOverviewOpensTheSameScreen() throws Exception {
		MainActivity main = Host.launch(MainActivity.class, null).get();
		ListView rows = (ListView) main.findViewById(R.id.ipinfolist);
		// Waits until the overview list has its click listener and its first row shows the
		// external address.
		Host.until(() -> rows.getOnItemClickListener() != null && Host.rows(rows).startsWith("External IP\n127.0.0.1\n"), 8000);
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		// The static query method is 0 here, so the opened screen takes the method 0 path.
		assertEquals(0, UtilWholeConnectionCollection.ipQueryMethod);
		LinkMapViewFragmentActivity activity = open(intent);
		assertEquals("Package: Root", activity.getTitle().toString());
		assertEquals("IP: 127.0.0.1", text(activity, R.id.linkdetail_remoteip));
		assertEquals("Location: Not in the database", text(activity, R.id.linkdetail_location));
	}
}
