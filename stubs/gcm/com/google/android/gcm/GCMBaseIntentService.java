// Stand-in for com.google.android.gcm.GCMBaseIntentService (the GCM client library): a plain
// stand-in written from the app's calls. The callbacks carry the names the app overrides:
// a = registered, b = unregistered, c = error.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	protected abstract void a(Context context, String registrationId);

	protected abstract void b(Context context, String registrationId);

	protected abstract void c(Context context, String errorId);

	protected abstract void onMessage(Context context, Intent intent);

	protected void onDeletedMessages(Context context, int total) {
	}

	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
			String error = intent.getStringExtra("error");
			if (intent.getStringExtra("registration_id") != null)
				a(this, intent.getStringExtra("registration_id"));
			else if (intent.getStringExtra("unregistered") != null)
				b(this, intent.getStringExtra("unregistered"));
			else if ("SERVICE_NOT_AVAILABLE".equals(error))
				onRecoverableError(this, error);
			else
				c(this, error);
		} else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
			String total = intent.getStringExtra("total_deleted");
			if ("deleted_messages".equals(intent.getStringExtra("message_type")))
				onDeletedMessages(this, total != null ? Integer.parseInt(total) : 0);
			else
				onMessage(this, intent);
		}
	}
}
