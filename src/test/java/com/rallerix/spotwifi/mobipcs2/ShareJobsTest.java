package com.rallerix.spotwifi.mobipcs2;

import static com.rallerix.spotwifi.mobipcs2.ConnectJobsTest.connectedHome;
import static com.rallerix.spotwifi.mobipcs2.ConnectJobsTest.dialogView;
import static com.rallerix.spotwifi.mobipcs2.ConnectJobsTest.find;
import static com.rallerix.spotwifi.mobipcs2.ConnectJobsTest.launchHome;
import static com.rallerix.spotwifi.mobipcs2.ConnectJobsTest.pick;
import static com.rallerix.spotwifi.mobipcs2.ConnectJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;

/** Hotspot feedback, sharing, receiving a share, suspend and resume, data usage, the nearby list. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {

	@Before
	public void setUp() throws Exception {
		TestApp.start();
		ConnectJobsTest.freshContext();
	}

	@Test
	public void shareAsQrCodeShowsTheCode() throws Exception {
		SpotWiFi activity = connectedHome(true);
		tap(activity, R.id.home_share_button);
		TestApp.idle(300);
		find(activity.getMessageView(), "QR code").performClick();
		TestApp.idle(300);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.qrcode).getVisibility());
		assertNotNull(((ImageView) activity.findViewById(R.id.qrcode_image)).getDrawable());
	}

	@Test
	public void shareAsMessageSendsTheLink() throws Exception {
		SpotWiFi activity = connectedHome(true);
		tap(activity, R.id.home_share_button);
		TestApp.idle(300);
		activity.getMessageView().findViewById(R.id.shareHotspotExpirationValue).performClick();
		TestApp.idle(300);
		pick(0);
		TestApp.idle(300);
		find(activity.getMessageView(), "Message").performClick();
		TestApp.idle(300);
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Intent share = (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		String link = share.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(link.startsWith("netshare://share.netshare.example?SH4R"));
		String fields = activity.decodeShare(link);
		assertTrue(fields.contains("sid=CafeNet&key=secret123"));
		// "1 hour", the first expiry offered.
		assertTrue(Math.abs(Long.parseLong(fields.replaceAll(".*exp=(\\d+).*", "$1")) - AppContext.now() - 3600000L) < 60000L);
	}

	/** A link as another device shares it: the hotspot's fields, encrypted between the markers. */
	static String shareLink(String ssid, String key, Long expires) throws Exception {
		return "netshare://share.netshare.example?SH4R" + AesCipher.encrypt("SHARE_KEY_000000", "nam=Cafe&sid=" + ssid + "&key=" + key + "&add=&lat=0.0&lng=0.0&exp=" + expires) + "R4HS";
	}

	@Test
	public void openingASharedLinkStoresTheHotspot() throws Exception {
		SpotWiFi activity = launchHome(new Intent(Intent.ACTION_VIEW, Uri.parse(shareLink("CafeNet", "secret123", Long.MAX_VALUE))));
		assertEquals("Cafe", TestApp.text(activity.getMessageView(), R.id.shareHotspotLayoutShortDescription));
		find(activity.getMessageView(), "Save").performClick();
		TestApp.idle(300);

		SpotSettings stored = null;
		for (SpotSettings hotspot : SpotWiFi.core.getDatabase().getHotspots().values())
			if (hotspot.type == HotspotType.SHARED)
				stored = hotspot;
		assertEquals("CafeNet", stored.ssid);
		assertEquals("secret123", SpotWiFi.core.getDatabase().decrypt(stored.password));
	}

	@Test
	public void anExpiredLinkIsRefused() throws Exception {
		SpotWiFi activity = launchHome(new Intent(Intent.ACTION_VIEW, Uri.parse(shareLink("CafeNet", "secret123", 1000L))));
		assertEquals(activity.getString(R.string.share_hotspot_message_expiration_has_expired), TestApp.text(dialogView(R.id.MessageText).getRootView(), R.id.MessageText));
		for (SpotSettings hotspot : SpotWiFi.core.getDatabase().getHotspots().values())
			assertTrue(hotspot.type != HotspotType.SHARED);
	}

	@Test
	public void aLinkOnTheClipboardIsOffered() throws Exception {
		ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText("Join my hotspot: " + shareLink("CafeNet", "secret123", Long.MAX_VALUE));
		SpotWiFi activity = launchHome();
		assertEquals("Cafe", TestApp.text(activity.getMessageView(), R.id.shareHotspotLayoutShortDescription));
		assertEquals("", clipboard.getText().toString());
	}

	@Test
	public void feedbackOnTheConnectedHotspotReachesTheServer() throws Exception {
		Integer before = TestApp.server.messages.size();
		SpotWiFi activity = connectedHome(false);
		tap(activity, R.id.home_feedback_button);
		TestApp.idle(300);
		View form = activity.getMessageView();
		((TextView) form.findViewById(R.id.txtSendHotspotFeedbackName)).setText("Ann");
		((TextView) form.findViewById(R.id.txtSendHotspotFeedbackEmail)).setText("ann@example.com");
		find(form, "Pick").performClick();
		TestApp.idle(300);
		pick(4);
		TestApp.idle(300);
		find(form, "Send").performClick();
		assertEquals(activity.getString(R.string.feedback_comments_required), ShadowToast.getTextOfLatestToast());
		find(form, "Pick").performClick();
		TestApp.idle(300);
		pick(2);
		TestApp.idle(300);
		assertEquals("Slow connection", TestApp.text(form, R.id.txtSendHotspotFeedbackSubject));
		((TextView) form.findViewById(R.id.txtSendHotspotFeedbackComments)).setText("Very slow");
		find(form, "Send").performClick();
		TestApp.waitFor(() -> TestApp.server.messages.size() != before, 60000);

		assertEquals(before + 1, TestApp.server.messages.size());
		String sent = TestApp.server.messages.get(before).toString();
		assertTrue(sent.contains("\"dom\":\"CafeNet\"") && sent.contains("\"sub\":\"Slow connection\"") && sent.contains("Very slow"));
	}

	@Test
	public void suspendForTwoHoursThenResume() throws Exception {
		SpotWiFi activity = launchHome();
		find(activity.findViewById(R.id.home_page), "More").performClick();
		TestApp.idle(300);
		tap(activity, R.id.home_menu_suspend);
		TestApp.idle(300);
		find(dialogView(R.id.txt_drop).getRootView(), "Pick").performClick();
		TestApp.idle(300);
		pick(1);
		TestApp.idle(300);
		find(dialogView(R.id.txt_drop).getRootView(), "OK").performClick();
		TestApp.idle(300);
		assertTrue(SpotWiFi.core.getConnection().isSuspended());
		assertTrue(Math.abs(SpotWiFi.core.prefs().getLong("AutoWifiSuspendedUntil", 0L) - AppContext.now() - 7200000L) < 60000L);
		tap(activity, R.id.home_suspended_button);

		find(activity.findViewById(R.id.home_page), "More").performClick();
		TestApp.idle(300);
		tap(activity, R.id.home_menu_resume);
		TestApp.idle(300);
		assertTrue(!SpotWiFi.core.getConnection().isSuspended());
	}

	@Test
	public void dataUsageShowsTheWifiShareOfTheTraffic() throws Exception {
		ShadowTrafficStats.setTotalRxBytes(4000000);
		ShadowTrafficStats.setMobileRxBytes(1000000);
		SpotWiFi activity = launchHome();
		find(activity.findViewById(R.id.home_page), "More").performClick();
		TestApp.idle(300);
		tap(activity, R.id.home_menu_data_usage);
		assertTrue(TestApp.waitFor(() -> TestApp.text(activity.getWindow().getDecorView(), R.id.textDrillHeaderTitle).equals(activity.getString(R.string.label_data_span_year)), 60000));

		ShadowTrafficStats.setTotalRxBytes(8000000);
		ShadowTrafficStats.setMobileRxBytes(2000000);
		tap(activity, R.id.homeDataUsageGraph);
		TestApp.idle(1000);
		assertTrue(activity.findViewById(R.id.homeDataUsageLoading).isShown());
		assertTrue(TestApp.text(activity.getWindow().getDecorView(), R.id.homeDataUsageLoading).contains("75%"));
		assertNotNull(((ImageView) activity.findViewById(R.id.homeDataUsageGraph)).getDrawable());

		find(activity.findViewById(R.id.homeDataUsageNav), "Prev").performClick();
		assertTrue(TestApp.waitFor(() -> TestApp.text(activity.getWindow().getDecorView(), R.id.textDrillHeaderTitle).equals(activity.getString(R.string.label_data_usage_history)), 60000));
	}

	@Test
	public void aFrequentHotspotFromTheListOpensTheConnectDialog() throws Exception {
		SpotWiFi activity = launchHome();
		// What the service learns over days: the networks in range count as frequent.
		SpotWiFi.core.getFrequents().runDemo();
		// The user opens the app again from the launcher and skips the download prompt.
		ConnectJobsTest.controller.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		TestApp.idle(500);
		find(activity.getMessageView(), "Cancel").performClick();
		TestApp.idle(500);
		ListView list = (ListView) activity.findViewById(R.id.homeHotspotList);
		assertTrue(TestApp.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4, 60000));
		assertTrue(list.getAdapter().getItem(0).toString().contains("CafeNet"));
		list.performItemClick(list.getChildAt(0), 0, 0);
		TestApp.idle(300);

		assertEquals("CafeNet", TestApp.text(activity.getMessageView(), R.id.connect_ssid));
		assertEquals("00:11:22:33:44:55", TestApp.text(activity.getMessageView(), R.id.connect_bssid));
	}
}
