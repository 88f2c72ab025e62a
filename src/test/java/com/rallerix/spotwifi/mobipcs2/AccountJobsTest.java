package com.rallerix.spotwifi.mobipcs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import spotwifi.server.StandInServer;

/** The account, from the launch through the settings menu (item 1), against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	static final String EMAIL = "ann@mail.example";

	StandInServer server = null;

	@Before
	public void setUp() throws Exception {
		server = TestApp.start();
		server.accounts.clear();
		server.tokens.clear();
		server.backups.clear();
		server.resets.clear();
	}

	/** An account at the server, and this device signed in to it with the token "t-1". */
	void signedIn() throws Exception {
		server.accounts.put(EMAIL, new JSONObject().put("ema", EMAIL).put("pas", "secret1").put("pro", false).put("nam", "Ann"));
		server.tokens.put("t-1", EMAIL);
		PreferencesJobsTest.prefs().edit().putString("AccountToken", "t-1").putString("Username", EMAIL).putString("Password", "secret1").commit();
	}

	static View dialog() {
		return PreferencesJobsTest.dialog();
	}

	static void type(int id, String text) {
		((TextView) dialog().findViewById(id)).setText(text);
	}

	static void click(String text) throws Exception {
		PreferencesJobsTest.find(dialog(), text).performClick();
		TestApp.idle(300);
	}

	/** Clicks a button of the dialog, then waits for the message that the server's answer brings. */
	static void send(String text) throws Exception {
		click(text);
		awaitMessage();
	}

	static void awaitMessage() throws Exception {
		TestApp.waitFor(() -> dialog().findViewById(R.id.MessageText) != null, 100000);
	}

	/** The W3C's perceived brightness of a colour, 0 to 255. */
	static int brightness(int color) {
		return (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
	}

	static String message() {
		return TestApp.text(dialog(), R.id.MessageText);
	}

	static void answer(int buttonId) throws Exception {
		dialog().findViewById(buttonId).performClick();
		TestApp.idle(300);
	}

	static void login(SpotWiFi activity, String password) throws Exception {
		TestApp.click(activity, R.id.btnAccountLogin);
		TestApp.idle(300);
		type(R.id.txtSignInEmail, EMAIL);
		type(R.id.txtSignInPassword, password);
		send("Sign in");
	}

	@Test
	public void registerCreatesTheAccountAndSignsIn() throws Exception {
		SpotWiFi activity = PreferencesJobsTest.openSettings(PreferencesJobsTest.ACCOUNT);
		TestApp.click(activity, R.id.btnAccountRegister);
		TestApp.idle(300);
		type(R.id.txtRegisterName, "Ann");
		type(R.id.txtRegisterEmail, EMAIL);
		type(R.id.txtRegisterPassword, "secret1");
		click("Register");
		// The values to confirm stand out from their field.
		TextView name = (TextView) dialog().findViewById(R.id.txtRegisterName);
		assertTrue(Math.abs(brightness(name.getCurrentTextColor()) - brightness(((ColorDrawable) name.getBackground()).getColor())) >= 125);
		send("Yes");

		assertEquals("Your account has been created.", message());
		JSONObject account = (JSONObject) server.accounts.get(EMAIL);
		assertEquals("Ann", account.getString("nam"));
		assertTrue(account.has("dvc"));
		answer(R.id.MessagePositiveButton);
		answer(R.id.MessagePositiveButton);
		awaitMessage();
		assertEquals("There is no backup for this account.", message());
		answer(R.id.MessagePositiveButton);
		assertEquals(EMAIL, server.tokens.get(PreferencesJobsTest.prefs().getString("AccountToken", "")));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btnAccountLogout).getVisibility());
	}

	@Test
	public void loginWithAWrongPasswordShowsTheServersMessageThenSignsIn() throws Exception {
		server.accounts.put(EMAIL, new JSONObject().put("ema", EMAIL).put("pas", "secret1").put("pro", false).put("nam", "Ann"));
		SpotWiFi activity = PreferencesJobsTest.openSettings(PreferencesJobsTest.ACCOUNT);
		login(activity, "wrong");
		assertEquals("Wrong email or password.", message());
		assertTrue(server.tokens.isEmpty());

		answer(R.id.MessagePositiveButton);
		type(R.id.txtSignInPassword, "secret1");
		send("Sign in");
		assertEquals("Welcome! You are signed in.", message());
		assertEquals(EMAIL, server.tokens.get(PreferencesJobsTest.prefs().getString("AccountToken", "")));
		answer(R.id.MessageNegativeButton);
		assertEquals(EMAIL, TestApp.text(activity.getWindow().getDecorView(), R.id.lblAccountName));
	}

	@Test
	public void restoreAppliesTheBackedUpSettings() throws Exception {
		signedIn();
		server.backups.put(EMAIL, new JSONObject().put("ext", new JSONObject().put("dis", "ENGLISH").put("not", "2").put("sig", "false").put("avo", "true")));
		SpotWiFi activity = PreferencesJobsTest.openSettings(PreferencesJobsTest.ACCOUNT);
		PreferencesJobsTest.find(activity.findViewById(R.id.dryAccount), "Restore").performClick();
		TestApp.idle(300);
		answer(R.id.MessagePositiveButton);
		awaitMessage();

		assertEquals("Your settings have been restored.", message());
		assertEquals("ENGLISH", PreferencesJobsTest.prefs().getString("DistanceUnit", ""));
		assertEquals(2, PreferencesJobsTest.prefs().getInt("ShowNotificationLevel", 0));
		assertFalse(PreferencesJobsTest.prefs().getBoolean("SignInPrompt", true));
		assertTrue(PreferencesJobsTest.prefs().getBoolean("Avoid", false));
	}

	@Test
	public void backupSendsTheSettingsToTheAccount() throws Exception {
		signedIn();
		PreferencesJobsTest.prefs().edit().putString("DistanceUnit", "ENGLISH").putBoolean("SignInPrompt", false).putBoolean("GoodSignal", true).commit();
		SpotWiFi activity = PreferencesJobsTest.openSettings(PreferencesJobsTest.ACCOUNT);
		PreferencesJobsTest.find(activity.findViewById(R.id.dryAccount), "Back up").performClick();
		TestApp.idle(300);
		answer(R.id.MessagePositiveButton);
		awaitMessage();

		assertEquals(activity.getString(R.string.backup_done), message());
		JSONObject ext = ((JSONObject) server.backups.get(EMAIL)).getJSONObject("ext");
		assertEquals("ENGLISH", ext.getString("dis"));
		assertEquals("false", ext.getString("sig"));
	}

	@Test
	public void forgottenPasswordAsksTheServerAndReturnsToSignIn() throws Exception {
		server.accounts.put(EMAIL, new JSONObject().put("ema", EMAIL).put("pas", "secret1").put("pro", false));
		SpotWiFi activity = PreferencesJobsTest.openSettings(PreferencesJobsTest.ACCOUNT);
		TestApp.click(activity, R.id.btnAccountLogin);
		TestApp.idle(300);
		click("Forgot");
		type(R.id.txtSignInEmail, EMAIL);
		send("Send");

		assertEquals(EMAIL, server.resets.get(0));
		assertEquals("We have sent you an email with a link to reset your password.", message());
		answer(R.id.MessagePositiveButton);
		assertEquals("Sign in", TestApp.text(dialog(), R.id.lblDialogTitle));
	}

	@Test
	public void changePasswordChangesItAtTheServerAndOnTheDevice() throws Exception {
		signedIn();
		SpotWiFi activity = PreferencesJobsTest.openSettings(PreferencesJobsTest.ACCOUNT);
		TestApp.click(activity, R.id.btnAccountChangePassword);
		TestApp.idle(300);
		type(R.id.messageChangePasswordPasswordValue, "secret1");
		type(R.id.messageChangePasswordNewPasswordValue, "secret2");
		send("OK");

		assertEquals(activity.getString(R.string.password_changed), message());
		assertEquals("secret2", ((JSONObject) server.accounts.get(EMAIL)).getString("pas"));
		assertEquals("secret2", PreferencesJobsTest.prefs().getString("Password", ""));
	}

	@Test
	public void logoutEndsTheSessionAndShowsSignIn() throws Exception {
		signedIn();
		SpotWiFi activity = PreferencesJobsTest.openSettings(PreferencesJobsTest.ACCOUNT);
		TestApp.click(activity, R.id.btnAccountLogout);
		TestApp.idle(300);
		answer(R.id.MessagePositiveButton);
		awaitMessage();

		assertTrue(server.tokens.isEmpty());
		assertEquals("", PreferencesJobsTest.prefs().getString("AccountToken", "x"));
		assertEquals("", PreferencesJobsTest.prefs().getString("Password", "x"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btnAccountLogin).getVisibility());
	}
}
