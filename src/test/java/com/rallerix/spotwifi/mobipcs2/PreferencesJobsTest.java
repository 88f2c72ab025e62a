package com.rallerix.spotwifi.mobipcs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The preferences, from the launch through the settings menu (item 2). */
@RunWith(RobolectricTestRunner.class)
public class PreferencesJobsTest {
	static final Integer ACCOUNT = 1;
	static final Integer PREFERENCES = 2;

	@Before
	public void setUp() throws Exception {
		TestApp.start();
	}

	static SharedPreferences prefs() {
		Context app = RuntimeEnvironment.getApplication();
		return app.getSharedPreferences(app.getPackageName(), 0);
	}

	/** Launches with the first-run flow (terms, registration, intro) done, then opens a settings menu item. */
	static SpotWiFi openSettings(Integer item) throws Exception {
		prefs().edit().putString("FirstTime", "Started").putString("FirstTimeAcceptedTerms", RuntimeEnvironment.getApplication().getString(R.string.terms_of_service))
			.putString("FirstTimeRegistered", "Skipped").putString("FirstTimeIntro", "Viewed").commit();
		SpotWiFi activity = TestApp.launch(null);
		TestApp.idle(2000);
		openMenuItem(activity, item);
		return activity;
	}

	/** The Settings tab, then an item of its menu. */
	static void openMenuItem(SpotWiFi activity, Integer item) throws Exception {
		TestApp.click(activity, R.id.setup_tab);
		ListView menu = (ListView) activity.findViewById(R.id.settings_list);
		menu.performItemClick(menu.getAdapter().getView(item, null, menu), item, item);
		TestApp.idle(300);
	}

	/** The visible button showing the text (the layouts give these buttons no id). */
	static View find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE)
			return null;
		if (view instanceof Button && ((Button) view).getText().toString().equals(text))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	/** The top dialog still showing. */
	static View dialog() {
		List shown = ShadowDialog.getShownDialogs();
		Integer top = shown.size() - 1;
		while (top > 0 && !((Dialog) shown.get(top)).isShowing())
			top--;
		return ((Dialog) shown.get(top)).getWindow().getDecorView();
	}

	/** Clicks a preferences row (the row holding the layout's onClick), then a choice of its list. */
	static void choose(SpotWiFi activity, int rowTextId, Integer choice) throws Exception {
		((View) activity.findViewById(rowTextId).getParent().getParent()).performClick();
		ListView list = (ListView) dialog().findViewById(R.id.list_message2);
		list.performItemClick(list.getAdapter().getView(choice, null, list), choice, choice);
		TestApp.idle(300);
	}

	static String text(SpotWiFi activity, int id) {
		return TestApp.text(activity.getWindow().getDecorView(), id);
	}

	@Test
	public void distanceUnitsChosenAreStoredAndShown() throws Exception {
		SpotWiFi activity = openSettings(PREFERENCES);
		assertEquals("Kilometers", text(activity, R.id.preferencesDistanceHeader));

		choose(activity, R.id.txtPreferencesDistanceDescription, 0);
		assertEquals("Miles", text(activity, R.id.txtPreferencesDistanceDescription));
		assertEquals("ENGLISH", prefs().getString("DistanceUnit", ""));
		openMenuItem(activity, PREFERENCES);
		assertEquals("Miles", text(activity, R.id.preferencesDistanceHeader));
	}

	@Test
	public void notificationLevelChosenIsStoredShownAndRestartsTheService() throws Exception {
		SpotWiFi activity = openSettings(PREFERENCES);
		assertEquals("Notifications on", text(activity, R.id.preferencesNotificationsText));
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

		choose(activity, R.id.txtPreferencesNotificationsDescription, 1);
		TestApp.idle(1500);
		assertEquals((long) NotificationService.TYPE_CALL, (long) prefs().getInt("ShowNotificationLevel", 0));
		assertEquals(BxService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		openMenuItem(activity, PREFERENCES);
		assertEquals("Notifications off", text(activity, R.id.preferencesNotificationsText));
	}

	@Test
	public void wifiEnablingForbiddenIsStoredAndShown() throws Exception {
		SpotWiFi activity = openSettings(PREFERENCES);
		assertEquals("Turn on Wi-Fi", text(activity, R.id.preferencesWifiEnablingText));

		choose(activity, R.id.txtPreferencesEnableWifiDescription, 1);
		assertFalse(prefs().getBoolean("WifiEnabling", true));
		openMenuItem(activity, PREFERENCES);
		assertEquals("Do not turn on Wi-Fi", text(activity, R.id.preferencesWifiEnablingText));
	}

	@Test
	public void signInPromptTurnedOffIsStoredAndShown() throws Exception {
		SpotWiFi activity = openSettings(PREFERENCES);
		assertEquals("Notify", text(activity, R.id.preferencesSignInText));

		choose(activity, R.id.txtPreferencesSignInDescription, 1);
		assertFalse(SpotWiFi.core.signIn().isNotify());
		openMenuItem(activity, PREFERENCES);
		assertEquals("Do not notify", text(activity, R.id.preferencesSignInText));
	}

	@Test
	public void goodSignalOnlyIsStoredAndShown() throws Exception {
		SpotWiFi activity = openSettings(PREFERENCES);
		assertEquals("Any signal", text(activity, R.id.preferencesGoodSignalText));

		choose(activity, R.id.txtPreferencesGoodSignalDescription, 0);
		assertTrue(prefs().getBoolean("GoodSignal", false));
		openMenuItem(activity, PREFERENCES);
		assertEquals("Good signal only", text(activity, R.id.preferencesGoodSignalText));
	}

	@Test
	public void locationServicesOpensTheSystemSettings() throws Exception {
		SpotWiFi activity = openSettings(PREFERENCES);

		find(activity.findViewById(R.id.preferencesContainer), "Location services").performClick();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}
}
