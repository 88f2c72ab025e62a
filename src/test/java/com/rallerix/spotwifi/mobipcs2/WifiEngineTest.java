package com.rallerix.spotwifi.mobipcs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The Wi-Fi engine: the radio is Robolectric's Wi-Fi shadow, holding a stored
 * open hotspot, a stored one the user blocked and an unknown one; cycles start from the
 * broadcast Android sends when the supplicant disconnects.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiEngineTest {
	Context context;
	AppContext app;
	WifiManager wifi;

	@Before
	public void setUp() throws Exception {
		TestApp.start();
		context = RuntimeEnvironment.getApplication();
		app = AppContext.getInstance(context);
		wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		ArrayList<ScanResult> results = new ArrayList<ScanResult>();
		results.add(result("Stored", "00:00:00:00:00:01", -60));
		results.add(result("Blocked", "00:00:00:00:00:02", -40));
		results.add(result("Unknown", "00:00:00:00:00:03", -30));
		shadowOf(wifi).setScanResults(results);
		store("Cafe", "Stored", "00:00:00:00:00:01");
		store("Shop", "Blocked", "00:00:00:00:00:02");
		app.getDatabase().addBlacklist("00:00:00:00:00:02", "Blocked", 0.0, 0.0, Long.MAX_VALUE, true, 0);
	}

	@Test
	public void cycleAssociatesTheStoredHotspotAndNotTheBlockedOne() throws Exception {
		disconnected();
		assertEquals("[\"Stored\"]", savedOnceAssociated());
		// The pass's thread records the approval just after it saves the network.
		TestApp.waitFor(() -> app.getApprovalManager().getApprovedSsid().length() > 0, 60000);
		assertEquals("Stored", app.getApprovalManager().getApprovedSsid());
	}

	@Test
	public void suspensionForATimeHoldsTheCycleUntilItEnds() throws Exception {
		app.getApprovalManager().suspend(300000L, 0);
		disconnected();
		ShadowLooper.idleMainLooper(290, TimeUnit.SECONDS);
		assertEquals("[]", saved());
		assertEquals(ConnectionState.SUSPENDED, app.getApprovalManager().getConnectionState());

		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertEquals("[\"Stored\"]", savedOnceAssociated());
	}

	@Test
	public void resumeEndsASuspensionForATime() throws Exception {
		app.getApprovalManager().suspend(7200000L, 0);
		disconnected();
		assertEquals("[]", saved());

		app.getApprovalManager().resumeAutoWifi();
		assertEquals("[\"Stored\"]", savedOnceAssociated());
		assertTrue(!app.getApprovalManager().isAutoSuspended());
	}

	@Test
	public void unconfigureRemovesOnlyTheSavedNetworkNamed() throws Exception {
		for (String ssid : new String[] { "\"Stored\"", "\"Home\"" }) {
			WifiConfiguration config = new WifiConfiguration();
			config.SSID = ssid;
			wifi.addNetwork(config);
		}
		assertTrue(app.getWifi().unconfigure("", "Stored"));
		assertEquals("[\"Home\"]", saved());
	}

	private static ScanResult result(String ssid, String bssid, Integer level) {
		ScanResult result = new ScanResult();
		result.SSID = ssid;
		result.BSSID = bssid;
		result.level = level;
		result.capabilities = "[ESS]";
		result.frequency = 2437;
		return result;
	}

	private void store(String name, String ssid, String bssid) {
		app.getDatabase().addHotspot(HotspotType.DOWNLOADED, name, "", "", true, bssid, ssid, "", "", 0.0, 0.0, 0L, 100L, 0L, 0L, 0L, 0L, 0f, "", 0L, 0f, "", Long.MAX_VALUE, 0L, 0L, true);
	}

	/** The broadcast Android sends when the supplicant loses its network; the receiver runs a cycle. */
	private void disconnected() throws Exception {
		Intent intent = new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		intent.putExtra("newState", (Parcelable) SupplicantState.DISCONNECTED);
		new BxReceiver().onReceive(context, intent);
		TestApp.idle(3000);
	}

	/** The saved networks once a pass has saved one (the pass runs on background threads). */
	private String savedOnceAssociated() throws Exception {
		TestApp.waitFor(() -> !saved().equals("[]"), 60000);
		return saved();
	}

	/** The device's saved networks. */
	private String saved() {
		ArrayList names = new ArrayList();
		for (WifiConfiguration config : wifi.getConfiguredNetworks())
			names.add(config.SSID);
		return names.toString();
	}
}
