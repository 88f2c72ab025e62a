package com.rallerix.spotwifi.mobipcs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.ClipboardManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The first-run flow from the launcher (server check, terms, registration, intro, first location), the main loop's prompts and the screen's life cycle. */
@RunWith(RobolectricTestRunner.class)
public class StartupJobsTest {

	@Before
	public void setUp() throws Exception {
		TestApp.start();
		ConnectJobsTest.freshContext();
	}

	/** The shown button with this text, in the showing dialog if there is one, else on the screen. */
	static Button button(SpotWiFi activity, String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		Button found = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), text) : null;
		return found != null ? found : find(activity.getWindow().getDecorView(), text);
	}

	private static Button find(View view, String text) {
		if (view instanceof Button && view.isShown() && ((Button) view).getText().toString().equals(text))
			return (Button) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			Button found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	static void tap(SpotWiFi activity, String text) throws Exception {
		button(activity, text).performClick();
		TestApp.idle(1500);
	}

	static String dialogText(int id) {
		TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
		return view == null ? "" : view.getText().toString();
	}

	/** The server's reply comes to a worker thread in real time: runs the looper until the dialog shows the text. */
	static void awaitDialogText(int id, String text) throws Exception {
		TestApp.waitFor(() -> text.equals(dialogText(id)), 60000);
		assertEquals(text, dialogText(id));
	}

	private static SpotWiFi launchToRegister() throws Exception {
		SpotWiFi activity = TestApp.launch(null);
		TestApp.idle(3000);
		tap(activity, "Accept");
		return activity;
	}

	private static void fillRegistration(SpotWiFi activity, String name, String email, String password) {
		((TextView) activity.findViewById(R.id.txtFirstRegName)).setText(name);
		((TextView) activity.findViewById(R.id.txtFirstRegEmail)).setText(email);
		((TextView) activity.findViewById(R.id.txtFirstRegPassword)).setText(password);
	}

	/** Marks the first-run setup as done, as an earlier run would have left it. */
	static void setupDone() {
		RuntimeEnvironment.getApplication().getSharedPreferences("com.rallerix.spotwifi.mobipcs2", 0).edit().putString("FirstTime", "Started")
			.putString("FirstTimeAcceptedTerms", "tos-1").putString("FirstTimeRegistered", "Skipped").putString("FirstTimeIntro", "Viewed").commit();
	}

	@Test
	public void withoutNetworkTheServerCheckOffersRetryAndGoesOnToTheTermsOnceOnline() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		SpotWiFi activity = TestApp.launch(null);
		TestApp.idle(4000);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutfirst).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.nonetwork).getVisibility());
		assertTrue(activity.findViewById(R.id.layoutAcceptTerms) == null);

		shadowOf(connectivity).setActiveNetworkInfo(online);
		tap(activity, "Try again");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutAcceptTerms).getVisibility());
	}

	@Test
	public void fullTermsPageThenAcceptStoresTheTermsAndShowsRegistration() throws Exception {
		SpotWiFi activity = TestApp.launch(null);
		TestApp.idle(3000);
		tap(activity, "Read terms");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutAcceptTermsTop).getVisibility());
		assertTrue(shadowOf((WebView) activity.findViewById(R.id.wvTermsTop)).getLastLoadDataWithBaseURL().data.length() > 0);

		tap(activity, "Accept");
		assertEquals(activity.getString(R.string.terms_of_service), SpotWiFi.core.prefs().getString("FirstTimeAcceptedTerms", ""));
		assertTrue(SpotWiFi.core.prefs().getLong("FirstTimeAcceptedTermsCheckSum", 0L) != 0L);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutRegisterFirstTime).getVisibility());
	}

	@Test
	public void quittingTheTermsAsksAndClosesTheApp() throws Exception {
		SpotWiFi activity = TestApp.launch(null);
		TestApp.idle(3000);
		tap(activity, "Quit");
		assertEquals(activity.getString(R.string.exit_message), dialogText(R.id.MessageText));
		tap(activity, "Yes");
		assertTrue(activity.isFinishing());
		assertEquals("", SpotWiFi.core.prefs().getString("FirstTimeAcceptedTerms", ""));
	}

	@Test
	public void registeringCreatesTheAccountAndGoesOnToTheIntro() throws Exception {
		SpotWiFi activity = launchToRegister();
		fillRegistration(activity, "Ann", "ann@example.com", "secret1");
		tap(activity, "Register");
		tap(activity, "Yes");
		awaitDialogText(R.id.MessageText, activity.getString(R.string.message_account_succeeded2));

		JSONObject account = (JSONObject) TestApp.server.accounts.get("ann@example.com");
		assertEquals("Ann", account.getString("nam"));
		assertEquals("Registered", SpotWiFi.core.prefs().getString("FirstTimeRegistered", ""));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutIntro).getVisibility());
	}

	// The harmless mistake of the group
	@Test
	public void registeringWithABadEmailShowsTheCodesMessage() throws Exception {
		SpotWiFi activity = launchToRegister();
		fillRegistration(activity, "Ann", "ann.example.com", "secret1");
		tap(activity, "Register");
		assertEquals(activity.getString(R.string.invalidemail2), ShadowToast.getTextOfLatestToast());
		assertEquals("", SpotWiFi.core.prefs().getString("FirstTimeRegistered", ""));
	}

	@Test
	public void skippingRegistrationIsRemembered() throws Exception {
		SpotWiFi activity = launchToRegister();
		tap(activity, "Skip");
		assertEquals("Skipped", SpotWiFi.core.prefs().getString("FirstTimeRegistered", ""));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutIntro).getVisibility());
	}

	@Test
	public void signingInWithAnExistingAccountGoesOnToTheIntro() throws Exception {
		TestApp.server.accounts.put("bob@example.com", new JSONObject().put("ema", "bob@example.com").put("pas", "pw2").put("pro", false).put("nam", "Bob"));
		SpotWiFi activity = launchToRegister();
		tap(activity, "Sign in");
		((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtSignInEmail)).setText("bob@example.com");
		((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtSignInPassword)).setText("pw2");
		tap(activity, "Sign in");
		awaitDialogText(R.id.MessageText, activity.getString(R.string.firstsignin_welcome));
		assertEquals("LoggedIn", SpotWiFi.core.prefs().getString("FirstTimeRegistered", ""));

		tap(activity, "No");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutIntro).getVisibility());
	}

	@Test
	public void tutorialPagesOnAndDoneMarksTheIntroSeen() throws Exception {
		SpotWiFi activity = launchToRegister();
		tap(activity, "Skip");
		tap(activity, "Tutorial");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tutorialPage1).getVisibility());
		tap(activity, "Next");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tutorialPage2).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btnTutorialLeft).getVisibility());

		tap(activity, "Done");
		assertEquals("Viewed", SpotWiFi.core.prefs().getString("FirstTimeIntro", ""));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.main_view).getVisibility());
	}

	// The device has no platform geocoder, so the place is looked up on the web one
	@Test
	@Config(shadows = LocationTest.NoPlatformGeocoder.class)
	public void namingAPlaceSetsTheDownloadLocation() throws Exception {
		SpotWiFi activity = launchToRegister();
		tap(activity, "Skip");
		tap(activity, "Skip");
		assertEquals(activity.getString(R.string.name_your_location), dialogText(R.id.MessageMessage));
		((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtLocation)).setText("Paris");
		tap(activity, "Download");

		ListView places = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_message2);
		assertEquals("Paris, France", places.getAdapter().getItem(0));
		shadowOf(places).performItemClick(0);
		TestApp.idle(1000);
		assertEquals(48.8566, SpotWiFi.core.getSettings().getLatitude(), 0.0001);
		assertEquals(2.3522, SpotWiFi.core.getSettings().getLongitude(), 0.0001);
	}

	@Test
	public void startMessageShowsOnceThenTheServerMessageOpensItsLink() throws Exception {
		setupDone();
		HotspotType store = AppContext.create(RuntimeEnvironment.getApplication()).store();
		store.saveSession("start", "Welcome back", "", "");
		store.addMessage("Team", "", "", "Try the new map", "http://news.example/map", true);
		SpotWiFi activity = TestApp.launch(null);
		TestApp.idle(3000);
		assertEquals("Welcome back", dialogText(R.id.MessageText));

		tap(activity, "OK");
		assertEquals("", store.getSession("start").token);
		assertEquals("Try the new map", dialogText(R.id.MessageText));
		tap(activity, "Proceed");
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://news.example/map", browser.getDataString());
	}

	@Test
	public void aServerMessageComingWhileTheScreenIsOpenIsShown() throws Exception {
		setupDone();
		TestApp.launch(null);
		TestApp.idle(3000);
		SpotWiFi.core.store().addMessage("Team", "", "", "Maintenance tonight", "", true);
		assertTrue(TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != null && "Maintenance tonight".equals(dialogText(R.id.MessageText)), 60000));
	}

	@Test
	public void shareLinkOnTheClipboardIsTakenAndOffered() throws Exception {
		setupDone();
		String link = Robolectric.buildActivity(SpotWiFi.class).get().buildShareUrl("Cafe Wifi", "CafeNet", "pw", "1 Main St", 48.85, 2.35, Long.MAX_VALUE);
		ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText("Join my hotspot: " + link);
		SpotWiFi activity = TestApp.launch(null);
		TestApp.idle(3000);
		assertEquals("Cafe Wifi", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shareHotspotLayoutShortDescription)).getText().toString());
		assertEquals("", clipboard.getText().toString());
	}

	@Test
	public void pauseStopsTheServiceWhenSetToNeverRefreshResumeStartsItAndDestroyDropsTheCore() throws Exception {
		setupDone();
		RuntimeEnvironment.getApplication().getSharedPreferences("com.rallerix.spotwifi.mobipcs2", 0).edit().putLong("RefreshInterval", Long.MAX_VALUE).commit();
		ActivityController<SpotWiFi> controller = Robolectric.buildActivity(SpotWiFi.class, new Intent(Intent.ACTION_MAIN)).setup();
		TestApp.idle(3000);
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		while (app.getNextStoppedService() != null);

		controller.pause();
		assertEquals(false, AppContext.isUiVisible());
		assertEquals(BxService.class.getName(), app.getNextStoppedService().getComponent().getClassName());

		while (app.getNextStartedService() != null);
		controller.resume();
		assertEquals(true, AppContext.isUiVisible());
		assertEquals(R.id.home_view, controller.get().currentView.getId());
		TestApp.waitFor(() -> app.peekNextStartedService() != null, 60000);
		Intent started = app.getNextStartedService();
		assertEquals(BxService.class.getName(), started.getComponent().getClassName());

		controller.pause().stop().destroy();
		assertEquals(null, AppContext.current());
	}
}
