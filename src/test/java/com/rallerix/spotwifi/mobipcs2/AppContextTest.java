package com.rallerix.spotwifi.mobipcs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The central object: its log as the log view and the diagnostics read it, its settings. */
@RunWith(RobolectricTestRunner.class)
public class AppContextTest {

	@Before
	public void setUp() throws Exception {
		TestApp.start();
	}

	@Test
	public void logIsReadBackWholeAndFiltered() throws Exception {
		AppContext.getInstance(RuntimeEnvironment.getApplication());
		AppContext.setTag("UI");
		AppContext.log("SVR hotspot download started");
		AppContext.log("CAP portal seen");
		AppContext.logException(new IllegalStateException("boom"));

		String all = AppContext.readLog();
		assertTrue(all.contains(":: SVR hotspot download started"));
		assertTrue(all.contains(":: UNEXPECTED "));
		String[] entries = all.split("\r\n\r\n");
		assertTrue(entries.length >= 3);

		String filtered = AppContext.readLog("portal");
		assertTrue(filtered.contains("CAP portal seen"));
		assertFalse(filtered.contains("SVR hotspot"));
	}

	@Test
	public void settingWrittenUnderOneNameIsReadUnderAnotherAfterRecreation() throws Exception {
		AppContext app = AppContext.getInstance(RuntimeEnvironment.getApplication());
		app.getSettings().setDistanceUnit(Language.ENGLISH);
		app.destroy();

		AppContext again = AppContext.getInstance(RuntimeEnvironment.getApplication());
		assertTrue(again != app);
		assertEquals(Language.ENGLISH, again.settings().getDistanceUnit());
		assertEquals(Language.ENGLISH, again.getMapSettings().getDistanceUnit());
	}
}
