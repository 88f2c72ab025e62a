/*
 * Drains the receiver's shared queue of pending intents one at a time on a background thread,
 * holding BxReceiver.initLock throughout. For each intent it starts the tracking service if needed
 * and routes screen, scan, supplicant, network and signal-strength broadcasts to the approval
 * manager and network state. It may then refresh the scan tracker. queueLock guards the queue,
 * which is set to null when it runs dry and cleared again, together with lastIntent, on exit.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

class ReceiverInitTask extends AsyncTask<Void, Void, Void>
{
	final BxReceiver receiver;
	final AppContext appContext;
	final Context context;

	ReceiverInitTask(BxReceiver receiver, AppContext appContext, Context context)
	{
		this.receiver = receiver;
		this.appContext = appContext;
		this.context = context;
	}

	protected Void doInBackground(Void... ignore)
	{
		AppContext.traceEnter("Receiver");

		// initLock stops two of these tasks from processing intents at the same time.
		synchronized (BxReceiver.initLock) {
			try {
				Integer queuedIntents = 1;

				while (true) {
					Intent intent;

					// take the next queued intent, or stop when the queue is empty
					synchronized (BxReceiver.queueLock) {
						// The queue must be non-null on entry; otherwise the NullPointerException
						// is caught below, and the task ends after logging it.
						intent = BxReceiver.pendingIntents.poll();
						if (intent == null) {
							// The empty check and the nulling happen in one queueLock block, so
							// other holders of queueLock never see an empty queue that is still
							// non-null.
							BxReceiver.pendingIntents = null;
							break;
						}
						BxReceiver.lastIntent = intent;
					}

					++queuedIntents;

					// Intents that arrive before the app context and its managers exist are taken
					// off the queue and dropped.
					if ((appContext != null)
							&& (appContext.getApprovalManager() != null)
							&& (appContext.getNetworkState() != null)
							&& (appContext.getScanTracker() != null)) {

						if ((intent != null) && (intent.getAction() != null) && intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
							AppContext.log("INTENT: Boot completed");
							// After boot, the receiver's poll task is scheduled on its handler to
							// run 60 seconds later.
							receiver.handler.postDelayed(receiver.pollTask, 60000L);
						}

						// each time an intent appears, make sure the service is running
						if (!((appContext.getApprovalManager().getAutoSuspendTicksLeft() == Long.MAX_VALUE) || !appContext.isMonitoringEnabled())) {
							// Reached only when auto-suspend ticks left is not Long.MAX_VALUE and
							// monitoring is enabled; otherwise both the service check and the
							// action routing are skipped.
							boolean running;
							try {
								running = BxService.isServiceRunning(context);
								if (!running) {
									AppContext.log("Start service from Receiver.onReceive");
									BxService.startTracking(context);
								}
							} catch (Exception e) {
								// A failure to check or start the service is logged without
								// stopping the routing of this intent.
								AppContext.logException(e, false);
							}

							if ((intent != null) && (intent.getAction() != null)) {

								if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
									// On screen on, service work is restarted before the context
									// and the approval manager react.
									BxService.restartWork();
									appContext.prepareScreenOn();
									appContext.getApprovalManager().onScreenOn();
								} else {
									if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
										appContext.prepareScreenOff();
										appContext.getApprovalManager().onScreenOff();
									} else {
										if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
											appContext.getNetworkState();
											WifiHelper.setLastTimestamp(AppContext.now());
											appContext.getApprovalManager().onScanResultsReceived();
										} else {
											if (intent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
												SupplicantState state = intent.getParcelableExtra("newState");
												NetworkInfo.DetailedState networkState = WifiInfo.getDetailedStateOf(state);

												int error = intent.getIntExtra("supplicantError", 0);
												// The network state is refreshed first and approval
												// is rechecked next; a full cycle follows only when
												// the supplicant is obtaining an address or is
												// disconnected.
												appContext.getNetworkState().refreshState();
												appContext.getApprovalManager().checkApproval();

												if ((networkState == NetworkInfo.DetailedState.OBTAINING_IPADDR) || (networkState == NetworkInfo.DetailedState.DISCONNECTED)) {
													appContext.getApprovalManager().runCycle();
												}
											} else {
												if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)
														|| intent.getAction().equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
													appContext.getNetworkState().refreshState();

													appContext.getApprovalManager().checkApproval();

													// Only a supplicant connection change, not a network
													// state change, also calls onWifiStateChanged.
													if (intent.getAction().equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
														appContext.getApprovalManager().onWifiStateChanged();
													}
												} else {
													if (intent.getAction().equals(WifiManager.RSSI_CHANGED_ACTION)) {
														// The RSSI comes from the current connection info,
														// not from the intent's extras.
														WifiManager wifi = (WifiManager) AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
														if (null != wifi) {
															WifiInfo info = wifi.getConnectionInfo();
															int signalStrength = info.getRssi();
															appContext.getApprovalManager().checkSignalStrength(signalStrength);
														}
													}
												}
											}
										}
									}
								}
							}
						}

						// refresh the scan tracker when its last scan is newer than the last run but older than the interval
						if (appContext.getScanTracker().getLastTicks() > receiver.lastRunTicks) {
							if (appContext.getScanTracker().getLastTicks() < (AppContext.now() - receiver.intervalMillis)) {
								// With lastRunTicks 1000, an interval of 60000 and now at 100000,
								// a last scan at 30000 triggers a refresh and becomes the new
								// lastRunTicks, while a scan at 50000 is too recent.
								receiver.lastRunTicks = appContext.getScanTracker().getLastTicks();
								appContext.getScanTracker().refresh();
							}
						}
					}
				}
			} catch (Exception e) {
				// Any exception ends the whole drain loop, and the cleanup below then discards the
				// intents still queued.
				AppContext.logError(e);
			}
		}

		synchronized (BxReceiver.queueLock) {
			// Runs after initLock is released, whether the loop ended normally or through an
			// exception.
			BxReceiver.pendingIntents = null;
			BxReceiver.lastIntent = null;
		}

		AppContext.traceExit();
		return null;
	}

}
