/*
 * Handles Google Cloud Messaging callbacks for the app and keeps the registration id in the
 * preferences under GCMDeviceId. registerWithGcm stores the manager, loads the saved id and
 * registers with the sender id only when GCMRegistrar reports an empty registration id. The
 * callbacks fetch the manager through ensureManager if needed, save or clear the id, and hand
 * received messages to the manager's messaging handler.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.content.Context;
import android.content.Intent;

public class GCMIntentService extends com.google.android.gcm.GCMBaseIntentService {

	/**
	 * Static so registerWithGcm and the callbacks, which run on service instances, share the
	 * manager and the id.
	 */
	private static AppContext manager = null;
	private static String deviceId = "";

	public static void registerWithGcm(AppContext manager) {
		try {
			GCMIntentService.manager = manager;
			deviceId = manager.getPreferences().getString("GCMDeviceId", deviceId);
			com.google.android.gcm.GCMRegistrar.a(AppContext.getContext());
			com.google.android.gcm.GCMRegistrar.b(AppContext.getContext());
			if (com.google.android.gcm.GCMRegistrar.getRegistrationId(AppContext.getContext()).equals("")) {
				AppContext.log("GCM registering");
				com.google.android.gcm.GCMRegistrar.register(AppContext.getContext(), "YOUR_GCM_SENDER_ID");
			} else {
				AppContext.log("GCM already registered");
			}
		} catch (Exception ex) {
			AppContext.log("Unable to register GCM: " + ex.toString());
		}
	}

	// default constructor for the class
	public GCMIntentService() {
		// The same sender id that registerWithGcm passes to register.
		super("YOUR_GCM_SENDER_ID");
	}

	// Called after device is successfully registered with Google Cloud Messaging.
	@Override
	protected void a(Context context, String registrationId) {
		try {
			ensureManager(context);
			deviceId = registrationId;
			manager.getEditor().putString("GCMDeviceId", deviceId);
			manager.commitSettings();
			AppContext.log("GCM device registered: " + deviceId);
		} catch (Exception ex) {
			AppContext.logException(ex);
		}
	}

	// Called after device is unregistered with Google Cloud Messaging.
	@Override
	protected void b(Context context, String registrationId) {
		try {
			ensureManager(context);
			// The cleared id is saved as an empty string, so getGcmDeviceId returns "" after
			// unregistration.
			deviceId = "";
			manager.getEditor().putString("GCMDeviceId", deviceId);
			manager.commitSettings();
			AppContext.log("GCM device unregistered: " + deviceId);
		} catch (Exception ex) {
			AppContext.logException(ex);
		}
	}

	@Override
	protected void onMessage(Context context, Intent message) {
		try {
			ensureManager(context);
			AppContext.log("GCM received message: " + (message != null ? message.getAction() : "no intent"));
			// A null message is logged as "no intent" but is still passed on unchanged.
			manager.getMessaging().handleGcmIntent(message);
		} catch (Exception ex) {
			AppContext.logException(ex);
		}
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		ensureManager(context);
		AppContext.log("GCM received deleted messages notification: " + Integer.toString(total));
	}

	@Override
	public void c(Context context, String messageId) {
		ensureManager(context);
		AppContext.log("GCM received error: " + messageId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		ensureManager(context);
		AppContext.log("GCM received recoverable error: " + errorId);
		// The retry decision is left to the base class.
		return super.onRecoverableError(context, errorId);
	}

	/**
	 * Fetches the manager and the saved id only on the first need. A failure is ignored and leaves
	 * manager null.
	 */
	private void ensureManager(Context context) {
		try {
			if (manager == null) {
				manager = AppContext.getInstance(context);
				deviceId = manager.getPreferences().getString("GCMDeviceId", deviceId);
			}
		}
		catch (Exception ex) {

		}
	}

	/**
	 * Returns the cached id, which is "" until it is loaded from preferences or a registration
	 * arrives.
	 */
	public static String getGcmDeviceId() {
		return deviceId;
	}
}
