package com.rallerix.spotwifi.mobipcs2;

/**
 * Waits for a connected link past any captive portal, compares ambient and load speeds with
 * owner.threshold, reports to the approval manager, then keeps checking while connected. A
 * negative owner.speed is an ambient reading and a positive one a load result; comparisons use the
 * absolute value.
 */
class SpeedCheckThread extends Thread {
	
	final SpeedTester owner;
	
	SpeedCheckThread(SpeedTester owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		
		AppContext.registerThread("SpeedCheck");
		AppContext.log("Start Speed Check Thread");
		
		try {
			
			Long startTicks = AppContext.getTicks();
			String engUrl = "";
			String spanUrl = "";
			
			SessionInfo engSession = owner.app.getDatabase().getSession("speedtest");
			if (engSession != null) engUrl = engSession.token;

			SessionInfo spanSession = owner.app.getDatabase().getSession("speedtest2");
			if (spanSession != null) spanUrl = spanSession.token;

			// Make sure connected before we start checking the speed
			if (!owner.app.getWifiMonitor().isWifiActive() || !owner.app.getPortalMonitor().isCheckComplete() || owner.app.getPortalMonitor().isCaptive()) {

				// Wait until the connection has been stable for the checkWindow period, or has just become usable
				while (startTicks > AppContext.getTicks() - owner.checkWindow || AppContext.isPaused() || !owner.app.getPortalMonitor().isCheckComplete() || owner.app.getPortalMonitor().isCaptive()) {

					// Starts at once when Wi-Fi, internet reachability and the portal check all
					// pass; otherwise polls every pollDelay until checkWindow has passed.
					if (owner.app.getWifiMonitor().isWifiActive() && owner.app.getServerClient().isInternetReachable() && owner.app.getPortalMonitor().isCheckComplete() && !owner.app.getPortalMonitor().isCaptive()) {
						// Start the check now with connected state
						startTicks = AppContext.getTicks();
						AppContext.log("Starting speed check");
						break;
					}
					sleep(owner.pollDelay);
				}

				// Give up unless connected and past the captive portal
				if (!owner.app.getWifiMonitor().isConnected() || !owner.app.getPortalMonitor().isCheckComplete() || owner.app.getPortalMonitor().isCaptive()) {
					// Returning here still runs finally, which clears checking.
					return;
				}
			}

			// Only wait while ensuring connection is stable for checkWindow period
			if (owner.app.getWifiMonitor().isWifiActive()) startTicks = AppContext.getTicks();
			// Set when any load returns a positive speed.
			Boolean loaded = false;
			while (owner.app.getWifiMonitor().isConnected() && (startTicks > AppContext.getTicks() - owner.checkWindow || !owner.app.getPortalMonitor().isCheckComplete() || owner.app.getPortalMonitor().isCaptive())) {

				if (owner.app.getPortalMonitor().isCaptive()) {
					// Wait when captive portal
					AppContext.log("Waiting for captive portal to be signed in");
					sleep(owner.portalDelay);
				} else {

					// Check ambient speed
					Long ambient = owner.measureAmbientSpeed();
					// Keeps the larger magnitude, storing ambient as negative: speed -50000 with
					// ambient 80000 gives -80000.
					owner.speed = (Math.abs(owner.speed) > ambient) ? owner.speed : -ambient;
					// A forced check skips every early exit.
					if (!owner.forced && Math.abs(owner.speed) > owner.threshold) {
						AppContext.log("Check complete: Ambient speed is above the threshold of " +
							AppContext.formatSpeed(owner.threshold, 1));
						break;
					}

					// Stop once disconnected or the check window has passed
					if (!owner.app.getWifiMonitor().isConnected() || startTicks < AppContext.getTicks() - owner.checkWindow) break;

					// Check engUrl load speed
					Long loadSpeedEng = owner.measureLoadSpeed(engUrl, owner.defaultLoadDuration, owner.threshold);
					if (loadSpeedEng > 0) loaded = true;

					// Short circuit if target hit
					owner.speed = (Math.abs(owner.speed) > loadSpeedEng) ? owner.speed : loadSpeedEng;
					if (!owner.forced && Math.abs(owner.speed) > owner.threshold) {
						AppContext.log("Check complete: Loaded speed to primary source is above the threshold of " +
							AppContext.formatSpeed(owner.threshold, 1));
						break;
					}

					// Stop once disconnected or the check window has passed
					if (!owner.app.getWifiMonitor().isConnected() || startTicks < AppContext.getTicks() - owner.checkWindow) break;

					// With no secondary URL, waits portalDelay and starts the cycle again.
					if (spanUrl.length() <= 0) {
						// Short-circuit second check
						sleep(owner.portalDelay);
						continue;
					}

					// Check spanUrl
					Long loadSpeedSpan = owner.measureLoadSpeed(spanUrl, owner.defaultLoadDuration, owner.threshold);
					if (loadSpeedSpan > 0) loaded = true;

					owner.speed = (Math.abs(owner.speed) > loadSpeedSpan) ? owner.speed : loadSpeedSpan;
					if (!owner.forced && Math.abs(owner.speed) > owner.threshold) {
						AppContext.log("Check complete: Loaded speed to secondary source is above the threshold of " +
							AppContext.formatSpeed(owner.threshold, 1));
						break;
					}

					// Stop once disconnected or the check window has passed
					if (!owner.app.getWifiMonitor().isConnected() || startTicks < AppContext.getTicks() - owner.checkWindow) break;

					// Loaded speeds didn't meet the bar, so check again
					sleep(owner.portalDelay);
				}
			}

			// If no load test produced a result, run one more with a longer duration
			if (owner.app.getWifiMonitor().isConnected() && !owner.app.getPortalMonitor().isCaptive() && owner.forced == false &&
				Math.abs(owner.speed) < owner.threshold && !loaded) {
				// One last load with longLoadDuration (10000 ms), only when no load gave a
				// positive result and the threshold wasn't reached.
				AppContext.log("Failed to measure loaded speed, attempt one more time with a longer duration");
				Long loadSpeed = owner.measureLoadSpeed(engUrl, owner.longLoadDuration, owner.threshold);
				owner.speed = (Math.abs(owner.speed) > loadSpeed) ? owner.speed : loadSpeed;
			}
			
			// The initial check ends here; the thread continues with ongoing checks.
			owner.checking = false;

			// A forced check reports 1 instead of the measured speed.
			owner.app.getApprovalManager().setSpeed(owner.forced ? 1 : owner.speed);
			
			if (owner.forced || Math.abs(owner.speed) <= owner.threshold) {

				AppContext.log("Speed check failed to achieve threshold of " + AppContext.formatSpeed(owner.threshold, 1) +
						", so keep doing ongoing speed check until it passes");
				
				Boolean engFailed = false;

				// While engFailed is false, each pass measures ambient speed and waits retryDelay
				// (5000 ms); it ends on passing the threshold or disconnecting.
				while (owner.app.getWifiMonitor().isConnected()) {
					
					if (owner.app.getPortalMonitor().isCaptive()) {
						// Wait when captive portal
						AppContext.log("Waiting for captive portal to be signed in");
						sleep(owner.portalWaitDelay);
					} else {
						
						// Check ambient speed
						Long ambient = owner.measureAmbientSpeed();
						owner.speed = (Math.abs(owner.speed) > ambient) ? owner.speed : -ambient;
						owner.app.getApprovalManager().setSpeed(owner.forced ? 1 : owner.speed);
						if (!owner.forced && Math.abs(owner.speed) > owner.threshold) {
							AppContext.log("Check complete: Ambient speed is above the threshold of " +
									AppContext.formatSpeed(owner.threshold, 1));
							break;
						}

						// Check engUrl load speed
						if (engFailed) {
							Long engLoad = owner.measureLoadSpeed(engUrl, owner.defaultLoadDuration, owner.threshold);
							owner.speed = (Math.abs(owner.speed) > engLoad) ? owner.speed : engLoad;
							owner.app.getApprovalManager().setSpeed(owner.forced ? 1 : owner.speed);
							if (!owner.forced && Math.abs(owner.speed) > owner.threshold) {
								AppContext.log("Check complete: Loaded speed to primary source is above the threshold of " +
										AppContext.formatSpeed(owner.threshold, 1));
								break;
							}

							sleep(owner.loadedRetryDelay);
						} else {
							sleep(owner.retryDelay);
						}
					}
				}
			}
			
			// Runs after either outcome: refreshes ambient speed every ongoingDelay (120000 ms)
			// until disconnected or interrupted.
			while (owner.app.getWifiMonitor().isConnected()) {
				if (owner.app.getPortalMonitor().isCaptive()) {

					// Wait when captive portal
					AppContext.log("Waiting for captive portal to be signed in");
					sleep(owner.portalWaitDelay);
				} else {
					
					// Passed threshold, so still do ongoing check
					Long ambient = owner.measureAmbientSpeed();
					owner.speed = (Math.abs(owner.speed) > ambient) ? owner.speed : -ambient;
					owner.app.getApprovalManager().setSpeed(owner.forced ? 1 : owner.speed);
					sleep(owner.ongoingDelay);
				}
			}

		} catch (InterruptedException ie) {
		
		} catch (Exception e) {
			
			AppContext.logException(e);
			
		} finally {
			// Cleared under the same LOCK used by startCheckThread and stopCheck.
			synchronized(SpeedTester.LOCK) {
				owner.checkThread = null;
				owner.checking = false;
			}

			AppContext.log("End Speed Check Thread");
			
			AppContext.unregisterThread();
		}
	}
}
