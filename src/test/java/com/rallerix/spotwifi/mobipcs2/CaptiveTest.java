package com.rallerix.spotwifi.mobipcs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Captive portals: the device joins "Lobby" behind the stand-in's portal; the
 * check starts from the broadcast Android sends on the connection, and the sign-in uses the form
 * fields stored for the network.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptiveTest {
	Context context;
	AppContext app;

	@Before
	public void setUp() throws Exception {
		TestApp.start();
		TestApp.portal.portal = true;
		TestApp.portal.signedIn.clear();
		TestApp.portal.logins = 0;
		context = RuntimeEnvironment.getApplication();
		app = AppContext.getInstance(context);
		// Each probe reads the location, whose object must be made on the main thread.
		app.location();
	}

	@After
	public void tearDown() throws Exception {
		// With the screen on, a portal left in place is probed again every 10 s.
		CaptiveCheckThread thread = app.getCaptivePortalManager().checkThread;
		if (thread != null) {
			thread.interrupt();
			thread.join(5000);
		}
		TestApp.portal.signedIn.clear();
		TestApp.portal.portal = true;
	}

	@Test
	public void portalIsSignedInWithTheStoredFieldsSoThatTheProbePasses() throws Exception {
		storeFields("welcome");
		connect();
		TestApp.waitFor(() -> TestApp.portal.logins > 0 && !app.getCaptivePortalManager().hasCaptiveBssid(), 60000);

		assertEquals(1, TestApp.portal.logins);
		assertEquals(ConnectionState.CONNECTED, app.getApprovalManager().getConnectionState());
		assertTrue(TestApp.portal.isSignedIn("127.0.0.1"));
		assertFalse(app.getCaptivePortalManager().hasCaptiveBssid());
		assertEquals(BxStatusCodes.SUCCESS, (int) app.getCaptivePortalManager().getProbeInfo().result);
	}

	@Test
	public void wrongFieldsLeaveThePortalAndSignInRequired() throws Exception {
		storeFields("guess");
		connect();
		TestApp.waitFor(() -> TestApp.portal.logins > 0 && !app.getCaptivePortalManager().isPending() && app.getApprovalManager().getConnectionState() == ConnectionState.SIGN_IN_REQUIRED, 60000);

		assertEquals(1, TestApp.portal.logins);
		assertEquals(ConnectionState.SIGN_IN_REQUIRED, app.getApprovalManager().getConnectionState());
		assertFalse(TestApp.portal.isSignedIn("127.0.0.1"));
		assertEquals("02:00:00:00:09:01", app.getCaptivePortalManager().getCaptiveBssid());
		assertTrue(app.getCaptivePortalManager().getSignInUrl().endsWith("/portal/signin"));
	}

	@Test
	public void probeWithoutAnyAnswerIsNoInternet() throws Exception {
		java.net.ServerSocket closed = new java.net.ServerSocket(0);
		closed.close();
		String probe = System.getProperty("spotwifi.probe");
		System.setProperty("spotwifi.probe", "http://localhost:" + closed.getLocalPort() + "/probe");
		try {
			app.getCaptivePortalManager().loginTimeout = 1000L;
			connect();
			assertTrue(TestApp.waitFor(() -> app.getApprovalManager().getConnectionState() == ConnectionState.NO_INTERNET, 60000));
		} finally {
			System.setProperty("spotwifi.probe", probe);
		}
	}

	@Test
	public void openNetworkIsNotTakenForAPortal() throws Exception {
		TestApp.portal.portal = false;
		connect();
		TestApp.waitFor(() -> app.getCaptivePortalManager().isCheckComplete(), 60000);

		assertTrue(app.getCaptivePortalManager().captiveDetected);
		assertFalse(app.getCaptivePortalManager().hasCaptiveBssid());
		assertEquals(ConnectionState.CONNECTED, app.getApprovalManager().getConnectionState());
		assertEquals(0, TestApp.portal.logins);
	}

	@Test
	public void anotherNetworksStoredValuesAreNotSentToThisPortal() throws Exception {
		app.getDatabase().addHotspot(HotspotType.PUBLIC, "Lobby", "", "", true, "02:00:00:00:09:01", "Lobby", "", "username=guest&password=welcome&terms=accept", 0.0, 0.0, 0, 0, 0, 0, 0, 0, 0f, "", 0, 0f, "", 0, 0, 0, false);
		app.getApprovalManager().associateManually("02:00:00:00:09:01", "Lobby", "");
		connect("Airport Free");
		TestApp.waitFor(() -> app.getApprovalManager().getConnectionState() == ConnectionState.SIGN_IN_REQUIRED, 60000);

		assertEquals(0, TestApp.portal.logins);
	}

	/** The fields the sign-in dialog stores for the network, in the order of the portal's form. */
	private void storeFields(String password) {
		app.getDatabase().saveCaptiveInput("Lobby", 1, "T", "username", "guest", true);
		app.getDatabase().saveCaptiveInput("Lobby", 2, "P", "password", password, true);
		app.getDatabase().saveCaptiveInput("Lobby", 3, "C", "terms=accept", "accept", true);
	}

	/** Robolectric's radio joins the network with an address; Android then broadcasts the change. */
	private void connect() throws Exception {
		connect("Lobby");
	}

	private void connect(String ssid) throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setBSSID("02:00:00:00:09:01");
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.20"));
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
		shadowOf(connectivity).setActiveNetworkInfo(network);

		new BxReceiver().onReceive(context, new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
	}
}
