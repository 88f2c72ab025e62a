package com.rallerix.spotwifi.mobipcs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The launch as Android makes it. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	@Before
	public void setUp() throws Exception {
		TestApp.start();
		ConnectJobsTest.freshContext();
	}

	@Test
	public void launcherShowsSplashThenTermsAndStoresFirstRunMarkers() throws Exception {
		ActivityController<SpotWiFi> controller = Robolectric.buildActivity(SpotWiFi.class, new android.content.Intent(android.content.Intent.ACTION_MAIN)).setup();
		SpotWiFi activity = controller.get();
		assertNotNull(activity.findViewById(R.id.imgSplash));

		TestApp.idle(3000);
		assertNull(activity.findViewById(R.id.imgSplash));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutAcceptTerms).getVisibility());
		assertEquals(AppContext.versionName(), SpotWiFi.core.prefs().getString("Version", ""));
		assertEquals((long) AppContext.buildCode(), (long) SpotWiFi.core.prefs().getInt("BuildCode", -1));
		assertEquals("Started", SpotWiFi.core.prefs().getString("FirstTime", ""));
	}

	@Test
	public void showMapLaunchSkipsTheSplash() throws Exception {
		SpotWiFi activity = TestApp.launch("com.rallerix.spotwifi.mobipcs2.SHOW_MAP");
		assertNull(activity.findViewById(R.id.imgSplash));
		assertTrue(activity.findViewById(R.id.map_view) != null);
	}
}
