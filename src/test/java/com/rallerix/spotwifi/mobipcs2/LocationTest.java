package com.rallerix.spotwifi.mobipcs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.maps.GeoPoint;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

/** Place search and the location fix the map centres on; the geocoder is the stand-in's web one. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationTest.NoPlatformGeocoder.class)
public class LocationTest {

	/** A device without a platform geocoder: its lookups fail at once, so GeoUtils falls back to the web. */
	@Implements(Geocoder.class)
	public static class NoPlatformGeocoder {
		@Implementation
		protected List<Address> getFromLocationName(String name, int max) throws IOException {
			throw new IOException("no geocoder");
		}

		@Implementation
		protected List<Address> getFromLocationName(String name, int max, double south, double west, double north, double east) throws IOException {
			throw new IOException("no geocoder");
		}
	}

	SpotWiFi activity;

	@Before
	public void setUp() throws Exception {
		TestApp.start();
		activity = TestApp.launch("com.rallerix.spotwifi.mobipcs2.SHOW_MAP");
		TestApp.idle(500);
	}

	/** The fix GeoUtils holds is static: the next tests start without one. */
	@After
	public void tearDown() throws Exception {
		Field held = GeoUtils.class.getDeclaredField("lastLocation");
		held.setAccessible(true);
		held.set(null, null);
	}

	@Test
	public void placeSearchListsThePlaceAndEnterCentresTheMapThere() throws Exception {
		EditText bar = (EditText) activity.findViewById(R.id.search_bar);
		bar.setText("Par");
		bar.setText("Paris");
		ListView suggestions = (ListView) activity.findViewById(R.id.search_list);
		// The search runs on its own thread after a 500 ms pause in typing.
		TestApp.waitFor(() -> suggestions.getVisibility() == View.VISIBLE, 60000);
		assertEquals(View.VISIBLE, suggestions.getVisibility());
		assertEquals("Paris, France", suggestions.getAdapter().getItem(0));

		bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		TestApp.idle(500);
		double[] paris = (double[]) TestApp.geocoder.places.get("Paris, France");
		GeoPoint centre = activity.getMapView().getMapCenter();
		assertEquals(paris[0] * 1E6, centre.getLatitudeE6(), 1);
		assertEquals(paris[1] * 1E6, centre.getLongitudeE6(), 1);
		assertEquals(14, activity.getMapView().getZoomLevel());
	}

	@Test
	public void placeNobodyKnowsGivesNoResultsAndLeavesTheMap() throws Exception {
		GeoPoint before = activity.getMapView().getMapCenter();
		EditText bar = (EditText) activity.findViewById(R.id.search_bar);
		bar.setText("Atlantis");
		bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		TestApp.idle(500);

		assertEquals(activity.getString(R.string.search_noresults), ShadowToast.getTextOfLatestToast());
		assertEquals(before, activity.getMapView().getMapCenter());
	}

	@Test
	public void fixOlderThanFiveMinutesIsNotTakenForMyLocation() throws Exception {
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(51.5074);
		fix.setLongitude(-0.1278);
		fix.setAccuracy(30f);
		fix.setTime(AppContext.currentTime() - 6 * 60 * 1000L);
		shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		// GeoUtils asks the providers at most once a second of the wall clock.
		Thread.sleep(1100);
		TestApp.click(activity, R.id.map_my_location_button);
		TestApp.idle(500);
		assertNotEquals(51507400, activity.getMapView().getMapCenter().getLatitudeE6());
		assertFalse(SpotWiFi.core.getLocation().hasLocation());

		fix.setTime(AppContext.currentTime() - 4 * 60 * 1000L);
		shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		Thread.sleep(1100);
		TestApp.click(activity, R.id.map_my_location_button);
		TestApp.idle(500);
		assertEquals(51507400, activity.getMapView().getMapCenter().getLatitudeE6(), 1);
	}

	@Test
	public void withoutAFixTheServerPlacesTheScannedBssid() throws Exception {
		ArrayList results = new ArrayList();
		// The second of City Library's two BSSIDs (hotspots.json).
		results.add(ShadowScanResult.newInstance("City Library", "02:00:00:00:01:03", "[ESS]", -50, 2412));
		shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
		TestApp.click(activity, R.id.map_my_location_button);
		TestApp.waitFor(() -> activity.getMapView().getMapCenter().getLatitudeE6() == 47606700, 60000);
		assertEquals(47606700, activity.getMapView().getMapCenter().getLatitudeE6(), 1);
	}
}
