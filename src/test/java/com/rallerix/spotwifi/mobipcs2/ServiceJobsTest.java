package com.rallerix.spotwifi.mobipcs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;

import spotwifi.server.SpeedFileHandler;

/** The background service and what its threads, passes and actions carry out. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
	Application context;
	AppContext app;
	ServiceController<BxService> service = null;

	@Before
	public void setUp() throws Exception {
		TestApp.start();
		context = RuntimeEnvironment.getApplication();
		TestApp.portal.portal = true;
		TestApp.portal.signedIn.clear();
		TestApp.portal.logins = 0;
	}

	@After
	public void tearDown() throws Exception {
		// The checks and recordings a test started would go on into the next one.
		if (app != null) {
			app.getSpeedTest().stopCheck();
			app.getSpeedTest().stopRecording();
			app.getDataUsage().stop();
		}
		if (service != null)
			service.destroy();
		// A check left running would probe again on the next test's app.
		CaptiveCheckThread thread = app != null ? app.getCaptivePortalManager().checkThread : null;
		if (thread != null) {
			thread.interrupt();
			thread.join(5000);
		}
	}

	/** A device that has been through the first run. */
	static void setUpDone(Context context) {
		context.getSharedPreferences(context.getPackageName(), 0).edit().putString("FirstTime", "Started").putString("Version", AppContext.versionName())
			.putString("FirstTimeAcceptedTerms", context.getString(R.string.terms_of_service)).putString("FirstTimeRegistered", "Skipped")
			.putString("FirstTimeIntro", "Viewed").commit();
	}

	/** Android creates and starts the service for an intent the app sent, and lists it as running. */
	ServiceController<BxService> startService(Intent intent) {
		service = Robolectric.buildService(BxService.class, intent).create().startCommand(0, 0);
		app = BxService.manager;
		ReceiverJobsTest.serviceRunning();
		return service;
	}

	@Test
	public void activityStartsTheServiceWithItsThreadsAndStopTrackingStopsIt() throws Exception {
		setUpDone(context);
		TestApp.launch(null);
		TestApp.idle(2000);
		Intent started = shadowOf(context).getNextStartedService();
		assertEquals(BxService.class.getName(), started.getComponent().getClassName());

		BxService running = startService(started).get();
		assertNotNull(running.trafficThread);
		assertNotNull(running.statsThread);
		TestApp.idle(300);
		assertTrue(app.prefs().getBoolean("ServiceRunAtLeastOnce", false));
		assertTrue(shadowOf(context).hasReceiverForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)));

		BxService.stopTracking(context);
		assertEquals(BxService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, BxReceiver.class)));
	}

	@Test
	public void statusNotificationIsForegroundAndOpensTheActivity() throws Exception {
		setUpDone(context);
		TestApp.launch(null);
		TestApp.idle(2000);
		SpotWiFi.core.notifications().setOnGoing(true);
		startService(shadowOf(context).getNextStartedService()).get().runPeriodicUpdate();

		Notification shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10);
		assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(shown, shadowOf(service.get()).getLastForegroundNotification());
		Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(SpotWiFi.class.getName(), opens.getComponent().getClassName());
	}

	@Test
	public void workThreadPassPurgesAnExpiredBlock() throws Exception {
		startService(new Intent(context, BxService.class));
		app.getDatabase().addBlacklist("11:22:33:44:55:66", "Gone", 0.0, 0.0, AppContext.now() + 500L, false, 5);
		assertEquals(1, app.getDatabase().getBlacklist().size());

		assertTrue(TestApp.waitFor(() -> app.getDatabase().getBlacklist().size() == 0, 60000));
	}

	@Test
	public void screenTurningOnStartsACycleThatJoinsTheStoredHotspot() throws Exception {
		startService(new Intent(context, BxService.class));
		app.getDatabase().addHotspot(HotspotType.DOWNLOADED, "Cafe", "", "", true, "00:00:00:00:00:01", "Stored", "", "", 0.0, 0.0, 0L, 100L, 0L, 0L, 0L, 0L, 0f, "", 0L, 0f, "", Long.MAX_VALUE, 0L, 0L, true);
		ArrayList results = new ArrayList();
		results.add(ShadowScanResult.newInstance("Stored", "00:00:00:00:00:01", "[ESS]", -60, 2437));
		shadowOf(wifi()).setScanResults(results);

		context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		TestApp.waitFor(() -> app.getApprovalManager().getApprovedSsid().length() > 0, 60000);
		assertEquals("Stored", app.getApprovalManager().getApprovedSsid());
		assertEquals("\"Stored\"", wifi().getConfiguredNetworks().get(0).SSID);
	}

	@Test
	public void periodicPassDownloadsTheHotspotsAroundTheDownloadLocation() throws Exception {
		startService(new Intent(context, BxService.class));
		// The place the download dialog stores
		app.getSettings().setLocation(47.6062, -122.3321, 0L, 0.0);
		// The engine, as the work thread's first pass makes it
		app.getApprovalManager();

		// The periodic pass, then the wait for a location fix before the download
		ShadowLooper.idleMainLooper(300, TimeUnit.SECONDS);
		TestApp.waitFor(() -> app.getDatabase().findHotspot("02:00:00:00:01:01", "", 0.0, 0.0, 0L) != null, 100000);
		assertEquals("Harbour Cafe", app.getDatabase().findHotspot("02:00:00:00:01:01", "", 0.0, 0.0, 0L).name);
	}

	@Test
	public void portalLeftUnaddressedWithTheScreenOffIsBlockedForAWhile() throws Exception {
		shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		startService(new Intent(context, BxService.class));
		// Each probe reads the location, whose object must be made on the main thread.
		app.location();

		ConnectJobsTest.joined("Lobby", "02:00:00:00:09:01");
		assertTrue(TestApp.waitFor(() -> app.getDatabase().isBlacklisted("02:00:00:00:09:01", "Lobby", 0.0, 0.0), 60000));
		assertTrue(app.getDatabase().isBlacklisted("02:00:00:00:09:02", "Lobby", 0.0, 0.0));
		assertEquals(ConnectionState.SIGN_IN_REQUIRED, app.getApprovalManager().getConnectionState());
	}

	@Test
	public void speedCheckAfterJoiningAnOpenNetworkFindsItFastAndConnected() throws Exception {
		TestApp.portal.portal = false;
		startService(new Intent(context, BxService.class));
		app.location();
		loadServerSettings();
		ConnectJobsTest.joined("Lobby", "02:00:00:00:09:01");
		// Traffic on the network meanwhile: 1 MB each 100 ms of the device's clock
		Integer[] steps = { 0 };
		TestApp.waitFor(() -> {
			counters(++steps[0] * 1000000, 0);
			return steps[0] >= 10 && !app.getSpeedTest().isChecking();
		}, 120000);
		assertTrue(!app.getSpeedTest().isChecking());
		assertTrue(Math.abs(app.getApprovalManager().getSpeed()) > app.getSpeedTest().threshold);
		assertEquals(ConnectionState.CONNECTED, app.getApprovalManager().getConnectionState());
	}

	@Test
	public void sessionOnANetworkLeftTooSoonIsClosedAsShortAndSettled() throws Exception {
		TestApp.portal.portal = false;
		startService(new Intent(context, BxService.class));
		app.location();
		ConnectJobsTest.joined("Lobby", "02:00:00:00:09:01");
		// The session the engine records on connecting
		TestApp.waitFor(() -> !app.getTransactionStore().getSpotGroups().isEmpty(), 60000);

		shadowOf(wifi()).setConnectionInfo(ShadowWifiInfo.newInstance());
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false));
		context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		TestApp.waitFor(() -> IntentJobsTest.visited(app).posted == 2, 60000);
		// 30 s or less is too short to transact: closed with code 14, which is not sent.
		assertEquals(14L, (long) IntentJobsTest.visited(app).finalsCode);
		assertEquals(2, (int) IntentJobsTest.visited(app).posted);
	}

	@Test
	public void dataUsageRecordingTheServerAsksForIsUploadedByThePeriodicPass() throws Exception {
		startService(new Intent(context, BxService.class));
		// The recorder's pauses between reading and reporting, shortened
		app.getDataUsage().minFrequency = 100L;
		counters(5000000, 1000000);
		serverSends("startdatausage", new JSONObject().put("dur", 60).put("frc", 1).put("frf", 1));
		TestApp.waitFor(() -> app.getDataUsage().getLastTicks() != 0, 60000);
		Long first = app.getDataUsage().getLastTicks();
		counters(8000000, 2000000);
		TestApp.waitFor(() -> !app.getDataUsage().getLastTicks().equals(first), 60000);

		JSONObject usage = (JSONObject) afterPeriodicPass("DataUsage").getJSONArray("usa").get(0);
		assertEquals(1000000L, usage.getLong("mob"));
		assertEquals(2000000L, usage.getLong("wif"));
	}

	@Test
	public void speedRecordingTheServerAsksForStoresASampleWithTheCell() throws Exception {
		startService(new Intent(context, BxService.class));
		loadServerSettings();
		// The wait for a location before each sample, shortened
		app.getSpeedTest().recordLoadDelay = 100L;
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(12, 3456);
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(cell);
		Integer loads = TestApp.speedFile.loads;

		serverSends("startspeed", new JSONObject().put("dur", 60).put("fre", 120));
		TestApp.waitFor(() -> !app.getDatabase().getSpeedRecords().isEmpty(), 60000);
		assertEquals(3456L, (long) app.getDatabase().getSpeedRecords().get(0).cellId);
		assertTrue(TestApp.speedFile.loads > loads);
	}

	@Test
	public void periodicPassUploadsTheSpeedSamplesOnce() throws Exception {
		startService(new Intent(context, BxService.class));
		ArrayList samples = new ArrayList();
		samples.add(app.getDatabase().newSpeedRecord());
		samples.add(app.getDatabase().newSpeedRecord());
		app.getDatabase().saveSpeedRecords(samples);

		assertEquals(2, afterPeriodicPass("Speeds").getJSONArray("spd").length());
		// The engine drops them once it has read the server's reply.
		assertTrue(TestApp.waitFor(() -> app.getDatabase().getSpeedRecords().isEmpty(), 60000));
	}

	@Test
	public void periodicPassUploadsTheRecordedScansAndCaptiveReports() throws Exception {
		startService(new Intent(context, BxService.class));
		ArrayList results = new ArrayList();
		results.add(ShadowScanResult.newInstance("Lobby", "02:00:00:00:09:01", "[ESS]", -60, 2437));
		shadowOf(wifi()).setScanResults(results);
		// What the engine keeps while it records scans, and a scout's portal report
		app.getStore().add(app.getWifi().getScanResults());
		app.getCaptive().reportCaptive("Scout", "Undetected Open Auto On");

		assertTrue(afterPeriodicPass("Scans").toString().contains("02:00:00:00:09:01"));
		assertEquals("Undetected Open Auto On", afterPeriodicPass("Captives").getJSONArray("cps").getJSONObject(0).getString("log"));
	}

	/** The server's settings, which name the speed-test file, as the app loads them after boot. */
	void loadServerSettings() throws Exception {
		TestApp.server.sessions.put("speedtest", new JSONObject().put("nam", "speedtest").put("mes", TestApp.server.getUrl() + SpeedFileHandler.PATH.substring(1)));
		app.getServerClient().loadSettings();
	}

	/** The server queues an action for the device, and the app's next request (a push's) fetches it. */
	void serverSends(String act, JSONObject fields) throws Exception {
		TestApp.server.addAction(String.valueOf(app.getDeviceInfo().getDeviceId()), act, fields);
		app.getServerClient().requestUpdate();
	}

	/** The last upload of a kind once the engine's periodic pass (every 5 minutes) has run. */
	JSONObject afterPeriodicPass(String typ) throws Exception {
		app.getApprovalManager();
		ShadowLooper.idleMainLooper(300, TimeUnit.SECONDS);
		TestApp.waitFor(() -> TestApp.server.uploads.containsKey(typ), 60000);
		ArrayList sent = (ArrayList) TestApp.server.uploads.get(typ);
		return (JSONObject) sent.get(sent.size() - 1);
	}

	static void counters(Integer totalRx, Integer mobileRx) {
		ShadowTrafficStats.setTotalRxBytes(totalRx);
		ShadowTrafficStats.setTotalTxBytes(0);
		ShadowTrafficStats.setMobileRxBytes(mobileRx);
		ShadowTrafficStats.setMobileTxBytes(0);
	}

	static WifiManager wifi() {
		return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
	}
}
