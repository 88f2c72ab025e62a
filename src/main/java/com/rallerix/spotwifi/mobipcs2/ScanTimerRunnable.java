package com.rallerix.spotwifi.mobipcs2;

/**
 * One timed scan while scans are recorded; recordScan posts it again after the interval.
 */
class ScanTimerRunnable implements Runnable {
	final WifiApprovalManager owner;

	ScanTimerRunnable(WifiApprovalManager owner) {
		this.owner = owner;
	}

	public void run() {
		try {
			owner.recordScan();
		} catch (Exception e) {
			AppContext.logException(e);
		}
	}
}
