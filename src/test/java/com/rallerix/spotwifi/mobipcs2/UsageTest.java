package com.rallerix.spotwifi.mobipcs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;

/** Usage from the device's counters and the event notifications by level. */
@RunWith(RobolectricTestRunner.class)
public class UsageTest {

	private AppContext app;

	@Before
	public void setUp() throws Exception {
		TestApp.start();
		app = AppContext.getInstance(RuntimeEnvironment.getApplication());
	}

	private static void counters(Integer totalRx, Integer mobileRx) {
		ShadowTrafficStats.setTotalRxBytes(totalRx);
		ShadowTrafficStats.setTotalTxBytes(0);
		ShadowTrafficStats.setMobileRxBytes(mobileRx);
		ShadowTrafficStats.setMobileTxBytes(0);
	}

	/** Two samples 2 s apart, as the data usage screen takes them, over 1 MB mobile and 2 MB Wi-Fi. */
	private void twoSamples() throws Exception {
		counters(5000000, 1000000);
		app.getUsageMonitor().recordDataSpans();
		counters(8000000, 2000000);
		TestApp.idle(2000);
		app.getUsageMonitor().recordDataSpans();
	}

	private static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void statisticsDiagnosticReportsTodaysUsageBetweenTwoSamples() throws Exception {
		twoSamples();
		app.getDatabase().addAction("postdiagnostic", new JSONObject().put("act", "postdiagnostic").put("cat", 102).toString(), 1L);
		app.processor().processActions();

		ArrayList sent = (ArrayList) TestApp.server.uploads.get("Diagnostics");
		String report = sent.get(sent.size() - 1).toString();
		assertTrue(report, report.contains("Today's usage 1.0 MB cellular, 2.0 MB wifi"));
	}

	@Test
	public void statusNotificationShowsTheRateBetweenTwoSamples() throws Exception {
		// The ongoing notification with its graph, as the settings' toggles turn them on
		app.notifications().setOnGoing(true);
		app.notifications().setShowGraph(true);
		BxService.setActivityName(app.context.getPackageName() + ".SpotWiFi");
		ServiceController<BxService> service = Robolectric.buildService(BxService.class).create().startCommand(0, 0);
		try {
			twoSamples();
			service.get().runPeriodicUpdate();

			Notification shown = notifications().getNotification(10);
			View view = shown.contentView.apply(app.context, new FrameLayout(app.context));
			assertEquals("12 Mbps", ((TextView) view.findViewById(app.getViewId("kbps"))).getText().toString());
		} finally {
			service.destroy();
		}
	}

	@Test
	public void rateGraphViewDrawsWhenShown() throws Exception {
		twoSamples();
		BandwidthGraphView graph = new BandwidthGraphView(TestApp.launch(null));
		graph.layout(0, 0, 200, 100);

		graph.draw(new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void signalLevelIsANotificationOfItsOwnBesideTheStatusOne() throws Exception {
		app.notifications().setOnGoing(true);
		BxService.setActivityName(app.context.getPackageName() + ".SpotWiFi");
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("CafeNet");
		shadowOf(info).setBSSID("00:11:22:33:44:55");
		shadowOf(info).setRssi(-40);
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf((WifiManager) app.context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		ServiceController<BxService> service = Robolectric.buildService(BxService.class).create().startCommand(0, 0);
		try {
			service.get().runPeriodicUpdate();
			assertTrue((notifications().getNotification(10).flags & Notification.FLAG_ONGOING_EVENT) != 0);
			assertEquals(2, notifications().size());

			app.notifications().setOnGoing(false);
			BxService.clearNotification();
			assertEquals(1, notifications().size());
			assertTrue((notifications().getNotification(10).flags & Notification.FLAG_ONGOING_EVENT) != 0);
		} finally {
			service.destroy();
		}
	}

	@Test
	public void notificationAboveTheChosenLevelIsNotShownOneAtItIsAndItsCancelRemovesIt() throws Exception {
		TestApp.launch(null);
		TestApp.idle(3000);
		SpotWiFi.core.notifications().setShowLevel(NotificationService.LEVEL_DEFAULT);

		SpotWiFi.core.notifications().queueNotification(1021, "", NotificationService.LEVEL_HIGH);
		TestApp.idle(200);
		assertNull(notifications().getNotification(1));

		SpotWiFi.core.notifications().queueNotification(1002, "CafeNet", NotificationService.LEVEL_DEFAULT);
		TestApp.idle(200);
		Notification shown = notifications().getNotification(1);
		assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith(" CafeNet"));

		AppContext.removeNotification(1002, NotificationService.LEVEL_DEFAULT);
		assertNull(notifications().getNotification(1));
	}
}
