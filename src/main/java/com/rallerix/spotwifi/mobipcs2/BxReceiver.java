/*
 * Gates, configures and queues the broadcasts the app receives. When neither the app context nor
 * the tracking service is running and the broadcast is not BOOT_COMPLETED, a start time kept in
 * shared preferences allows a full start at most once every 30 minutes. Inside that window it only
 * removes a newly approved wifi network, turns wifi off and returns. Otherwise it attaches the
 * AppContext, sets up BxLibrary once from stored preferences, and handles ACTION_RECEIVED,
 * START_SERVICE and STOP_SERVICE broadcasts directly. Other broadcasts go into a static queue, and
 * the call that creates that queue also launches ReceiverInitTask.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class BxReceiver extends BroadcastReceiver {

	/**
	 * Static, so the locks, the queue and lastIntent are shared by every receiver instance in the
	 * process; pendingIntents stays null until the first broadcast reaches the queueing step.
	 */
	final static Object initLock = new Object();
	final static Object queueLock = new Object();
	static LinkedList<Intent> pendingIntents = null;
	static Intent lastIntent = null;

	Long lastRunTicks = 0L;
	/**
	 * 12 hours in milliseconds: 12 * 3,600,000 = 43,200,000.
	 */
	Long intervalMillis = 12 * (60 * 60000L);
	android.os.Handler handler = new android.os.Handler();
	Runnable pollTask = new ReceiverRetryTask(this);

	@SuppressWarnings("deprecation")
	@Override
	public void onReceive(Context context, Intent intent) {
		try {

			AppContext.info("UI");
			try {
				if ((AppContext.current() == null) || (BxService.isServiceRunning(context) == false)) {
					// The ternary is inverted, so boot is true only for a non-null BOOT_COMPLETED
					// action; boot broadcasts skip the 30-minute throttle.
					boolean boot = (intent == null) || (intent.getAction() == null)
							|| (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) == false) ? false : true;
					if (boot == false) {

						// The preference file is named after the package, except that one package
						// name maps to a fixed folder name.
						String appFolder = context.getPackageName();
						if (appFolder.equals("com.rallerix.spotwifi")) {
							appFolder = "RalleRix";
						}
						SharedPreferences sp = context.getSharedPreferences(appFolder, 0);
						SharedPreferences.Editor editor = sp.edit();
						Long lastStartTicks = sp.getLong("ReceiverStartTicks", 0L);
						Long waitInterval = 30L * 60000;
						// Called again too soon: only clean up a newly approved network, then stop
						if ((System.currentTimeMillis() - lastStartTicks) < waitInterval) {
							Long nextRun = waitInterval - (System.currentTimeMillis() - lastStartTicks);
							String lastApprovedSSID = sp.getString("ApprovedSSID", "");
							Boolean lastApprovedCreated = sp.getBoolean("ApprovedCreated", false);
							Long lastApprovedTicks = sp.getLong("ApprovedTicks", 0L);
							Long receiverApprovedTicks = sp.getLong("ReceiverApprovedTicks", 0L);
							// ApprovedTicks is copied into ReceiverApprovedTicks below, so each
							// approval is cleaned up at most once, however often the receiver
							// fires in the window.
							if ((lastApprovedSSID.length() > 0) && (lastApprovedCreated) && (lastApprovedTicks.equals(receiverApprovedTicks) == false)) {
								editor.putLong("ReceiverApprovedTicks", lastApprovedTicks);
								editor.putLong("EnabledWifiTicks", 0L);
								editor.commit();
								WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
								// Configured SSIDs carry surrounding quotes, so the stored name is
								// quoted before the case-insensitive match; only the first match
								// is removed.
								String findSSID = "\"" + lastApprovedSSID + "\"";
								List<WifiConfiguration> configList = wifiManager.getConfiguredNetworks();
								if (configList != null) {
									for (WifiConfiguration config : configList) {
										String configSSID = (config.SSID != null? config.SSID : "");
										if (configSSID.equalsIgnoreCase(findSSID)) {
											wifiManager.removeNetwork(config.networkId);
											wifiManager.saveConfiguration();
											break;
										}
									}
								}
								wifiManager.setWifiEnabled(false);
							}
							return;

						} else {
							// The start time is stored only when the throttle lets the call
							// through, so the 30-minute window counts from the last full start.
							editor.putLong("ReceiverStartTicks", System.currentTimeMillis());
							editor.commit();
						}
					}
				}
			} catch (Exception ignore) {
			}

			AppContext appContext = AppContext.attach(context);
			try {
				String bxToken = appContext.getPref("bx_app_token", "");
				// Runs only when a token is stored and the library is not yet initialized in this
				// process.
				if ((bxToken.length() > 0) && (BxLibrary.isInitialized() == false)) {
					BxLibrary bx = new BxLibrary(context, bxToken);
					String bxUsername = appContext.getPref("bx_username", "");
					String bxPassword = appContext.getPref("bx_password", "");
					if (bxUsername.length() > 0) {
						bx.setCredentials(bxUsername, bxPassword);
					}
					// These preferences are strings, and anything other than exactly "false"
					// enables the feature.
					String bxEnableWifiManagement = appContext.getPref("bx_enable_radio_management", "true");
					String bxEnableCaptivePortalWifiManagement = appContext.getPref("bx_enable_captive_sign_in", "true");
					if (bxEnableWifiManagement.equals("false")) {
						bx.setAutoConnect(false);						
					} else {
						bx.setAutoConnect(true);
					}
					if (bxEnableCaptivePortalWifiManagement.equals("false")) {
						bx.setEnabled(false);						
					} else {
						bx.setEnabled(true);
					}
					String bxStart = appContext.getPref("bx_start", "true");
					if (bxStart.equals("true")) {
						bx.start();
					}
					if (intent != null) {
						if (intent.getAction() != null) {
							AppContext.debug("INITIALIZE INTENT: " + intent.getAction());
						}
					}
				}
			} catch (Exception ex) {				
				AppContext.logError(ex, false);
			}

			if (intent != null) {
				if (intent.getAction() != null) {
					// endsWith lets the action carry any prefix.
					if (intent.getAction().endsWith("ACTION_RECEIVED")) {
						String version = intent.getStringExtra("VERSION");
						if (version == null) {
							version = "";
						}
						String from = intent.getStringExtra("FROM");
						if (from == null) {
							from = "NA";
						}
						if ((from.length() > 0) && (version.length() > 0)) {
						}

						// A missing FROM becomes "NA", which never equals the package name, so
						// such broadcasts are still processed; only the app's own broadcasts are
						// ignored.
						if (!from.equals(AppContext.context().getPackageName())) {
							AppContext.debug("INTENT: Action received in " + AppContext.context().getPackageName() + " from " + from);
							appContext.processor().processResponses();
						}
					}
					// START_SERVICE and STOP_SERVICE return here and are never queued.
					if (intent.getAction().endsWith("START_SERVICE")) {
						AppContext.debug("INTENT: Start service");
						if (appContext.isEnabled() == false) {
							appContext.setEnabled(true);
						}
						appContext.wifiApproval().resumeAutoWifi();
						try {
							if (BxService.isServiceRunning(context) == false) {
								AppContext.debug("Start service from Receiver.onReceive");
								BxService.startTracking(context);
							}
						} catch (Exception e) {
							AppContext.logError(e, false);
						}						
						return;
					}					
					if (intent.getAction().endsWith("STOP_SERVICE")) {
						AppContext.debug("INTENT: Stop service");
						if (appContext.isEnabled()) {
							appContext.setEnabled(false);
						}
						appContext.wifiApproval().suspendAutoWifi(Long.MAX_VALUE, 0);						
						try {
							if (appContext.settings().isEnabled()) {
								SpotSettings approvedHotspot = appContext.wifiApproval().getApprovedHotspot();								
								if ((approvedHotspot != null) && (approvedHotspot.type == HotspotType.MANAGED)) {
									appContext.wifiApproval().finishApproval(1010, 2L);
								}
							}
							if (BxService.isServiceRunning(context)) {
								AppContext.debug("Stop service from Receiver.onReceive");
								BxService.stopTracking(context);
							}
						} catch (Exception e) {
							AppContext.logError(e, false);
						}						
						return;
					}
				}
			}
			
			Boolean inititalizeReceiver = false;
			synchronized (queueLock) {
				if (pendingIntents == null) {
					pendingIntents = new LinkedList<Intent>();
					inititalizeReceiver = true;
				}
				// The queue is capped at 128 entries; broadcasts arriving while it is full are
				// dropped.
				if (pendingIntents.size() < 128) {
					// A null intent or an intent with no action gives an empty action and is never
					// queued.
					Boolean allowQueue = (intent != null) && (intent.getAction() != null);
					String action = allowQueue ? intent.getAction() : "";
					// Frequent wifi/connectivity broadcasts are queued only once at a time
					if ((action.equals(android.net.wifi.WifiManager.RSSI_CHANGED_ACTION)) || (action.equals(android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) ||
							(action.equals(android.net.wifi.WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) ||
							(action.equals(android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION)) ||
							(action.equals(android.net.ConnectivityManager.CONNECTIVITY_ACTION))) {
						// One of these frequent actions is dropped if it matches lastIntent or any
						// entry already waiting, so at most one copy is queued.
						if ((lastIntent != null) && (lastIntent.getAction().equals(action))) {
							allowQueue = false;
						} else {
							for (Intent qIntent : pendingIntents) {
								if (qIntent.getAction().equals(action)) {
									allowQueue = false;
									break;
								}
							}
						}				
					}
					if (allowQueue) {
						pendingIntents.add(intent);
					}
				}
			}
			// Only the call that created the static queue starts the init task, so it runs once
			// per process.
			if (inititalizeReceiver) {
				new ReceiverInitTask(this, appContext, context).execute();
			}
			return;
		} catch (Exception ex) {
			// Any failure is logged and onReceive returns normally.
			AppContext.logError(ex, false);
		}
	}

}
