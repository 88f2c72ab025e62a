package com.rallerix.spotwifi.mobipcs2;

class CommitRunnable implements Runnable {
	final AppContext owner;

	CommitRunnable(AppContext owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		try {
			// Clears any further queued copy of this runnable.
			owner.handler.removeCallbacks(owner.commitRunnable);

			// Commit in a background task unless one is already pending
			if (owner.commitLock.tryAcquire()) {
				new CommitTask(this).execute();
			}
		} catch (Exception e) {
			AppContext.logError(e, false);
		}
	}
}
