package com.rallerix.spotwifi.mobipcs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The server client against the stand-in: the account round trip as the app's tasks make it, the
 * actions a reply carries, and the download of hotspots by location.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerClientTest {

	@Before
	public void setUp() throws Exception {
		TestApp.start();
	}

	@Test
	public void registerLoginChangePasswordAndTheWrongPasswordBranch() throws Exception {
		SpotWiFi activity = TestApp.launch(null);
		TestApp.idle(3000);

		assertEquals("1", new RegistrationTask(activity, "Ann", "ann@example.com", "first").register());
		assertEquals("", new LoginTask(activity, "ann@example.com", "first").login());
		assertEquals("", new ChangePasswordTask(activity, "first", "second").changePassword());
		assertEquals("second", ((JSONObject) TestApp.server.accounts.get("ann@example.com")).getString("pas"));

		// mid other than 1000: the server's text comes back and nothing changes
		assertEquals("The current password is wrong.", new ChangePasswordTask(activity, "first", "third").changePassword());
		assertEquals("second", ((JSONObject) TestApp.server.accounts.get("ann@example.com")).getString("pas"));
		assertEquals("second", SpotWiFi.core.prefs().getString("Password", ""));
	}

	@Test
	public void actionsOfAPushedUpdateAreCarriedOutAndAcknowledged() throws Exception {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d5e6f");
		AppContext app = AppContext.getInstance(RuntimeEnvironment.getApplication());
		String device = "5e1f0a2b3c4d5e6f";
		Long block = TestApp.server.addAction(device, "blacklist", new JSONObject().put("bid", "02:00:00:00:07:01").put("sid", "Mall Free"));
		Long unknown = TestApp.server.addAction(device, "nosuchaction", new JSONObject());

		// The push message Android hands the push service: it asks the server for an update.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "YOUR_GCM_SENDER_ID");
		Robolectric.buildService(GCMIntentService.class, push).create().startCommand(0, 1);
		TestApp.waitFor(() -> TestApp.server.acked.contains(unknown) && app.getDatabase().getActions().size() == 0, 60000);

		assertTrue(app.getDatabase().contains("02:00:00:00:07:01", "Mall Free", 0.0, 0.0));
		assertEquals(0, app.getDatabase().getActions().size());
		assertTrue(TestApp.server.acked.contains(block));
		assertTrue(TestApp.server.acked.contains(unknown));
	}

	@Test
	public void serverAskingForTheHotspotsHereDownloadsAroundTheDevice() throws Exception {
		AppContext app = AppContext.getInstance(RuntimeEnvironment.getApplication());
		MapJobsTest.fix(47.6097, -122.3422);
		TestApp.server.addAction(String.valueOf(app.getDeviceInfo().getDeviceId()), "requestpreapproveds", new JSONObject());
		app.getServerClient().requestUpdate();

		assertTrue(TestApp.waitFor(() -> app.getDatabase().findHotspot("02:00:00:00:01:01", "", 0.0, 0.0, 0L) != null, 60000));
	}

	@Test
	public void downloadByLocationKeepsOnlyTheHotspotsInRange() throws Exception {
		AppContext app = AppContext.getInstance(RuntimeEnvironment.getApplication());

		// Harbour Cafe; City Library is 0.8 km away, Station Hall 1.5 km, the others farther.
		app.getServer().sendLocation(47.6097, -122.3422, 0L, 1);

		ArrayList names = new ArrayList();
		for (Object record : app.getServer().hotspots)
			names.add(((JSONObject) record).getString("sid"));
		assertEquals("[Harbour Cafe, City Library]", names.toString());
		assertFalse(app.getDatabase().findHotspot("02:00:00:00:01:01", "Harbour Cafe", 47.6097, -122.3422, 0L) == null);
	}

	@Test
	public void anInterruptedRetryKeepsTheInterruptForTheServiceThread() throws Exception {
		AppContext app = AppContext.getInstance(RuntimeEnvironment.getApplication());
		java.net.ServerSocket closed = new java.net.ServerSocket(0);
		closed.close();

		// The service interrupts its threads when it is destroyed; a request then waiting to retry gives up.
		Thread.currentThread().interrupt();
		assertEquals("", app.getServer().sendRequestFull("http://127.0.0.1:" + closed.getLocalPort() + "/", 1, 60000, 1000, false, "", "", true));
		assertTrue(Thread.interrupted());
	}
}
