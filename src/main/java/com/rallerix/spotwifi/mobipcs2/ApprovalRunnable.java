/*
 * Runs one pass of the wifi approval check and decides whether to wait, connect to a known
 * network, request approval, or end the check. A pass first takes the owner's approval lock; when
 * another task holds it, owner.scanApprovalRunnable is reposted after captiveProbeTicks. While
 * auto-suspended with a scan pending, it waits for scan results or for a longer scan. With a
 * recent enough scout, a strong configured network is preferred; failing that, it may report
 * status and starts a RequestApprovalTask. With a stale scout, an active check mode is wound down.
 */
package com.rallerix.spotwifi.mobipcs2;

import java.util.ArrayList;

class ApprovalRunnable implements Runnable {
	final WifiApprovalManager owner;

	ApprovalRunnable(WifiApprovalManager owner) {
		this.owner = owner;
	}

	public void run() {
		// Every path that acquires the lock, including the early returns below, releases it in the
		// finally block.
		if (owner.tryAcquireApproval()) {
			try {
				// Records when this pass ran, before any branch.
				owner.lastCaptiveTicks = AppContext.getTicks();
				if (owner.isAutoSuspended() && owner.controller.getWifi().isScanPending()) {
					// No scan results yet: wait captiveWaitTicks. Calling removeCallbacks before
					// postDelayed keeps a single pending copy queued.
					if (owner.controller.getWifi().getScanResults().size() == 0) {
						AppContext.log("APP Suspended, still waiting for wifi scan");
						owner.handler.removeCallbacks(owner.scanApprovalRunnable);
						owner.handler.postDelayed(owner.scanApprovalRunnable,
								owner.captiveWaitTicks);
						AppContext.log("End Request Approval Task (suspended)");
						return;
					} else if (owner.lastScoutTicks > AppContext.getTicks()
							- owner.scoutPollTicks) {
						// Results exist but the scout started less than scoutPollTicks ago, so it
						// waits captiveRetryTicks for more. Example: ticks 10000, scoutPollTicks
						// 3000 and lastScoutTicks 8000 gives 8000 > 7000, so it waits.
						AppContext.log("APP Suspended, pause and wait for more scan");
						owner.handler.removeCallbacks(owner.scanApprovalRunnable);
						owner.handler.postDelayed(owner.scanApprovalRunnable,
								owner.captiveRetryTicks);
						AppContext.log("End Request Approval Task (suspended)");
						return;
					}
				}
				// The scout window is scoutWaitTicks only when wifi is managed and the state is
				// FAR_CHECK; otherwise it is scoutIntervalTicks.
				Long waitTicks = owner.controller.isWifiManaged().booleanValue()
						&& owner.getState() == CheckMode.FAR_CHECK ? owner.scoutWaitTicks
						: owner.scoutIntervalTicks;
				// Proceeds only when not suspended and the scout is inside the window. Example:
				// ticks 50000, window 20000 and lastScoutTicks 35000 gives 35000 >= 30000, so it
				// proceeds; an older scout takes the else branch.
				if (!owner.isAutoSuspended()
						&& owner.lastScoutTicks >= AppContext.getTicks() - waitTicks) {
					ArrayList hotspots = owner.controller.getWifi()
							.getConfiguredNetworks();
					for (NetworkEntry ap : (ArrayList<NetworkEntry>) owner.controller.getWifi()
							.getScanResults()) {
						// Candidates are access points at or above the minimum signal level that
						// are not the BSSID currently in use, compared case-insensitively.
						if (ap.level >= owner.controller
								.getSettings().getMinSignalLevel()
								&& !owner.controller.getWifi()
										.getBssid().equalsIgnoreCase(
												ap.bssid)) {
							NetworkProfile match = owner.controller.getWifi()
									.findConfigured(ap.ssid, ap.bssid, hotspots);
							// A configured match holds the pass only while the scout is younger
							// than scoutTimeoutTicks; after that the approval request goes ahead
							// even with configured networks in range.
							if (match != null
									&& owner.lastScoutTicks > AppContext
											.getTicks()
											- owner.scoutTimeoutTicks) {
								AppContext.log("APP Waiting for configured wifi to associate before looking for a managed");
								// Starts a connection only when none is in progress or up, so
								// repeated passes do not restart an association.
								if (!owner.controller
										.getWifi().isConnecting()
										&& !owner.controller.getWifi()
												.isConnected())
									owner.controller
											.getWifi()
											.connect(match);
								owner.handler
										.removeCallbacks(owner.scanApprovalRunnable);
								owner.handler
										.postDelayed(
												owner.scanApprovalRunnable,
												owner.captiveRetryTicks);
								AppContext.log("End Request Approval Task (configured)");
								return;
							}
						}
					}
					if (owner.periodicCheckRan
							&& owner.controller
									.getWifi().isWifiEnabled()) {
						// The flag is cleared before reporting, so each periodic check reports
						// status once, and only while wifi is enabled.
						owner.periodicCheckRan = false;
						owner.controller
								.getReporter().report(
										owner.controller
												.getWifi()
												.getStatus(false),
										true);
					}
					new RequestApprovalTask(this).execute();
				} else {
					// Stale scout: only the manual, near and far check modes are wound down; other
					// states just refresh the status and notification.
					if (owner.getState() == CheckMode.MANUAL_CHECK
							|| owner.getState() == CheckMode.NEAR_CHECK
							|| owner.getState() == CheckMode.FAR_CHECK) {
						owner.controller.getNotifier().queueNotification(
								Integer.valueOf(1021),
								"",
								NotificationService.LEVEL_HIGH);
						owner.sendWifiInfo(owner.pendingRecord);
						owner.updateSuspendedSsidTicks();
						// Wifi is turned off only when enabled-wifi ticks are positive or wifi is
						// managed, and only if wifi is on and not locked.
						if (owner.getEnabledWifiTicks() > 0
								|| owner.controller.isWifiManaged()) {
							if (owner.controller.getWifi().isWifiEnabled()
									&& !owner.controller.getWifi()
											.isWifiLocked()) {
								AppContext.log("APP Disabling wifi");
								owner.disableWifi();
							}
						}
						// State is reset last, after the pending record has been sent.
						owner.resetState();
					}
					AppContext.refreshStatus();
					AppContext.refreshNotification();
				}
				return;
			} catch (Exception ex) {
				// Exceptions are logged and not rethrown; this path does not repost the runnable.
				AppContext.logException(ex);
			} finally {
				owner.releaseApproval();
			}
		} else {
			AppContext.log("APP Another approval task is busy");
			owner.handler.removeCallbacks(owner.scanApprovalRunnable);
			owner.handler.postDelayed(owner.scanApprovalRunnable,
					owner.captiveProbeTicks);
			AppContext.log("End Request Approval Task (busy)");
		}
	}
}
