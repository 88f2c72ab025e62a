package com.rallerix.spotwifi.mobipcs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;

/** The map, its hotspots, balloon, search, list and directions, and the SHOW_MAP launch. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationTest.NoPlatformGeocoder.class)
public class MapJobsTest {

	static final String SHOW_MAP = "com.rallerix.spotwifi.mobipcs2.SHOW_MAP";
	// The device stands in the city centre; the stand-in holds three hotspots within 16 km of it
	// (Harbour Cafe and City Library 750 m apart, Station Hall 1.6 km from the cafe).
	static final double LAT = 47.6062, LNG = -122.3321;

	@Before
	public void setUp() throws Exception {
		TestApp.start();
		ConnectJobsTest.freshContext();
		// GeoUtils keeps the last fix in a static, which outlives a test in Robolectric's sandbox.
		Field lastFix = GeoUtils.class.getDeclaredField("lastLocation");
		lastFix.setAccessible(true);
		lastFix.set(null, null);
	}

	/** The GPS fix Android would report. */
	static void fix(double latitude, double longitude) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(20f);
		location.setTime(System.currentTimeMillis());
		shadowOf(manager).simulateLocation(location);
	}

	static SpotWiFi launchMap() throws Exception {
		fix(LAT, LNG);
		SpotWiFi activity = TestApp.launch(SHOW_MAP);
		TestApp.idle(1000);
		return activity;
	}

	/** The view on screen that shows the text. */
	static View find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE)
			return null;
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	static void click(View root, String text) {
		View view = find(root, text);
		assertTrue(text + " on screen", view != null && view.isShown());
		view.performClick();
	}

	static void clickId(SpotWiFi activity, int id) {
		assertTrue(activity.findViewById(id).isShown());
		activity.findViewById(id).performClick();
	}

	static View screen(SpotWiFi activity) {
		return activity.getWindow().getDecorView();
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	static String message() {
		return ((TextView) dialog().findViewById(R.id.MessageText)).getText().toString();
	}

	/** Runs the looper until the top dialog shows, giving the server stand-in real time to answer. */
	static void waitForDialog() throws Exception {
		TestApp.waitFor(() -> dialog() != null && dialog().isShowing(), 60000);
		assertTrue(dialog().isShowing());
	}

	/** Map menu, All: the hotspot list with its Download button; the download confirmed; the count message read and closed. */
	static String download(SpotWiFi activity) throws Exception {
		clickId(activity, R.id.menu_amap);
		click(screen(activity), "All");
		TestApp.idle(300);
		click(screen(activity), "Download");
		dialog().findViewById(R.id.MessagePositiveButton).performClick();
		waitForDialog();
		String count = message();
		dialog().findViewById(R.id.MessagePositiveButton).performClick();
		TestApp.idle(300);
		return count;
	}

	/** Back from the list to the map with its pins: map menu, Map. */
	static MapView backToMap(SpotWiFi activity) throws Exception {
		clickId(activity, R.id.menu_amap);
		click(screen(activity), "Map");
		TestApp.idle(300);
		return activity.getMapView();
	}

	/** A finger tap just above a point, where a pin standing on it is drawn. */
	static void tap(MapView map, double latitude, double longitude, int above) throws Exception {
		Point pt = map.getProjection().toPixels(new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6)), null);
		long time = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, pt.x, pt.y - above, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, pt.x, pt.y - above, 0));
		TestApp.idle(300);
	}

	static String[] rows(SpotWiFi activity) throws Exception {
		ListView list = (ListView) activity.findViewById(R.id.wifimappinpopup_list);
		String[] names = new String[list.getAdapter().getCount()];
		for (int i = 0; i < names.length; i++)
			names[i] = new JSONObject((String) list.getAdapter().getItem(i)).getString("nam");
		return names;
	}

	@Test
	public void showMapLaunchOpensTheMapOnTheDeviceAndBackLeaves() throws Exception {
		SpotWiFi activity = launchMap();
		assertTrue(activity.getMapView().isShown());
		// The controls and the list are drawn above the map.
		ViewGroup page = (ViewGroup) activity.findViewById(R.id.map_page);
		assertTrue(page.indexOfChild(activity.findViewById(R.id.WebLayout1)) > page.indexOfChild(activity.findViewById(R.id.content_container)));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.main_tab).getVisibility());
		assertEquals(new GeoPoint(47606200, -122332100), activity.getMapView().getMapCenter());
		assertEquals(14, activity.getMapView().getZoomLevel());

		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void downloadForTheVisibleAreaTellsTheCountAndListsTheHotspots() throws Exception {
		SpotWiFi activity = launchMap();
		assertEquals("3 hotspots found.", download(activity));
		assertEquals(3, SpotWiFi.core.getDatabase().getHotspots().size());
		// Rows come nearest first, which depends on whether the map's ping reaches the internet.
		String[] rows = rows(activity);
		Arrays.sort(rows);
		assertEquals("City Library,Harbour Cafe,Station Hall", String.join(",", rows));
	}

	@Test
	public void tapOnAPinOpensItsBalloon() throws Exception {
		SpotWiFi activity = launchMap();
		download(activity);
		MapView map = backToMap(activity);
		tap(map, 47.5984, -122.3301, 10);

		assertEquals("Station Hall", TestApp.text(map, R.id.balloon_item_title));
		assertEquals("303 Station Square", TestApp.text(map, R.id.balloon_item_snippet));
		for (String button : new String[] { "Edit", "Block", "Delete" })
			assertTrue(find(map, button).isShown());
		click(map, "X");
		assertNull(activity.navigator.getFocus());
	}

	@Test
	public void tapOnAClusterZoomsInInsteadOfOpeningABalloon() throws Exception {
		SpotWiFi activity = launchMap();
		download(activity);
		MapView map = backToMap(activity);
		// Harbour Cafe and City Library make one cluster, drawn at their mean.
		tap(map, (47.6097 + 47.6067) / 2, (-122.3422 - 122.3325) / 2, 0);

		assertEquals(15, map.getZoomLevel());
		assertNull(activity.navigator.getFocus());
		// The pins are drawn anew for the closer view: the cluster splits.
		TestApp.idle(1000);
		for (int i = 0; i < activity.navigator.size(); i++)
			assertEquals(1, (int) activity.navigator.getClusterCount(activity.navigator.getItem(i)));
	}

	@Test
	public void doubleTapZoomsInAtTheTappedPointAndRedrawsThePins() throws Exception {
		SpotWiFi activity = launchMap();
		download(activity);
		MapView map = backToMap(activity);
		// Right of the centre, clear of the pins; the second down comes 50 ms after the first up.
		int x = map.getWidth() / 2 + 80, y = map.getHeight() / 2;
		GeoPoint tapped = map.getProjection().fromPixels(x, y);
		long time = SystemClock.uptimeMillis();
		for (long down : new long[] { time, time + 100 }) {
			map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
			map.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
		}
		TestApp.idle(1000);

		assertEquals(15, map.getZoomLevel());
		assertEquals(new Point(x, y), map.getProjection().toPixels(tapped, null));
		// The pins are drawn anew for the closer view: the cafe and library cluster splits.
		for (int i = 0; i < activity.navigator.size(); i++)
			assertEquals(1, (int) activity.navigator.getClusterCount(activity.navigator.getItem(i)));
	}

	@Test
	public void moreMenuTurnsSatelliteOnAndMapMenuTurnsRequestAreasOff() throws Exception {
		SpotWiFi activity = launchMap();
		clickId(activity, R.id.menu_amap);
		click(screen(activity), "All");
		click(screen(activity), "More");
		shadowOf((ListView) dialog().findViewById(R.id.list_message2)).performItemClick(0);
		assertTrue(activity.getMapView().isSatellite());

		clickId(activity, R.id.menu_amap);
		click(screen(activity), "Areas");
		assertFalse(activity.navigator.isShowingAreas());
	}

	@Test
	public void placeSuggestionPickedMovesTheMapThere() throws Exception {
		SpotWiFi activity = launchMap();
		EditText search = (EditText) activity.findViewById(R.id.search_bar);
		for (char c : "Tokyo".toCharArray())
			search.append(String.valueOf(c));
		ListView suggestions = (ListView) activity.findViewById(R.id.search_list);
		TestApp.waitFor(() -> suggestions.isShown(), 60000);
		assertEquals("Tokyo, Japan", suggestions.getAdapter().getItem(0));

		shadowOf(suggestions).performItemClick(0);
		assertFalse(suggestions.isShown());
		assertEquals(new GeoPoint(35676200, 139650300), activity.getMapView().getMapCenter());
	}

	@Test
	public void listFiltersByTextAndMineListsNoDownloadedHotspot() throws Exception {
		SpotWiFi activity = launchMap();
		download(activity);
		EditText search = (EditText) activity.findViewById(R.id.search_bar);
		search.setText("LIBRARY");
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("City Library", String.join(",", rows(activity)));
		search.setText("AVENUE");
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("City Library", String.join(",", rows(activity)));

		backToMap(activity);
		clickId(activity, R.id.menu_amap);
		click(screen(activity), "Mine");
		assertEquals(0, rows(activity).length);
		assertTrue(activity.findViewById(R.id.wifimappinpopup_list_title).isShown());
	}

	@Test
	public void listRowTouchedWhileTheMapHasNoInternetOpensItsEditor() throws Exception {
		SpotWiFi activity = launchMap();
		download(activity);
		// The map's probes get no answer here, so it tells that it has no internet.
		assertTrue(TestApp.waitFor(() -> activity.findViewById(R.id.map_overlay).isShown(), 60000));
		// A finger on the first row, through the window, which hands it to what is drawn there.
		int[] at = new int[2];
		((ListView) activity.findViewById(R.id.wifimappinpopup_list)).getChildAt(0).getLocationInWindow(at);
		long time = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, at[0] + 10, at[1] + 10, 0));
		TestApp.idle(300);
		assertEquals(rows(activity)[0], TestApp.text(dialog().getWindow().getDecorView(), R.id.lblEditHotspotTitle));
	}

	/** WCAG relative luminance of an sRGB colour. */
	static double luminance(int color) {
		double l = 0;
		double[] weights = { 0.2126, 0.7152, 0.0722 };
		for (int i = 0; i < 3; i++) {
			double c = ((color >> (16 - 8 * i)) & 0xFF) / 255.0;
			l += weights[i] * (c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4));
		}
		return l;
	}

	@Test
	public void listRowTitlesReadOnTheRowBackground() throws Exception {
		SpotWiFi activity = launchMap();
		download(activity);
		View row = ((ListView) activity.findViewById(R.id.wifimappinpopup_list)).getChildAt(0);
		int title = ((TextView) row.findViewById(R.id.hotspot_item_text2)).getCurrentTextColor();
		int background = ((ColorDrawable) row.findViewById(R.id.hotspot_item_bg).getBackground()).getColor();
		double a = luminance(title) + 0.05, b = luminance(background) + 0.05;
		assertTrue("title contrast " + Math.max(a, b) / Math.min(a, b), Math.max(a, b) / Math.min(a, b) >= 4.5);
	}

	@Test
	public void myLocationButtonCentresTheMapOnTheNewFix() throws Exception {
		SpotWiFi activity = launchMap();
		fix(47.4502, -122.3088);
		clickId(activity, R.id.map_my_location_button);
		TestApp.idle(500);
		assertEquals(new GeoPoint(47450200, -122308800), activity.getMapView().getMapCenter());
	}

	@Test
	public void homeMapButtonCentresTheMapOnTheConnectedHotspot() throws Exception {
		// The network is added where the device stands; the device moves on before the button is tapped.
		fix(LAT, LNG);
		SpotWiFi activity = ConnectJobsTest.connectedHome(false);
		fix(47.4502, -122.3088);
		ConnectJobsTest.tap(activity, R.id.home_map_button);
		TestApp.idle(500);
		assertTrue(activity.getMapView().isShown());
		assertEquals(new GeoPoint(47606200, -122332100), activity.getMapView().getMapCenter());
	}

	@Test
	public void withoutAFixMyLocationIsWhereTheServerPlacesTheNetworksInRange() throws Exception {
		SpotWiFi activity = TestApp.launch(SHOW_MAP);
		TestApp.idle(500);
		ArrayList results = new ArrayList();
		results.add(ShadowScanResult.newInstance("Airport Free", "02:00:00:00:02:01", "[ESS]", -60, 2412));
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
		clickId(activity, R.id.map_my_location_button);
		TestApp.idle(500);
		assertEquals(new GeoPoint(47450200, -122308800), activity.getMapView().getMapCenter());
	}

	@Test
	public void directionsFromABlockedHotspotStartAtTheDevice() throws Exception {
		SpotWiFi activity = launchMap();
		download(activity);
		MapView map = backToMap(activity);
		tap(map, 47.5984, -122.3301, 10);
		click(map, "Block");
		click(dialog().getWindow().getDecorView(), "OK");
		TestApp.idle(300);

		// The block reopens the balloon, which now offers directions.
		View directions = activity.navigator.balloon.findViewById(R.id.navigate_button);
		assertTrue(directions.isShown());
		directions.performClick();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://maps.google.com/maps?f=d&dirflg=&saddr=47.6062,-122.3321&daddr=303+Station+Square", view.getDataString());
	}

	@Test
	public void deleteFromTheBalloonTakesThePinOffTheMap() throws Exception {
		SpotWiFi activity = launchMap();
		download(activity);
		MapView map = backToMap(activity);
		tap(map, 47.5984, -122.3301, 10);
		click(map, "Delete");

		assertEquals(2, SpotWiFi.core.getDatabase().getHotspots().size());
		assertNull(activity.navigator.getFocus());
		for (int i = 0; i < activity.navigator.size(); i++)
			assertFalse(activity.navigator.getItem(i).getTitle().equals("3"));
	}
}
