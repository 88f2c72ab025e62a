package com.rallerix.spotwifi.mobipcs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;

import spotwifi.server.StandInServer;

/** The development screen, from the launch through the settings menu (item 6). */
@RunWith(RobolectricTestRunner.class)
public class DevelopmentJobsTest {
	static final Integer DEVELOPMENT = 6;
	static final int[] TOGGLES = { R.id.checkBoxSettingsFastScan, R.id.checkBoxSettingsOfflineMode, R.id.checkBoxSettingsPowerSavingMode,
		R.id.checkBoxSettingsShowNotifications, R.id.checkBoxSettingsShowHelpOnMap, R.id.checkBoxSettingsSilentUpdates, R.id.checkBoxSettingsDebugLog,
		R.id.checkBoxSettingsBackgroundScan, R.id.checkBoxSettingsHotspotAlerts, R.id.checkBoxSettingsAutoConnect, R.id.checkBoxSettingsMapLayer,
		R.id.checkBoxSettingsMobileNetwork };

	StandInServer server = null;

	@Before
	public void setUp() throws Exception {
		server = TestApp.start();
	}

	static SpotWiFi open() throws Exception {
		return PreferencesJobsTest.openSettings(DEVELOPMENT);
	}

	static void button(SpotWiFi activity, String text) throws Exception {
		PreferencesJobsTest.find(activity.findViewById(R.id.content_layout_id), text).performClick();
		TestApp.idle(300);
	}

	/** Picks an entry of the AlertDialog list that the button brought up. */
	static void pickAlert(Integer item) throws Exception {
		ListView list = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
		list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
		TestApp.idle(300);
	}

	/** Back to the settings menu and into the development screen again, which reads the stored values. */
	static void reopen(SpotWiFi activity) throws Exception {
		TestApp.click(activity, R.id.setup_tab);
		ListView menu = (ListView) activity.findViewById(R.id.settings_list);
		menu.performItemClick(null, DEVELOPMENT, DEVELOPMENT);
		TestApp.idle(100);
	}

	static String text(SpotWiFi activity, int id) {
		return PreferencesJobsTest.text(activity, id);
	}

	@Test
	public void diagnosticsShowTheWifiScanAndTheServer() throws Exception {
		ArrayList<ScanResult> results = new ArrayList<ScanResult>();
		results.add(ShadowScanResult.newInstance("CafeNet", "00:11:22:33:44:55", "[ESS]", -50, 2412));
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setScanResults(results);
		SpotWiFi activity = open();

		assertEquals(View.VISIBLE, activity.findViewById(R.id.content_layout_id).getVisibility());
		assertTrue(text(activity, R.id.textSettingsWiFiInfo).startsWith("Wifi: Enabled"));
		assertTrue(text(activity, R.id.textSettingsWiFiInfo).endsWith("00:11:22:33:44:55 -50dBm CafeNet Ch1"));
		assertTrue(text(activity, R.id.textSettingsNetworkInfo).startsWith("Network: "));
		assertTrue(text(activity, R.id.textSettingsUsage).startsWith("Lifetime: "));
		assertEquals(server.getUrl(), text(activity, R.id.textSettingsServer));
	}

	@Test
	public void developerTogglesAreStoredAndShownAgain() throws Exception {
		SpotWiFi activity = open();
		for (int i = 0; i < TOGGLES.length; i++) {
			CheckBox box = (CheckBox) activity.findViewById(TOGGLES[i]);
			Boolean before = box.isChecked();
			box.performClick();
			reopen(activity);
			assertEquals(activity.getResources().getResourceEntryName(TOGGLES[i]), !before, box.isChecked());
			box.performClick();
			reopen(activity);
			assertEquals(activity.getResources().getResourceEntryName(TOGGLES[i]), before, box.isChecked());
		}
	}

	@Test
	public void connectAutomaticallyAndCellularEachKeepTheirOwnState() throws Exception {
		SpotWiFi activity = open();
		CheckBox auto = (CheckBox) activity.findViewById(R.id.checkBoxSettingsAutoConnect);
		CheckBox cellular = (CheckBox) activity.findViewById(R.id.checkBoxSettingsMobileNetwork);
		auto.performClick();
		reopen(activity);
		assertTrue(auto.isChecked());
		assertFalse(cellular.isChecked());
		cellular.performClick();
		reopen(activity);
		assertTrue(auto.isChecked());
		assertTrue(cellular.isChecked());
		assertEquals(30000L, (long) SpotWiFi.core.getSpeedTest().getFrequency());
		cellular.performClick();
	}

	@Test
	public void serverChosenIsStoredAndShownWhileTheRunKeepsTheStandIn() throws Exception {
		SpotWiFi activity = open();
		button(activity, "Server");
		ListView list = (ListView) PreferencesJobsTest.dialog().findViewById(R.id.list_message2);
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		TestApp.idle(300);

		String development = "http://apix.spotservice.example/spotwifi.php";
		assertEquals(development, text(activity, R.id.txtLoginServerDescription));
		assertEquals(development, PreferencesJobsTest.prefs().getString("Server", ""));
		assertEquals(server.getUrl(), SpotWiFi.core.getServer().getServerUrl());
	}

	@Test
	public void logViewShowsTheLogAndFiltersIt() throws Exception {
		SpotWiFi activity = open();
		button(activity, "View log");
		// DevelopmentLogTask reads the log in the background and shows it when done.
		TestApp.waitFor(() -> activity.findViewById(R.id.webSpot) != null && activity.findViewById(R.id.webSpot).getVisibility() == View.VISIBLE, 10000);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.webSpot).getVisibility());
		assertTrue(text(activity, R.id.txtLogView).contains(">>> VIEW LOG"));

		PreferencesJobsTest.find(activity.findViewById(R.id.webSpot), "Filter").performClick();
		TestApp.idle(300);
		AccountJobsTest.type(R.id.txt_input, "view log");
		AccountJobsTest.click("OK");
		String filtered = text(activity, R.id.txtLogView);
		assertTrue(filtered.contains(">>> VIEW LOG"));
		assertTrue(AppContext.readLog().contains(">>> SHOW INPUT"));
		assertFalse(filtered.contains(">>> SHOW INPUT"));
	}

	@Test
	public void dashboardShowsTheCountsOfTheServer() throws Exception {
		SpotWiFi activity = open();
		button(activity, "Dashboard");
		// The message is HTML, so the lines show as one, separated by spaces.
		assertTrue(AccountJobsTest.message(), AccountJobsTest.message().startsWith("Accounts=" + server.accounts.size() + " Sessions=" + server.tokens.size() + " Backups="));
		assertTrue(AccountJobsTest.message().contains(" Messages=" + server.messages.size() + " "));
	}

	@Test
	public void dashboardWithoutAnAnswerSaysSo() throws Exception {
		SpotWiFi activity = open();
		try {
			System.setProperty("spotwifi.server", "http://127.0.0.1:1/");
			button(activity, "Dashboard");
		} finally {
			System.setProperty("spotwifi.server", server.getUrl());
		}
		assertEquals("Unable to get dashboard.", AccountJobsTest.message());
	}

	@Test
	public void requestRangeAndRefreshIntervalAreStored() throws Exception {
		SpotWiFi activity = open();
		button(activity, "Request range");
		pickAlert(2);
		assertEquals(160, (int) SpotWiFi.core.getHotspots().getRequestRange());
		button(activity, "Request range");
		assertEquals("100 mi (current)", ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().getAdapter().getItem(2));

		button(activity, "Suspend");
		pickAlert(0);
		assertEquals(15000L, PreferencesJobsTest.prefs().getLong("RefreshInterval", 0L));
	}

	@Test
	public void serviceRefreshesAtTheChosenInterval() throws Exception {
		SpotWiFi activity = open();
		button(activity, "Suspend");
		pickAlert(0);
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		// On Wi-Fi, which is not metered
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		ServiceController<BxService> service = Robolectric.buildService(BxService.class).create().startCommand(0, 0);
		try {
			// The first pass comes after 5 s, the next after the chosen 15 s instead of 5 minutes.
			assertTrue(TestApp.waitFor(() -> AppContext.readLog().split("Sleep Thread ").length > 2, 60000));
		} finally {
			service.destroy();
		}
	}

	@Test
	public void clearDownloadedAndClearAllDropTheHotspotsAndDownloadThemAgain() throws Exception {
		SpotWiFi activity = open();
		HotspotType db = SpotWiFi.core.getDatabase();
		db.addHotspot(HotspotType.DOWNLOADED, "Gone", "", "", true, "02:00:00:00:0f:01", "Gone", "", "", 1.0, 1.0, 0, 100, 0, 0, 0, 0, 0f, "", 0, 0f, "", Long.MAX_VALUE, 0, 0, true);
		db.addHotspot(HotspotType.NETWORK, "Home", "", "", false, "02:00:00:00:0f:02", "Home", "", "", 1.0, 1.0, 0, 100, 0, 0, 0, 0, 0f, "", 0, 0f, "", Long.MAX_VALUE, 0, 0, true);
		for (String clear : new String[] { "Clear downloaded", "Clear all" }) {
			button(activity, clear);
			AccountJobsTest.click("Yes");
			assertTrue(clear, TestApp.waitFor(() -> db.findHotspot("02:00:00:00:01:01", "", 0.0, 0.0, 0L) != null, 60000));
			assertEquals(null, db.findHotspot("02:00:00:00:0f:01", "", 0.0, 0.0, 0L));
			assertEquals(clear.equals("Clear all"), db.findHotspot("02:00:00:00:0f:02", "", 0.0, 0.0, 0L) == null);
		}
	}

	@Test
	public void speedTestShowsTheLastMeasuredSpeed() throws Exception {
		SpotWiFi activity = open();
		// As the last speed check left it: 250,000 bytes a second.
		SpotWiFi.core.getApprovalManager().setSpeed(250000L);
		button(activity, "Speed test");
		assertEquals("Speed: 2.0 Mbps", AccountJobsTest.message());
	}

	@Test
	public void clearFirstTimesBringsTheFirstRunBack() throws Exception {
		SpotWiFi activity = open();
		button(activity, "Clear first times");
		for (String key : new String[] { "FirstTime", "FirstTimeAcceptedTerms", "FirstTimeRegistered", "FirstTimeIntro" })
			assertEquals(key, "", SpotWiFi.core.prefs().getString(key, "x"));
		assertFalse(SpotWiFi.core.prefs().getBoolean("HomeHelpOverlay", true));
	}
}
