package com.rallerix.spotwifi.mobipcs2;

/**
 * Starts the engine's periodic pass; runPeriodic posts it again after the period.
 */
class PeriodicCheckRunnable implements Runnable {
	final WifiApprovalManager owner;

	PeriodicCheckRunnable(WifiApprovalManager owner) {
		this.owner = owner;
	}

	public void run() {
		try {
			owner.runPeriodic();
		} catch (Exception e) {
			AppContext.logException(e);
		}
	}
}
