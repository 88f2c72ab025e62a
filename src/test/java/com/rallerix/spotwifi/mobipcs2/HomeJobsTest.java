package com.rallerix.spotwifi.mobipcs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import java.net.InetAddress;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

/** Moving between the sections, help overlays and tips, settings menu, Home's status and scan. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
	private Context context;

	@Before
	public void setUp() throws Exception {
		TestApp.start();
		ConnectJobsTest.freshContext();
		context = RuntimeEnvironment.getApplication();
		StartupJobsTest.setupDone();
	}

	private static SpotWiFi launch() throws Exception {
		SpotWiFi activity = TestApp.launch(null);
		TestApp.idle(3000);
		return activity;
	}

	private static void back(SpotWiFi activity) throws Exception {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		TestApp.idle(1500);
	}

	private static String current(SpotWiFi activity) {
		return activity.getResources().getResourceEntryName(activity.currentView.getId());
	}

	/** Home's texts come from its status thread, which runs in real time: waits for the text, then asserts it. */
	private static void assertShows(SpotWiFi activity, int id, String text) throws Exception {
		View root = activity.getWindow().getDecorView();
		TestApp.waitFor(() -> text.equals(TestApp.text(root, id)), 60000);
		assertEquals(text, TestApp.text(root, id));
	}

	/** The scan request goes through two tasks on worker threads: waits for the radio's reply, as Android broadcasts it. */
	private static void assertScanned() throws Exception {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		TestApp.waitFor(() -> !app.getBroadcastIntents().isEmpty(), 60000);
		assertEquals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION, app.getBroadcastIntents().get(0).getAction());
		app.clearBroadcastIntents();
	}

	private static void tapRow(ListView list, int position) throws Exception {
		shadowOf(list).performItemClick(position);
		TestApp.idle(1500);
	}

	@Test
	public void sidebarAndTabsSwitchSectionsAndBackClosesTheTopmostFirst() throws Exception {
		SpotWiFi activity = launch();
		assertTrue(activity.findViewById(R.id.SidebarPanel).isShown());
		assertTrue(activity.findViewById(R.id.home_connection_state).isShown());
		activity.findViewById(R.id.SidebarButtonMap).performClick();
		TestApp.idle(1500);
		assertEquals("map_view", current(activity));
		assertEquals(false, activity.findViewById(R.id.SidebarPanel).isShown());

		ArrayList<View> menu = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(menu, "Menu", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		menu.get(0).performClick();
		TestApp.idle(1500);
		assertTrue(activity.findViewById(R.id.SidebarPanel).isShown());
		back(activity);
		assertEquals(false, activity.findViewById(R.id.SidebarPanel).isShown());

		activity.findViewById(R.id.firstButton).performClick();
		TestApp.idle(1500);
		assertEquals("home_view", current(activity));
		back(activity);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void helpOverlayShowsOnceAndItsOkIsRemembered() throws Exception {
		context.getSharedPreferences("com.rallerix.spotwifi.mobipcs2", 0).edit().putBoolean("HomeHelpOverlay", false).putBoolean("MapHelpOverlay", false).commit();
		SpotWiFi activity = launch();
		assertTrue(activity.findViewById(R.id.helpOverlayHome).isShown());
		StartupJobsTest.tap(activity, "OK");
		assertEquals(View.GONE, activity.findViewById(R.id.helpOverlayHome).getVisibility());
		assertEquals(true, SpotWiFi.core.prefs().getBoolean("HomeHelpOverlay", false));
		// A long press on the tab re-arms it.
		activity.findViewById(R.id.home_tab).performLongClick();
		TestApp.idle(1500);
		assertTrue(activity.findViewById(R.id.helpOverlayHome).isShown());

		activity.findViewById(R.id.secondButton).performClick();
		TestApp.idle(1500);
		assertTrue(activity.findViewById(R.id.helpOverlayMap).isShown());
		assertEquals(false, SpotWiFi.core.prefs().getBoolean("MapHelpOverlay", true));
	}

	@Test
	public void scanNowShowsItsTipAndAsksTheRadioToScanAndDontShowAgainSkipsTheTip() throws Exception {
		ArrayList<ScanResult> nearby = new ArrayList<ScanResult>();
		nearby.add(ShadowScanResult.newInstance("CafeNet", "00:11:22:33:44:55", "[ESS]", -50, 2412));
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setScanResults(nearby);
		SpotWiFi activity = launch();
		activity.findViewById(R.id.firstButton).performClick();
		TestApp.idle(1500);
		StartupJobsTest.tap(activity, "Scan");
		assertEquals(activity.getString(R.string.scan_title), StartupJobsTest.dialogText(R.id.MessageText));
		((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.MessageDontShowCheckbox)).setChecked(true);
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		StartupJobsTest.tap(activity, "OK");
		assertScanned();
		assertEquals("positive", SpotWiFi.core.prefs().getString("DontShowHomeManualScan", ""));

		StartupJobsTest.tap(activity, "Scan");
		assertEquals(false, activity.isMessageShowing());
		assertScanned();
	}

	@Test
	public void settingsMenuOpensTheNetworksViewAndBackReturnsToTheMenu() throws Exception {
		SpotWiFi activity = launch();
		activity.findViewById(R.id.setup_tab).performClick();
		TestApp.idle(1500);
		assertEquals("NetworkPanel", current(activity));
		ListView rows = (ListView) activity.findViewById(R.id.settings_list);
		assertEquals(activity.getString(R.string.menu_networks), rows.getAdapter().getItem(0));
		assertEquals(activity.getString(R.string.menu_preferences), rows.getAdapter().getItem(2));

		tapRow(rows, 0);
		assertEquals("networks_view", current(activity));
		back(activity);
		assertEquals("NetworkPanel", current(activity));
		tapRow(rows, 2);
		assertEquals("preferencesContainer", current(activity));
	}

	@Test
	public void homeShowsTheStateTheWifiEngineReportsWithItsActions() throws Exception {
		ReceiverJobsTest.serviceRunning();
		SpotWiFi activity = launch();
		activity.findViewById(R.id.firstButton).performClick();
		new BxReceiver().onReceive(context, new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		assertShows(activity, R.id.home_connection_state, activity.getString(R.string.status_not_connected).toUpperCase());
		assertTrue(activity.findViewById(R.id.home_connect_button).isShown());

		joinWifi("CafeNet", null);
		new BxReceiver().onReceive(context, new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		// The engine records the visit of the new connection on a worker thread, and Home picks the
		// actions once, at the state change: the looper stays still until the visit is recorded.
		for (int i = 0; i < 1200 && SpotWiFi.core.getDatabase().getGroup("CafeNet", "00:11:22:33:44:55") == null; i++)
			Thread.sleep(50);
		assertShows(activity, R.id.home_connection_state, activity.getString(R.string.status_connected).toUpperCase());
		assertShows(activity, R.id.home_connection_name, "CafeNet");
		// A visited network that is not stored yet is offered to be added.
		assertTrue(activity.findViewById(R.id.home_add_button).isShown());
		assertEquals(View.GONE, activity.findViewById(R.id.home_connect_button).getVisibility());
	}

	// The harmless mistake of the group
	@Test
	public void scanningBeforeSigningInToThePortalSaysToSignInFirst() throws Exception {
		TestApp.portal.portal = true;
		TestApp.portal.signedIn.clear();
		ReceiverJobsTest.serviceRunning();
		joinWifi("CafeNet", "192.168.1.20");
		SpotWiFi activity = launch();
		activity.findViewById(R.id.firstButton).performClick();
		new BxReceiver().onReceive(context, new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		assertShows(activity, R.id.home_connection_state, activity.getString(R.string.status_sign_in_required).toUpperCase());

		StartupJobsTest.button(activity, "Scan").performClick();
		TestApp.idle(500);
		assertTrue(activity.isMessageShowing(activity.getString(R.string.message_signin)));
	}

	/** The radio as Android reports it once joined to a network (with an address once DHCP has given one). */
	private void joinWifi(String ssid, String address) throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(connectivity).setActiveNetworkInfo(wifi);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setBSSID("00:11:22:33:44:55");
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		if (address != null)
			shadowOf(info).setInetAddress(InetAddress.getByName(address));
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}
}
