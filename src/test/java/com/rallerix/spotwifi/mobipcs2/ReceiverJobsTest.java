package com.rallerix.spotwifi.mobipcs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.lang.reflect.Field;
import java.net.InetAddress;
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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** Location and call tracking, crash log, analytics, and the broadcasts the receiver takes. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverJobsTest {
	private Context context;
	private LocationManager locations;

	@Before
	public void setUp() throws Exception {
		TestApp.start();
		context = RuntimeEnvironment.getApplication();
		locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		StartupJobsTest.setupDone();
		// The held fix is static and outlives a test in Robolectric's sandbox.
		Field fix = GeoUtils.class.getDeclaredField("lastLocation");
		fix.setAccessible(true);
		fix.set(null, null);
	}

	@After
	public void tearDown() throws Exception {
		TestApp.portal.portal = true;
	}

	@Test
	public void aCoarseNetworkFixHandsOverToGpsAndTheFinerFixIsKept() throws Exception {
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		TestApp.launch(null);
		TestApp.idle(3000);
		assertEquals(1, shadowOf(locations).getLocationUpdateListeners(LocationManager.PASSIVE_PROVIDER).size());
		assertEquals(1, shadowOf(locations).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());

		shadowOf(locations).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 47.6097, -122.3422, 500f));
		TestApp.idle(5500);
		assertEquals(500L, SpotWiFi.core.getLocation().getAccuracy().longValue());
		// Farther out than 100 m: the network listener stops and GPS takes over.
		assertEquals(0, shadowOf(locations).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
		assertEquals(1, shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());

		shadowOf(locations).simulateLocation(fix(LocationManager.GPS_PROVIDER, 47.6099, -122.3425, 8f));
		TestApp.idle(20500);
		assertEquals(0, shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		assertEquals(47.6099, SpotWiFi.core.getLocation().getLatitude(), 0.00001);
		assertEquals(8L, SpotWiFi.core.getLocation().getAccuracy().longValue());
	}

	@Test
	public void aCallIsRecordedWithItsPlaceAndCellWhenItEndsButRingingAloneIsNot() throws Exception {
		TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		shadowOf(phone).setNetworkOperatorName("Example Mobile");
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(12, 3456);
		shadowOf(phone).setCellLocation(cell);
		shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 47.6097, -122.3422, 40f));
		ArrayList calls = PhoneMonitor.callRecords;
		calls.clear();
		Robolectric.buildService(BxService.class, new Intent(context, BxService.class)).create();
		TestApp.idle(200);

		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
		assertEquals(0, calls.size());

		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "5550100");
		TestApp.idle(1000);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
		assertEquals(1, calls.size());
		CallRecord call = (CallRecord) calls.get(0);
		assertTrue(call.endTime >= call.startTime && call.startTime > 0);
		assertEquals("Example Mobile", call.cellOperator);
		assertEquals("GSM", call.cellStatus);
		assertTrue(call.cellSignal.endsWith(":3456"));
		assertEquals(47.6097, call.latitude, 0.00001);
	}

	@Test
	public void anUncaughtErrorIsLoggedButTheIgnoredKindsAreNot() throws Exception {
		TestApp.launch(null);
		TestApp.idle(1000);
		crash(new IllegalStateException("state slip"));
		crash(new RuntimeException("engine slip"));
		// The log is written in the background.
		TestApp.waitFor(() -> AppContext.readLog().contains("UNCAUGHT: java.lang.RuntimeException: engine slip"), 60000);

		assertTrue(AppContext.readLog().contains("UNCAUGHT: java.lang.RuntimeException: engine slip"));
		assertFalse(AppContext.readLog().contains("state slip"));
	}

	@Test
	public void theAnalyticsSessionLastsWhileTheAppIsInFront() throws Exception {
		org.robolectric.android.controller.ActivityController controller = Robolectric.buildActivity(SpotWiFi.class,
			new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		TestApp.idle(3000);
		assertEquals("[session started]", analytics().toString());

		controller.pause().stop();
		assertEquals("[session started, session ended]", analytics().toString());
	}

	@Test
	public void bootStartsTheServiceAndAMinuteLaterLoadsTheServerSettings() throws Exception {
		TestApp.server.sessions.put("speedtest", new JSONObject().put("nam", "speedtest").put("mes", "").put("dat", TestApp.server.getUrl() + "speed.bin").put("ext", ""));
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		TestApp.waitFor(() -> startedService() != null, 60000);
		assertEquals(BxService.class.getName(), startedService().getComponent().getClassName());
		assertNull(AppContext.getInstance().getDatabase().getSession("speedtest"));

		ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
		assertEquals(TestApp.server.getUrl() + "speed.bin", AppContext.getInstance().getDatabase().getSession("speedtest").data);
	}

	@Test
	public void aBroadcastStartsTheLibraryFromTheStoredValuesButNotAgainSoonAfter() throws Exception {
		TestApp.server.accounts.put("ann@example.com", new JSONObject().put("ema", "ann@example.com").put("pas", "secret").put("pro", false));
		prefs().edit().putString("bx_app_token", "host-token-7").putString("bx_username", "ann@example.com").putString("bx_password", "secret")
			.putString("bx_enable_captive_sign_in", "false").commit();
		BxLibrary.core = null;
		// With a fix at hand the library's first contact ends at once, and the receiver's own task follows it.
		shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 47.6097, -122.3422, 40f));

		new BxReceiver().onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(BxLibrary.isInitialized());
		assertEquals("ann@example.com", prefs().getString("Username", ""));
		assertFalse(AppContext.getInstance().isEnabled());
		assertEquals(BxService.class.getName(), startedService().getComponent().getClassName());

		// The service is not running yet: within 30 minutes another broadcast starts nothing.
		TestApp.idle(3000);
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		new BxReceiver().onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		TestApp.idle(3000);
		assertNull(startedService());
	}

	@Test
	public void aWeakSignalMarksThePoorConnectionAndAStrongOneRecoversIt() throws Exception {
		// No portal check, whose end would set the state again.
		prefs().edit().putBoolean("GoodSignal", true).putBoolean("AllowCaptive", false).commit();
		serviceRunning();
		Robolectric.buildService(BxService.class, new Intent(context, BxService.class)).create();
		joinWifi(-60);
		context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		TestApp.waitFor(() -> AppContext.getInstance().getApprovalManager().getConnectionState() == ConnectionState.CONNECTED, 60000);
		assertEquals(ConnectionState.CONNECTED, AppContext.getInstance().getApprovalManager().getConnectionState());
		// Nor the speed check, whose result would set it too.
		AppContext.getInstance().getSpeedTester().stopCheck();

		joinWifi(-90);
		context.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
		TestApp.waitFor(() -> AppContext.getInstance().getApprovalManager().getConnectionState() == ConnectionState.POOR_CONNECTION, 60000);
		assertEquals(ConnectionState.POOR_CONNECTION, AppContext.getInstance().getApprovalManager().getConnectionState());

		joinWifi(-50);
		context.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
		TestApp.waitFor(() -> AppContext.getInstance().getApprovalManager().getConnectionState() == ConnectionState.CONNECTED, 60000);
		assertEquals(ConnectionState.CONNECTED, AppContext.getInstance().getApprovalManager().getConnectionState());
	}

	@Test
	public void startServiceResumesAndStartsItAndStopServiceSuspendsAndStopsIt() throws Exception {
		// As a stop more than 30 minutes ago left it (sooner, a start with the service down is dropped).
		AppContext.getInstance(context).setEnabled(false);
		AppContext.getInstance().getApprovalManager().suspendAutoWifi(Long.MAX_VALUE, 0);
		new BxReceiver().onReceive(context, new Intent("com.rallerix.spotwifi.mobipcs2.START_SERVICE"));
		assertTrue(AppContext.getInstance().isEnabled());
		assertFalse(AppContext.getInstance().getApprovalManager().isAutoSuspended());
		assertEquals(BxService.class.getName(), startedService().getComponent().getClassName());

		serviceRunning();
		new BxReceiver().onReceive(context, new Intent("com.rallerix.spotwifi.mobipcs2.STOP_SERVICE"));
		assertFalse(AppContext.getInstance().isEnabled());
		assertEquals(Long.MAX_VALUE, AppContext.getInstance().getApprovalManager().getAutoSuspendTicksLeft().longValue());
		assertEquals(BxService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void actionReceivedFromAnotherAppCarriesOutTheStoredActionsButFromThisAppIsIgnored() throws Exception {
		serviceRunning();
		AppContext app = AppContext.getInstance(context);
		app.getDatabase().addAction("blacklist", new JSONObject().put("act", "blacklist").put("bid", "02:00:00:00:07:01").put("sid", "Mall Free").toString(), 1L);

		context.sendBroadcast(new Intent("com.rallerix.ACTION_RECEIVED").putExtra("FROM", context.getPackageName()).putExtra("VERSION", "1.0"));
		TestApp.idle(2000);
		assertEquals(1, app.getDatabase().getActions().size());

		context.sendBroadcast(new Intent("com.rallerix.ACTION_RECEIVED").putExtra("FROM", "com.example.host").putExtra("VERSION", "1.0"));
		// The actions are carried out in the background: wait for both the list and the blacklist.
		TestApp.waitFor(() -> app.getDatabase().getActions().size() == 0 && app.getDatabase().contains("02:00:00:00:07:01", "Mall Free", 0.0, 0.0), 50000);
		assertEquals(0, app.getDatabase().getActions().size());
		assertTrue(app.getDatabase().contains("02:00:00:00:07:01", "Mall Free", 0.0, 0.0));
	}

	static Location fix(String provider, Double latitude, Double longitude, Float accuracy) {
		Location fix = new Location(provider);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setAccuracy(accuracy);
		fix.setTime(AppContext.currentTime());
		return fix;
	}

	/** An error that no code catches, on a thread of its own. */
	private static void crash(Throwable error) throws Exception {
		Thread thread = new Thread(new Crash(error));
		thread.start();
		thread.join();
	}

	static class Crash implements Runnable {
		final Throwable error;

		Crash(Throwable error) {
			this.error = error;
		}

		public void run() {
			throw error instanceof RuntimeException ? (RuntimeException) error : new RuntimeException(error);
		}
	}

	private static ArrayList analytics() {
		ArrayList messages = new ArrayList();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent"))
			if (item.msg.startsWith("session"))
				messages.add(item.msg);
		return messages;
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences(context.getPackageName(), 0);
	}

	static Intent startedService() {
		return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
	}

	/** The background service as Android lists it once started. */
	static void serviceRunning() {
		Context context = RuntimeEnvironment.getApplication();
		ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
		service.process = context.getPackageName();
		service.service = new ComponentName(context, BxService.class);
		ArrayList<ActivityManager.RunningServiceInfo> running = new ArrayList<ActivityManager.RunningServiceInfo>();
		running.add(service);
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
	}

	/** The radio joined to the open network "Lobby", at the given signal. */
	static void joinWifi(Integer rssi) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Lobby");
		shadowOf(info).setBSSID("02:00:00:00:09:01");
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.20"));
		shadowOf(info).setRssi(rssi);
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
		shadowOf(connectivity).setActiveNetworkInfo(network);
	}
}
