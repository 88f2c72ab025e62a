package com.rallerix.spotwifi.mobipcs2;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;

import spotwifi.server.GeocoderHandler;
import spotwifi.server.PortalHandler;
import spotwifi.server.SpeedFileHandler;
import spotwifi.server.StandInServer;

/**
 * Test support: the server stand-in (with its portal and geocoder) on loopback, the app's settings
 * pointed at it, and the app's statics cleared, since they outlive a test in Robolectric's sandbox.
 */
final class TestApp {
	static StandInServer server = null;
	static PortalHandler portal = null;
	static GeocoderHandler geocoder = null;
	static ActivityController<SpotWiFi> launched = null;
	static SpeedFileHandler speedFile = null;

	static StandInServer start() throws Exception {
		if (server == null) {
			server = new StandInServer();
			portal = PortalHandler.register(server);
			geocoder = GeocoderHandler.register(server);
			speedFile = SpeedFileHandler.register(server);
			System.setProperty("spotwifi.server", server.getUrl());
			System.setProperty("spotwifi.probe", server.getUrl() + "portal/probe");
			System.setProperty("spotwifi.geocoder", server.getUrl() + GeocoderHandler.PATH.substring(1));
		}
		// The previous test's screen ends as Android ends it, so its threads stop with it.
		if (launched != null) {
			try {
				launched.pause().stop().destroy();
			} catch (Exception e) {
			}
			launched = null;
		}
		// The previous test's service threads end as the service's onDestroy ends them, and this test
		// waits for them: a pass still under way would make the app's instance anew on the old service.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread instanceof WorkThread || thread instanceof SleepThread) {
				thread.interrupt();
				thread.join(60000);
			}
		AppContext current = AppContext.current();
		if (current != null)
			current.destroy();
		// The previous test's engine schedules no more approval passes, and its background tasks
		// run out: a late one joining a network would write into Robolectric's connectivity state,
		// which all tests share.
		if (SpotWiFi.core != null) {
			Handler engine = SpotWiFi.core.getApprovalManager().handler;
			engine.removeCallbacksAndMessages(null);
			FutureTask<Void> drained = new FutureTask<Void>(() -> null);
			AsyncTask.SERIAL_EXECUTOR.execute(drained);
			waitFor(() -> drained.isDone(), 60000);
			engine.removeCallbacksAndMessages(null);
			ShadowConnectivityManager.reset();
		}
		SpotWiFi.core = null;
		SpotWiFi.appContext = null;
		return server;
	}

	/** Launches the activity as Android would, with the given action (null: the launcher). */
	static SpotWiFi launch(String action) {
		Intent intent = action == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER) : new Intent(action);
		launched = Robolectric.buildActivity(SpotWiFi.class, intent).setup();
		return launched.get();
	}

	/** Runs the main looper for a time, letting background threads answer in between. */
	static void idle(long millis) throws Exception {
		for (long t = 0; t < millis; t += 100) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		}
	}

	/**
	 * Idles the main looper until the condition holds or the time is up, giving background threads
	 * as much real time as the looper moves on; returns the condition.
	 */
	static boolean waitFor(java.util.concurrent.Callable<Boolean> condition, long millis) throws Exception {
		for (long t = 0; t < millis; t += 100) {
			if (condition.call())
				return true;
			idle(100);
			Thread.sleep(90);
		}
		return condition.call();
	}

	static void click(SpotWiFi activity, int id) {
		View view = activity.findViewById(id);
		view.performClick();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
