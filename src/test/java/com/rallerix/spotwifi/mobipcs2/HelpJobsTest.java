package com.rallerix.spotwifi.mobipcs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import spotwifi.server.StandInServer;

/** Help pages and support, from the launch through the Help tab and the settings menu. */
@RunWith(RobolectricTestRunner.class)
public class HelpJobsTest {
	static final Integer SHARE = 3;
	static final Integer CONTACT = 4;
	static final Integer SEND_LOG = 5;

	StandInServer server = null;

	@Before
	public void setUp() throws Exception {
		server = TestApp.start();
		server.messages.clear();
	}

	/** Launches past the splash and opens an item of the Help tab's list. */
	static SpotWiFi openHelp(Integer item) throws Exception {
		PreferencesJobsTest.prefs();
		SpotWiFi activity = TestApp.launch(null);
		TestApp.idle(2000);
		TestApp.click(activity, R.id.help_tab);
		TestApp.idle(300);
		pick(activity, item);
		return activity;
	}

	static void pick(SpotWiFi activity, Integer item) throws Exception {
		ListView list = (ListView) activity.findViewById(R.id.homePanelList);
		list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
		TestApp.idle(300);
	}

	static String page(SpotWiFi activity, int id) {
		return shadowOf((WebView) activity.findViewById(id)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void helpPagesShowTheirTitleAndText() throws Exception {
		SpotWiFi activity = openHelp(0);
		assertEquals("Frequently asked questions", PreferencesJobsTest.text(activity, R.id.textTitle));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.textView).getVisibility());
		assertTrue(page(activity, R.id.textBody).contains("<h2>Help</h2>"));
		assertTrue(page(activity, R.id.textBody).contains("<div style=\"display: block;\">"));

		PreferencesJobsTest.find(activity.findViewById(R.id.textView), "Back").performClick();
		TestApp.idle(300);
		pick(activity, 1);
		assertEquals("Troubleshooting", PreferencesJobsTest.text(activity, R.id.textTitle));
		assertTrue(page(activity, R.id.textBody).contains("<h2>Troubleshooting</h2>"));
	}

	@Test
	public void aboutShowsTheVersionAndOpensTheTerms() throws Exception {
		SpotWiFi activity = openHelp(4);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.aboutView).getVisibility());
		assertEquals(AppContext.getVersionName() + "." + AppContext.getBuildNumber(), PreferencesJobsTest.text(activity, R.id.appVersion));

		PreferencesJobsTest.find(activity.findViewById(R.id.aboutView), "Terms of service").performClick();
		TestApp.idle(300);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.termsOverlay).getVisibility());
		assertEquals(SpotWiFi.core.readRawResource(R.raw.terms), page(activity, R.id.terms));
	}

	@Test
	public void shareOffersTheInviteWithTheStoreLink() throws Exception {
		SpotWiFi activity = PreferencesJobsTest.openSettings(SHARE);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("I use this app to find and join Wi-Fi hotspots. Get it here: play.google.com/store/apps/details?id=com.rallerix.spotwifi",
			share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void contactRefusesAnEmptyMessageThenSendsItToTheServer() throws Exception {
		SpotWiFi activity = PreferencesJobsTest.openSettings(CONTACT);
		AccountJobsTest.type(R.id.textContactName, "Ann");
		AccountJobsTest.type(R.id.textContactEmail, AccountJobsTest.EMAIL);
		AccountJobsTest.click("Send");
		assertEquals("Please enter a message.", ShadowToast.getTextOfLatestToast());
		assertTrue(server.messages.isEmpty());

		AccountJobsTest.type(R.id.textContactMessage, "The map is empty.");
		AccountJobsTest.click("Send");
		TestApp.waitFor(() -> server.messages.size() >= 2, 60000);
		assertEquals(activity.getString(R.string.tip_feedback_log), AccountJobsTest.message());
		JSONObject contact = (JSONObject) server.messages.get(server.messages.size() - 1);
		assertEquals("Contact", contact.getString("typ"));
		assertEquals("The map is empty.", contact.getString("mes"));

		AccountJobsTest.answer(R.id.MessagePositiveButton);
		TestApp.waitFor(() -> !SpotWiFi.core.getDatabase().getDiagnostics().isEmpty(), 60000);
		assertTrue(((ServerSettings) SpotWiFi.core.getDatabase().getDiagnostics().get(0)).note.contains("\r\nMessage: The map is empty.\r\n"));
	}

	@Test
	public void sendLogStoresTheLogForUpload() throws Exception {
		SpotWiFi activity = PreferencesJobsTest.openSettings(SEND_LOG);
		AccountJobsTest.answer(R.id.MessagePositiveButton);
		TestApp.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 60000);

		assertEquals(activity.getString(R.string.log_sent), ShadowToast.getTextOfLatestToast());
		ServerSettings log = (ServerSettings) SpotWiFi.core.getDatabase().getDiagnostics().get(0);
		assertEquals(101, (int) log.type);
		assertTrue(log.note.startsWith("Log from "));
	}
}
