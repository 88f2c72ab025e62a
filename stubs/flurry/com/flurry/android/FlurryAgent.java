// Stand-in for com.flurry.android.FlurryAgent (the Flurry analytics agent): a plain stand-in
// written from the app's calls. Sends nothing; it only logs.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	public static void onStartSession(Context context, String apiKey) {
		Log.d(TAG, "session started");
	}

	public static void onEndSession(Context context) {
		Log.d(TAG, "session ended");
	}

	public static void setVersionName(String versionName) {
		Log.d(TAG, "version " + versionName);
	}

	public static void logEvent(String eventId) {
		Log.d(TAG, "event " + eventId);
	}
}
