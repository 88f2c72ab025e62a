package com.rallerix.spotwifi.mobipcs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Connect (password, EAP, add), edit, the portal's sign-in page, captive inputs,
 * how long to stay, forget, block and unblock. The helpers here serve ShareJobsTest too.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectJobsTest {
	static ActivityController<SpotWiFi> controller = null;

	@Before
	public void setUp() throws Exception {
		TestApp.start();
		freshContext();
	}

	/**
	 * A thread left by the test before may make the app's instance anew, on that test's context, after
	 * TestApp.start(): the launch would take it, with the database and preferences of the test before.
	 */
	static void freshContext() {
		Context app = RuntimeEnvironment.getApplication();
		while (AppContext.create(app).context != app)
			AppContext.current().destroy();
	}

	static SpotWiFi launchHome() throws Exception {
		return launchHome(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	/**
	 * A device past the first run with three networks in range: the launch, the service that the
	 * app starts (listed as running, as the receiver checks), a scan, then the Home tab.
	 */
	static SpotWiFi launchHome(Intent launch) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences(app.getPackageName(), 0).edit().putString("FirstTime", "Started").putString("Version", AppContext.versionName())
			.putString("FirstTimeAcceptedTerms", app.getString(R.string.terms_of_service)).putString("FirstTimeRegistered", "Skipped")
			.putString("FirstTimeIntro", "Viewed").commit();
		ArrayList results = new ArrayList();
		results.add(ShadowScanResult.newInstance("CafeNet", "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -50, 2412));
		results.add(ShadowScanResult.newInstance("Lobby", "00:11:22:33:44:66", "[ESS]", -60, 2437));
		results.add(ShadowScanResult.newInstance("Campus", "00:11:22:33:44:77", "[WPA2-EAP-CCMP][ESS]", -70, 2462));
		shadowOf(wifi()).setScanResults(results);
		// Wi-Fi is on and has joined none of them (Robolectric's default network info reads connected).
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		// TestApp.start() ends the screen before the next test.
		TestApp.launched = controller = Robolectric.buildActivity(SpotWiFi.class, launch).setup();
		SpotWiFi activity = controller.get();
		TestApp.idle(2000);

		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(BxService.class, service).create().startCommand(0, 0);
		ReceiverJobsTest.serviceRunning();
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		TestApp.idle(1000);
		tap(activity, R.id.firstButton);
		TestApp.idle(1000);
		return activity;
	}

	/** Android joins the network: the connection info with an address, the connectivity state and the broadcast. */
	static void joined(String ssid, String bssid) throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setBSSID(bssid);
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(wifi()).setConnectionInfo(info);
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
		shadowOf(connectivity).setActiveNetworkInfo(network);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
	}

	/** Home after connecting to CafeNet through the connect dialog and Android joining it, behind the portal or not. */
	static SpotWiFi connectedHome(Boolean portal) throws Exception {
		TestApp.portal.portal = portal;
		TestApp.portal.signedIn.clear();
		SpotWiFi activity = launchHome();
		View dialog = connectDialog(activity, 0);
		((TextView) dialog.findViewById(R.id.connect_presharedkey)).setText("secret123");
		((CheckBox) dialog.findViewById(R.id.connect_add)).setChecked(true);
		find(dialog, "Connect").performClick();
		TestApp.idle(500);
		// The visit of the network, stored at once rather than when the engine's session recorder
		// (TransactionManager) gets to it on its background thread.
		SpotWiFi.core.getDatabase().saveLocation("00:11:22:33:44:55", "CafeNet", 0.0, 0.0);
		joined("CafeNet", "00:11:22:33:44:55");
		TestApp.idle(2000);
		return activity;
	}

	/** Home's Connect button, then the network in that row of the list: the connect dialog. */
	static View connectDialog(SpotWiFi activity, Integer row) throws Exception {
		tap(activity, R.id.home_connect_button);
		TestApp.idle(300);
		pick(row);
		TestApp.idle(300);
		return activity.getMessageView();
	}

	/** Clicks a view of the screen once it shows: the status view follows the engine, whose threads run in real time. */
	static void tap(SpotWiFi activity, Integer id) throws Exception {
		View view = activity.findViewById(id);
		assertTrue(TestApp.waitFor(() -> view.isShown(), 60000));
		view.performClick();
	}

	/** The view under root whose text is the given one: the layouts' buttons have no ids. */
	static View find(View root, String text) {
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = find(((ViewGroup) root).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** A view of the topmost showing dialog that holds one with the id. */
	static View dialogView(Integer id) {
		List shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--)
			if (((Dialog) shown.get(i)).isShowing() && ((Dialog) shown.get(i)).findViewById(id) != null)
				return ((Dialog) shown.get(i)).findViewById(id);
		return null;
	}

	/** Picks a row of the list dialog that opened last. */
	static void pick(Integer position) {
		shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_message2)).performItemClick(position);
	}

	static WifiManager wifi() {
		return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
	}

	@Test
	public void connectWithPasswordJoinsAndRemembersTheNetwork() throws Exception {
		SpotWiFi activity = launchHome();
		View dialog = connectDialog(activity, 0);
		assertEquals("CafeNet", TestApp.text(dialog, R.id.connect_ssid));
		((TextView) dialog.findViewById(R.id.connect_presharedkey)).setText("secret123");
		((CheckBox) dialog.findViewById(R.id.connect_add)).setChecked(true);
		find(dialog, "Connect").performClick();
		TestApp.idle(1500);

		WifiConfiguration joined = wifi().getConfiguredNetworks().get(0);
		assertEquals("\"CafeNet\"", joined.SSID);
		assertEquals("\"secret123\"", joined.preSharedKey);
		assertEquals(activity.getString(R.string.network_saved_title), TestApp.text(dialogView(R.id.MessageText).getRootView(), R.id.MessageText));
		SpotSettings saved = SpotWiFi.core.getDatabase().findSpot("00:11:22:33:44:55", "CafeNet", 0.0, 0.0, 0L);
		assertEquals(HotspotType.MyWiFi, saved.type.intValue());
	}

	@Test
	public void connectToAnEapNetworkSetsItsIdentityAndMethod() throws Exception {
		SpotWiFi activity = launchHome();
		View dialog = connectDialog(activity, 2);
		assertTrue(dialog.findViewById(R.id.connect_username).isShown());
		dialog.findViewById(R.id.connect_method_button).performClick();
		TestApp.idle(300);
		pick(1);
		TestApp.idle(300);
		assertEquals(activity.getString(R.string.eap_method_ttls), TestApp.text(dialog, R.id.connect_method));
		((TextView) dialog.findViewById(R.id.connect_username)).setText("ann");
		((TextView) dialog.findViewById(R.id.connect_presharedkey)).setText("campus123");
		find(dialog, "Connect").performClick();
		TestApp.idle(1500);

		WifiConfiguration joined = wifi().getConfiguredNetworks().get(0);
		assertEquals("\"Campus\"", joined.SSID);
		assertEquals("ann", joined.enterpriseConfig.getIdentity());
		assertEquals(WifiEnterpriseConfig.Eap.TTLS, joined.enterpriseConfig.getEapMethod());
	}

	@Test
	public void addTheJoinedNetworkOffersTheConnectDialog() throws Exception {
		TestApp.portal.portal = false;
		SpotWiFi activity = launchHome();
		SpotWiFi.core.getDatabase().saveLocation("00:11:22:33:44:66", "Lobby", 0.0, 0.0);
		joined("Lobby", "00:11:22:33:44:66");
		tap(activity, R.id.home_add_button);
		TestApp.idle(300);
		dialogView(R.id.MessagePositiveButton).performClick();
		TestApp.idle(300);

		assertTrue(activity.getMessageView().findViewById(R.id.connect_add).isShown());
		assertEquals(activity.getString(R.string.connect_title), TestApp.text(activity.getMessageView(), R.id.MessageMessage));
	}

	@Test
	public void connectWithoutPasswordAsksForIt() throws Exception {
		SpotWiFi activity = launchHome();
		find(connectDialog(activity, 0), "Connect").performClick();
		TestApp.idle(300);

		assertEquals(activity.getString(R.string.connect_password_missing_title), TestApp.text(dialogView(R.id.MessageText).getRootView(), R.id.MessageText));
		assertEquals(0, wifi().getConfiguredNetworks().size());
	}

	@Test
	public void forgetRemovesTheNetworkFromTheDevice() throws Exception {
		SpotWiFi activity = connectedHome(false);
		find(activity.findViewById(R.id.homePopupFrame), "Options").performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.homePopUnconfigure).getVisibility());
		find(activity.findViewById(R.id.homePopUnconfigure), "Forget this network").performClick();

		assertEquals(0, wifi().getConfiguredNetworks().size());
	}

	@Test
	public void blockThenUnblockTheConnectedHotspot() throws Exception {
		SpotWiFi activity = connectedHome(false);
		tap(activity, R.id.home_blacklist_button);
		TestApp.idle(300);
		View drop = dialogView(R.id.txt_drop).getRootView();
		assertEquals("1 hour", TestApp.text(drop, R.id.txt_drop));
		choose(drop, 1);
		okBlocksFor(drop, 86400000L);
		assertTrue(SpotWiFi.core.getDatabase().isBlacklisted("00:11:22:33:44:55", "CafeNet", 0.0, 0.0));

		// The user joins the blocked network again from the system's settings.
		joined("CafeNet", "00:11:22:33:44:55");
		tap(activity, R.id.home_blacklist_button);
		TestApp.idle(300);
		dialogView(R.id.MessagePositiveButton).performClick();
		TestApp.idle(300);
		assertTrue(!SpotWiFi.core.getDatabase().isBlacklisted("00:11:22:33:44:55", "CafeNet", 0.0, 0.0));
	}

	/** Picks the row of the dialog's dropdown. */
	static void choose(View dialog, Integer row) throws Exception {
		find(dialog, "Pick").performClick();
		TestApp.idle(300);
		pick(row);
		TestApp.idle(300);
	}

	/** OK on the dropdown: CafeNet is then blocked for the span from now. */
	static void okBlocksFor(View drop, Long span) throws Exception {
		find(drop, "OK").performClick();
		TestApp.idle(300);
		TransferItem block = SpotWiFi.core.getDatabase().findTransfer("00:11:22:33:44:55", "CafeNet", 0.0, 0.0);
		assertTrue(Math.abs(block.expires - AppContext.currentTimeMillis() - span) < 60000L);
	}

	/** A share for a day, kept as shared (ticked in the editor) for that day, and not blocked. */
	@Test
	public void editAReceivedHotspotSavesItsPassword() throws Exception {
		Long expires = AppContext.now() + 86400000L;
		SpotWiFi activity = launchHome(new Intent(Intent.ACTION_VIEW, Uri.parse(ShareJobsTest.shareLink("CafeNet", "secret123", expires))));
		find(activity.getMessageView(), "Save").performClick();
		TestApp.idle(300);
		dialogView(R.id.MessagePositiveButton).performClick();
		TestApp.idle(300);
		View editor = activity.getMessageView();
		assertEquals("CafeNet", TestApp.text(editor, R.id.txtEditHotspotName));
		assertEquals("secret123", TestApp.text(editor, R.id.txtEditHotspotPassword));
		((TextView) editor.findViewById(R.id.txtEditHotspotPassword)).setText("another123");
		find(editor, "Save").performClick();
		TestApp.idle(300);

		ArrayList shared = new ArrayList();
		for (SpotSettings hotspot : SpotWiFi.core.getDatabase().getHotspots().values())
			if (hotspot.type == HotspotType.SHARED)
				shared.add(hotspot);
		assertEquals(1, shared.size());
		assertEquals("CafeNet", ((SpotSettings) shared.get(0)).ssid);
		assertEquals("another123", SpotWiFi.core.getDatabase().decrypt(((SpotSettings) shared.get(0)).password));
		assertEquals(expires, ((SpotSettings) shared.get(0)).expires);
		assertEquals(0, SpotWiFi.core.getDatabase().getBlacklist().size());
	}

	@Test
	public void signInOpensThePortalPage() throws Exception {
		SpotWiFi activity = connectedHome(true);
		tap(activity, R.id.home_sign_in_button);
		TestApp.idle(300);

		assertTrue(activity.findViewById(R.id.accountsBrowser).isShown());
		WebView browser = (WebView) activity.findViewById(R.id.accountsBrowser);
		assertEquals(TestApp.server.getUrl() + "portal/signin", shadowOf(browser).getLastLoadedUrl());
	}

	/** Self-signed certificates with the same name and dates, and so the same text, but each with its own key. */
	static final String[] PORTAL_CERTIFICATES = {
			"MIIBRzCB76ADAgECAggHc1XtK+XRhjAKBggqhkjOPQQDAjAZMRcwFQYDVQQDEw5wb3J0YWwuZXhhbXBsZTAeFw0yNjAxMDEwMDAwMDBaFw0zNTEyMzAwMDAwMDBaMBkxFzAVBgNVBAMTDnBvcnRhbC5leGFtcGxlMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEj2bri1vGSPEAfsSI9YHTR0pEVd+FL/dJI+ATjJgMRur+ZzZf8S1qQKNh9PJ+pXeozHiRXm87k8lLpq2vw/4m4KMhMB8wHQYDVR0OBBYEFEh1131FmYSDVJ3OSJyCSrgYNmvMMAoGCCqGSM49BAMCA0cAMEQCIAcfHsr1utH5KRTRH5qK5lF7cwCD37jqt0T/Gf2aWJcqAiBssfLEf+jj7+ERWy2ec+Scug9/6tmLdaKtkduPARUwxQ==",
			"MIIBSTCB8KADAgECAgkAnLk/zegYgqEwCgYIKoZIzj0EAwIwGTEXMBUGA1UEAxMOcG9ydGFsLmV4YW1wbGUwHhcNMjYwMTAxMDAwMDAwWhcNMzUxMjMwMDAwMDAwWjAZMRcwFQYDVQQDEw5wb3J0YWwuZXhhbXBsZTBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABDdGmLhJA77tQVRK/NFotTbdnd4X1d1Zj6xdwbo6zYWiEyI6Dco5hkSoOt1oVeLbysMUWgzwKMTkqDrlUuQlWcmjITAfMB0GA1UdDgQWBBRvwQ+NBpACJolFggEZVjkeXi1UPTAKBggqhkjOPQQDAgNIADBFAiEAomCO/JPqQf36w2taY8882mMLr2k8zhBnDID3cP7IXWkCICRT1F1olz9XaLNNCfvhObc6AwIBYQpG4d6Z2jYnUXxP" };

	/** Whether the sign-in page's client let the page load past an error for the certificate, without asking. */
	static boolean proceedsWithoutAsking(WebView browser, String certificate) throws Exception {
		SslCertificate shown = new SslCertificate((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(certificate))));
		int[] proceeded = { 0 };
		SslErrorHandler handler = new SslErrorHandler() {
			@Override
			public void proceed() { proceeded[0]++; }
		};
		shadowOf(browser).getWebViewClient().onReceivedSslError(browser, handler, new SslError(SslError.SSL_UNTRUSTED, shown, "https://portal.example/"));
		boolean asked = proceeded[0] == 0;
		if (asked)
			dialogView(R.id.MessageNegativeButton2).performClick();
		assertEquals(1, proceeded[0]);
		return !asked;
	}

	@Test
	public void alwaysAllowedCertificateErrorIsNotAskedAgainButAnotherKeyWithTheSameNamesIs() throws Exception {
		SpotWiFi activity = connectedHome(true);
		tap(activity, R.id.home_sign_in_button);
		TestApp.idle(300);
		WebView browser = (WebView) activity.findViewById(R.id.accountsBrowser);

		// Asked first; "Always allow" keeps the answer for this certificate alone
		assertFalse(proceedsWithoutAsking(browser, PORTAL_CERTIFICATES[0]));
		assertTrue(proceedsWithoutAsking(browser, PORTAL_CERTIFICATES[0]));
		assertFalse(proceedsWithoutAsking(browser, PORTAL_CERTIFICATES[1]));
	}

	/** The portal's fields in the captive inputs dialog, which the notification's sign-in opens, filled in and saved. */
	static void fillCaptiveInputs() throws Exception {
		controller.newIntent(new Intent("com.rallerix.spotwifi.mobipcs2.CAPTIVE_SIGNIN"));
		TestApp.idle(500);
		ViewGroup fields = (ViewGroup) dialogView(R.id.loginFieldContainer);
		assertEquals("username", ((TextView) fields.getChildAt(1)).getText().toString());
		((TextView) fields.getChildAt(2)).setText("guest");
		((TextView) ((ViewGroup) fields.getChildAt(4)).getChildAt(0)).setText("welcome");
		((CheckBox) fields.getChildAt(5)).setChecked(true);
		find(dialogView(R.id.loginFieldContainer).getRootView(), "OK").performClick();
	}

	@Test
	public void captiveInputsAreSavedAndSignTheDeviceIn() throws Exception {
		connectedHome(true);
		fillCaptiveInputs();
		TestApp.waitFor(() -> SpotWiFi.core.getConnection().getConnectionState() == ConnectionState.CONNECTED, 60000);

		ArrayList inputs = SpotWiFi.core.getDatabase().getCaptiveInputs();
		assertEquals(3, inputs.size());
		assertEquals("guest", SpotWiFi.core.getDatabase().decodeValue(((DeviceRecord) inputs.get(0)).value));
		assertTrue(TestApp.portal.signedIn.size() > 0);
		assertEquals(ConnectionState.CONNECTED, SpotWiFi.core.getConnection().getConnectionState());
	}

	/** The sign-in prompt's "how long" dropdown, after the portal's fields are saved. */
	static View stayOptions() throws Exception {
		connectedHome(true);
		fillCaptiveInputs();
		TestApp.idle(300);
		dialogView(R.id.MessageNegativeButton).performClick();
		TestApp.idle(300);
		return dialogView(R.id.txt_drop).getRootView();
	}

	@Test
	public void doNotJoinForAnHourBlocksTheNetworkForAnHour() throws Exception {
		View drop = stayOptions();
		assertEquals(controller.get().getString(R.string.connect_options_1_hour), TestApp.text(drop, R.id.txt_drop));
		okBlocksFor(drop, 3600000L);
	}

	@Test
	public void doNotJoinForADayBlocksTheNetworkForADay() throws Exception {
		View drop = stayOptions();
		choose(drop, 1);
		okBlocksFor(drop, 86400000L);
	}
}
