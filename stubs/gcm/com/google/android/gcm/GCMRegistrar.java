// Stand-in for com.google.android.gcm.GCMRegistrar (the GCM client library): a plain stand-in
// written from the app's calls, under the names the app calls. Registering makes an id locally,
// keeps it, and hands it to the app's GCMIntentService as a REGISTRATION intent.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

	// The two checks the app makes before registering; the stand-in needs nothing from the device
	// or the manifest, so both pass.
	public static void a(Context context) {
	}

	public static void b(Context context) {
	}

	public static String getRegistrationId(Context context) {
		return preferences(context).getString("regId", "");
	}

	public static void register(Context context, String... senderIds) {
		String id = "stand-in-" + UUID.randomUUID().toString();
		preferences(context).edit().putString("regId", id).commit();
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTRATION");
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		intent.putExtra("registration_id", id);
		context.startService(intent);
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}
}
