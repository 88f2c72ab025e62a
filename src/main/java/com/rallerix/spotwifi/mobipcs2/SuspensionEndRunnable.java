package com.rallerix.spotwifi.mobipcs2;

/**
 * Posted for the end of a suspension. Each run creates a new task, because an AsyncTask can
 * execute only once.
 */
class SuspensionEndRunnable implements Runnable {
	final WifiApprovalManager owner;

	SuspensionEndRunnable(WifiApprovalManager owner) {
		this.owner = owner;
	}

	public void run() {
		try {
			new CheckSuspensionTask(owner).execute();
		} catch (Exception e) {
			AppContext.logException(e);
		}
	}
}
