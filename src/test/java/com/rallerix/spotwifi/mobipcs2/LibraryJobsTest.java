package com.rallerix.spotwifi.mobipcs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowScanResult;

/** Push registration and messages, and the library as a host app calls it. */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {
	private static final String DEVICE = "5e1f0a2b3c4d5e70";
	private Context context;
	private Host host;

	/** The host app's listener: the events in the order they came. */
	static class Host implements StatusListener {
		final List events = Collections.synchronizedList(new ArrayList());

		public void onSuspended() { events.add("Suspended"); }
		public void onStatus(ConnectionStatus status) { events.add("Status " + status); }
		public void onCredentialsCheck(Boolean result) { events.add("CredentialsCheck " + result); }
		public void onRadioNeeded(Boolean disabledByUser) { events.add("RadioNeeded " + disabledByUser); }
		public void onDownloaded(Integer hotspotCount) { events.add("Downloaded " + hotspotCount); }
		public void onConnected(String hotspotSessionId) { events.add("Connected " + hotspotSessionId); }
		public void onHotspotInfo(String hotspotName, String hotspotDescription) { events.add("HotspotInfo " + hotspotName + " " + hotspotDescription); }
		public void onFrequentsAvailable(String[] hotspotSessionIds) { events.add("FrequentsAvailable " + hotspotSessionIds.length); }
		public void onConnecting() { events.add("Connecting"); }
		public void onDisconnected() { events.add("Disconnected"); }
		public void onAttemptingSignIn() { events.add("AttemptingSignIn"); }
		public void onSignInRequired() { events.add("SignInRequired"); }
		public void onResumed() { events.add("Resumed"); }
	}

	@Before
	public void setUp() throws Exception {
		TestApp.start();
		context = RuntimeEnvironment.getApplication();
		host = new Host();
		// The library's statics outlive a test in Robolectric's sandbox.
		BxLibrary.core = null;
		BxLibrary.listener = null;
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
		// A fix at hand: the library's first contact is sent at once instead of waiting for one.
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
			ReceiverJobsTest.fix(LocationManager.NETWORK_PROVIDER, 47.6097, -122.3422, 40f));
		TestApp.server.accounts.put("ann@example.com", new JSONObject().put("ema", "ann@example.com").put("pas", "secret").put("pro", false));
	}

	@After
	public void tearDown() throws Exception {
		TestApp.portal.portal = true;
	}

	@Test
	public void theServiceRegistersForPushOnceAndKeepsTheId() throws Exception {
		Robolectric.buildService(BxService.class, new Intent(context, BxService.class)).create();
		Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTRATION", registration.getAction());

		// Android hands the push service's answer to GCMIntentService.
		Robolectric.buildService(GCMIntentService.class, registration).create().startCommand(0, 1);
		String id = registration.getStringExtra("registration_id");
		TestApp.waitFor(() -> id.equals(prefs().getString("GCMDeviceId", "")), 60000);
		assertEquals(id, prefs().getString("GCMDeviceId", ""));
		assertEquals(id, GCMIntentService.getGcmDeviceId());

		// Already registered: the next start asks for no id.
		Robolectric.buildService(BxService.class, new Intent(context, BxService.class)).create();
		assertNull(ReceiverJobsTest.startedService());
	}

	// ServerClientTest has a message from the app's sender fetching and carrying out actions
	@Test
	public void aPushFromAnotherSenderOrADeletedMessagesNoticeFetchesNothing() throws Exception {
		Robolectric.buildService(BxService.class, new Intent(context, BxService.class)).create();
		TestApp.server.addAction(DEVICE, "blacklist", new JSONObject().put("bid", "02:00:00:00:07:01").put("sid", "Mall Free"));

		push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "another-sender"));
		push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "YOUR_GCM_SENDER_ID")
			.putExtra("message_type", "deleted_messages").putExtra("total_deleted", "3"));
		TestApp.idle(2000);

		assertEquals(1, ((ArrayList) TestApp.server.queues.get(DEVICE)).size());
		for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			assertFalse(broadcast.getAction().equals("com.rallerix.ACTION_RECEIVED"));
	}

	@Test
	public void aNewLibraryIsInitializedAndIntroducesItselfToTheServer() throws Exception {
		// The server stand-in outlives a test: only this library's introduction counts.
		TestApp.server.uploads.remove("Tracking");
		new BxLibrary(context, "host-token-1");
		assertTrue(BxLibrary.isInitialized());

		TestApp.waitFor(() -> TestApp.server.uploads.containsKey("Tracking"), 60000);
		JSONObject tracking = (JSONObject) ((ArrayList) TestApp.server.uploads.get("Tracking")).get(0);
		assertEquals("host-token-1", tracking.getString("cli"));
		assertEquals(DEVICE, tracking.getString("dev"));
		assertEquals(47.6097, tracking.getDouble("lat"), 0.00001);
	}

	@Test
	public void startStartsTheServiceUnlessItRuns() throws Exception {
		BxLibrary library = new BxLibrary(context, "host-token-1");
		library.start();
		assertEquals(BxService.class.getName(), ReceiverJobsTest.startedService().getComponent().getClassName());

		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		ReceiverJobsTest.serviceRunning();
		library.start();
		assertNull(ReceiverJobsTest.startedService());
	}

	@Test
	public void credentialsAreCheckedWithTheServerAndClearingThemNeedsNoCheck() throws Exception {
		BxLibrary library = new BxLibrary(context, "host-token-1");
		library.setListener(host);

		library.setCredentials("ann@example.com", "secret");
		waitForEvents(1);
		library.setCredentials("ann@example.com", "wrong");
		waitForEvents(2);
		library.setCredentials("", "");
		waitForEvents(3);

		assertEquals("[CredentialsCheck true, CredentialsCheck false, CredentialsCheck true]", host.events.toString());
		assertEquals("", prefs().getString("Username", "x"));
	}

	@Test
	public void autoConnectOffSuspendsTheEngineAndDisablingLeavesAPortalAlone() throws Exception {
		BxLibrary library = new BxLibrary(context, "host-token-1");
		library.setAutoConnect(false);
		assertTrue(AppContext.getInstance().getApprovalManager().isAutoSuspended());
		library.setAutoConnect(true);
		assertFalse(AppContext.getInstance().getApprovalManager().isAutoSuspended());

		// Enabled, the portal of this network would be found within the wait (SIGN_IN_REQUIRED).
		library.setEnabled(false);
		ReceiverJobsTest.serviceRunning();
		ReceiverJobsTest.joinWifi(-60);
		new BxReceiver().onReceive(context, new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		TestApp.idle(3000);
		assertEquals(ConnectionState.CONNECTED, AppContext.getInstance().getApprovalManager().getConnectionState());
	}

	@Test
	public void statusChangesReachTheListenerOnlyOnceOneIsSet() throws Exception {
		TestApp.portal.portal = false;
		BxLibrary library = new BxLibrary(context, "host-token-1");
		library.setCredentials("", "");
		TestApp.idle(500);
		library.setListener(host);
		library.start();
		// Android runs the service, whose work passes restart the dispatcher should an event wait.
		ServiceController service = Robolectric.buildService(BxService.class, ReceiverJobsTest.startedService()).create().startCommand(0, 0);
		ReceiverJobsTest.serviceRunning();
		ReceiverJobsTest.joinWifi(-60);
		context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		waitForEvents(2);
		service.destroy();

		assertTrue(host.events.contains("Status CONNECTED"));
		assertTrue(host.events.contains("Connected Lobby"));
		assertFalse(host.events.contains("CredentialsCheck true"));
	}

	@Test
	public void suspendResumeDisconnectDownloadTheRadioAndTheHotspotNoticeReachTheListener() throws Exception {
		BxLibrary library = new BxLibrary(context, "host-token-1");
		library.setListener(host);
		// Android runs the service, whose work passes restart the dispatcher should an event wait.
		ReceiverJobsTest.serviceRunning();
		ServiceController service = Robolectric.buildService(BxService.class, new Intent(context, BxService.class)).create().startCommand(0, 0);
		prefs().edit().putBoolean("WifiEnabling", false).putString("WelcomeUrl", "http://welcome.example/").commit();
		// Wi-Fi is off as the screen turns on, and the app may not switch it on itself.
		((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		new BxReceiver().onReceive(context, new Intent(Intent.ACTION_SCREEN_ON));
		AppContext.getInstance().notifications().queueNotification(1003, "Lobby", NotificationService.LEVEL_DEFAULT);
		assertTrue(TestApp.waitFor(() -> host.events.containsAll(Arrays.asList("RadioNeeded false", "HotspotInfo Lobby http://welcome.example/")), 60000));

		for (String act : new String[] { "suspend", "resume", "disconnect" })
			TestApp.server.addAction(DEVICE, act, new JSONObject());
		TestApp.server.addAction(DEVICE, "requestpreapproveds", new JSONObject().put("lat", 47.6097).put("lng", -122.3422).put("ran", 1));
		push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "YOUR_GCM_SENDER_ID"));
		assertTrue(TestApp.waitFor(() -> host.events.containsAll(Arrays.asList("Suspended", "Resumed", "Disconnected", "Downloaded 2")), 60000));
		service.destroy();
	}

	@Test
	public void joiningADownloadedHotspotOfAListedTraderShowsItsMessageToTheUserAndTheHost() throws Exception {
		TestApp.portal.portal = false;
		BxLibrary library = new BxLibrary(context, "host-token-1");
		library.setListener(host);
		ConnectJobsTest.launchHome();
		AppContext.getInstance().getServerClient().loadSettings();
		TestApp.server.addAction(DEVICE, "requestpreapproveds", new JSONObject().put("lat", 47.6097).put("lng", -122.3422).put("ran", 1));
		TestApp.server.addAction(DEVICE, "requesttraders", new JSONObject());
		push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "YOUR_GCM_SENDER_ID"));
		assertTrue(TestApp.waitFor(() -> AppContext.getInstance().getDatabase().getTraders().size() == 2 && host.events.contains("Downloaded 2"), 60000));

		// In range as the screen turns on: the engine's cycle picks it, then Android joins it.
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(ShadowScanResult.newInstance("Harbour Cafe", "02:00:00:00:01:01", "[ESS]", -50, 2412)));
		context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		assertTrue(TestApp.waitFor(() -> AppContext.getInstance().getApprovalManager().getApprovedSsid().equals("Harbour Cafe"), 60000));
		ConnectJobsTest.joined("Harbour Cafe", "02:00:00:00:01:01");
		String notice = "Welcome to Harbour Cafe: free Wi-Fi with your coffee";
		assertTrue(TestApp.waitFor(() -> host.events.contains("HotspotInfo " + notice + " https://www.example.com/welcome"), 60000));
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(TestApp.waitFor(() -> shadowOf(notifications).getNotification(1003) != null, 60000));
		assertTrue(shadowOf(notifications).getNotification(1003).extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith(notice));
	}

	/** The push message as Android hands it to the push service. */
	private static void push(Intent message) {
		Robolectric.buildService(GCMIntentService.class, message).create().startCommand(0, 1);
	}

	private void waitForEvents(Integer count) throws Exception {
		TestApp.waitFor(() -> host.events.size() >= count, 60000);
	}

	private android.content.SharedPreferences prefs() {
		return context.getSharedPreferences(context.getPackageName(), 0);
	}
}
