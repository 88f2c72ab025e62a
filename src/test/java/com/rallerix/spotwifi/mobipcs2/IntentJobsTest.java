package com.rallerix.spotwifi.mobipcs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;

/** Frequents, notifications and intents opening the app, the server's actions. */
@RunWith(RobolectricTestRunner.class)
public class IntentJobsTest {
	Application context;

	@Before
	public void setUp() throws Exception {
		TestApp.start();
		context = RuntimeEnvironment.getApplication();
		ServiceJobsTest.setUpDone(context);
	}

	/** The app opened by an intent, on a device that has been through the first run. */
	ActivityController<SpotWiFi> open(Intent intent) throws Exception {
		ActivityController<SpotWiFi> controller = Robolectric.buildActivity(SpotWiFi.class, intent).setup();
		TestApp.idle(3000);
		return controller;
	}

	/** The session of the one network visited. */
	static Transaction visited(AppContext app) {
		return app.getTransactionStore().getSpotGroups().values().iterator().next().transactions.get(0);
	}

	@Test
	public void frequentSeenByTheServiceIsOfferedAndItsNotificationOpensHomeWithIt() throws Exception {
		ArrayList results = new ArrayList();
		results.add(ShadowScanResult.newInstance("HomeNet", "02:00:00:00:07:01", "[WPA2-PSK-CCMP][ESS]", -50, 2412));
		shadowOf(ServiceJobsTest.wifi()).setScanResults(results);
		// A downloaded hotspot elsewhere, so that Home does not first offer a download
		AppContext.getInstance(context).getDatabase().addHotspot(HotspotType.DOWNLOADED, "Cafe", "", "", true, "00:00:00:00:00:01", "Cafe", "", "", 0.0, 0.0, 0L, 100L, 0L, 0L, 0L, 0L, 0f, "", 0L, 0f, "", Long.MAX_VALUE, 0L, 0L, true);
		ActivityController<SpotWiFi> home = open(new Intent(Intent.ACTION_MAIN));
		SpotWiFi.core.getFrequentsManager().setAllowFrequents(true);
		// Seen on as many of the service's records as a day holds, but for the next one
		RankedSpot seen = SpotWiFi.core.getSpotStore().createSpot();
		seen.bssid = "02:00:00:00:07:01";
		seen.ssid = "HomeNet";
		seen.stats.seenCount = 160L;
		ArrayList spots = new ArrayList();
		spots.add(seen);
		SpotWiFi.core.getSpotStore().updateSpots(spots);

		ServiceController<BxService> service = Robolectric.buildService(BxService.class, new Intent(context, BxService.class)).create().startCommand(0, 0);
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		TestApp.waitFor(() -> shadowOf(notifications).getNotification(1037) != null, 60000);
		Notification shown = shadowOf(notifications).getNotification(1037);
		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(context.getPackageName() + ".FREQUENTS", tap.getAction());
		assertNull(ConnectJobsTest.find(home.get().findViewById(R.id.mainFlipper), "HomeNet"));

		home.newIntent(tap);
		TestApp.waitFor(() -> ConnectJobsTest.find(home.get().findViewById(R.id.mainFlipper), "HomeNet") != null, 60000);
		View list = home.get().findViewById(R.id.homePopupFrame);
		assertEquals(context.getString(R.string.hotspots_nearby_title), TestApp.text(list, R.id.homeHotspotListTitle));
		assertNotNull(ConnectJobsTest.find(list.findViewById(R.id.homeHotspotList), "HomeNet"));

		// The screen's offer: No stops the learning.
		ShadowDialog.getLatestDialog().findViewById(R.id.MessageNegativeButton).performClick();
		assertFalse(SpotWiFi.core.getFrequentsManager().getAllowFrequents());
		service.destroy();
	}

	@Test
	public void captiveSignInNotificationOpensTheSignInPage() throws Exception {
		ActivityController<SpotWiFi> home = open(new Intent(Intent.ACTION_MAIN));
		SpotWiFi.core.notifications().queueNotification(1031, "Lobby", NotificationService.TYPE_CALL);
		TestApp.idle(200);
		Notification shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1031);
		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(context.getPackageName() + ".CAPTIVE_SIGNIN", tap.getAction());

		// The activity is single-top, so Android hands the tap to the running one.
		home.newIntent(tap);
		TestApp.idle(1000);
		assertEquals(View.VISIBLE, home.get().findViewById(R.id.accountsFlipper).getVisibility());
		assertEquals(context.getString(R.string.open_dialog_signin_title), TestApp.text(home.get().findViewById(R.id.accountsFlipper), R.id.accountsSignInText));
	}

	@Test
	public void loginActionFromAnotherAppOpensTheLoginDialog() throws Exception {
		Intent login = new Intent(context.getPackageName() + ".LOGIN");
		assertEquals(SpotWiFi.class.getName(), context.getPackageManager().resolveActivity(login, 0).activityInfo.name);

		open(login.setClass(context, SpotWiFi.class));
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.txtSignInEmail));
	}

	@Test
	public void showMapActionShowsTheMapAndBackLeaves() throws Exception {
		Intent map = new Intent(context.getPackageName() + ".SHOW_MAP");
		assertEquals(SpotWiFi.class.getName(), context.getPackageManager().resolveActivity(map, 0).activityInfo.name);

		SpotWiFi activity = open(map.setClass(context, SpotWiFi.class)).get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.map_view).getVisibility());
		assertEquals(R.id.map_view, activity.currentView.getId());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void suspendFromTheServerSuspendsAutoWifiStopsTheServiceAndIsAcknowledged() throws Exception {
		AppContext app = AppContext.getInstance(context);
		Long oid = TestApp.server.addAction(String.valueOf(app.getDeviceInfo().getDeviceId()), "suspend", new JSONObject());
		// The pull a push message makes the app do
		app.getServerClient().requestUpdate();
		Intent[] stopped = { null };
		TestApp.waitFor(() -> {
			if (stopped[0] == null)
				stopped[0] = shadowOf(context).getNextStoppedService();
			return stopped[0] != null && TestApp.server.acked.contains(oid);
		}, 60000);

		assertTrue(app.getApprovalManager().isAutoSuspended());
		assertEquals(BxService.class.getName(), stopped[0].getComponent().getClassName());
		assertTrue(TestApp.server.acked.contains(oid));
	}
}
