package com.rallerix.spotwifi.mobipcs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The store (getDatabase) as the server's actions and the service's passes fill and empty it. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

	private AppContext app;

	@Before
	public void setUp() throws Exception {
		TestApp.start();
		app = AppContext.getInstance(RuntimeEnvironment.getApplication());
	}

	/** Stores an action as ServerClient does with a reply's "acs", and runs the queue. */
	private void runAction(String act, JSONObject fields) throws Exception {
		app.getDatabase().addAction(act, fields.put("act", act).toString(), 1L);
		app.processor().processActions();
	}

	@Test
	public void preapprovedHotspotIsFoundAgainByBssidOrNearbySsidWithItsKey() throws Exception {
		runAction("addpreapproved", new JSONObject().put("sid", "CafeNet").put("bid", "aa:bb:cc:dd:ee:01,aa:bb:cc:dd:ee:02")
				.put("key", "pass word1").put("lat", 40.0).put("lng", -70.0).put("ran", 100));

		SpotSettings s = app.getDatabase().findHotspot("AA:BB:CC:DD:EE:02", "", 0.0, 0.0, 0L);
		assertNotNull(s);
		assertNotEquals("pass word1", s.key);
		assertEquals("pass word1", app.getDatabase().decrypt(s.key));
		assertEquals(s.id, app.getDatabase().findHotspot("11:22:33:44:55:66", "cafenet", 40.0005, -70.0, 100L).id);
		assertNull(app.getDatabase().findHotspot("11:22:33:44:55:66", "CafeNet", 40.01, -70.0, 100L));
	}

	@Test
	public void blockWithExpiryHoldsUntilItEndsAndTheServicePassPurgesIt() throws Exception {
		runAction("blacklist", new JSONObject().put("bid", "11:22:33:44:55:66").put("dur", 1));
		runAction("blacklist", new JSONObject().put("sid", "Forever"));
		HotspotType db = app.getDatabase();
		assertTrue(db.isBlacklisted("11:22:33:44:55:66", "Other", 0.0, 0.0));
		assertFalse(db.isBlacklisted("11:22:33:44:55:67", "Other", 0.0, 0.0));

		Thread.sleep(1100);
		assertFalse(db.isBlacklisted("11:22:33:44:55:66", "Other", 0.0, 0.0));
		assertEquals(2, db.getBlacklist().size());

		Robolectric.buildService(BxService.class).create().get().runPeriodicUpdate();
		ArrayList<TransferItem> left = db.getBlacklist();
		assertEquals(1, left.size());
		assertEquals("Forever", left.get(0).ssid);
		assertTrue(db.isBlacklisted("any", "FOREVER", 0.0, 0.0));
	}

	@Test
	public void actionsAreListedInOrderAndAMalformedOneIsDroppedBesideTheRunOne() throws Exception {
		HotspotType db = app.getDatabase();
		db.addAction("blacklist", "{\"act\":\"blacklist\",\"bid\":\"11:22:33:44:55:66\"}", 7L);
		db.addAction("blacklist", "not json", 8L);
		ArrayList<SpotRecord> queued = db.getActions();
		assertEquals(2, queued.size());
		assertEquals("blacklist", queued.get(0).action);
		assertEquals(7L, (long) queued.get(0).time);
		assertEquals(8L, (long) queued.get(1).time);

		app.processor().processActions();
		assertEquals(0, db.getActions().size());
		assertTrue(db.isBlacklisted("11:22:33:44:55:66", "", 0.0, 0.0));
	}

	@Test
	public void actionWithATimeWindowRunsWithinItOnADeviceOutsideUtc() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
		try {
			Calendar local = Calendar.getInstance();
			long now = local.get(Calendar.HOUR_OF_DAY) * 3600L + local.get(Calendar.MINUTE) * 60L + local.get(Calendar.SECOND);
			runAction("startscan", new JSONObject().put("tfs", Math.max(1, now - 600)).put("tfe", Math.min(86399, now + 600)).put("dur", 1));
			assertEquals(0, app.getDatabase().getActions().size());
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
