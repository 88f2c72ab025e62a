/*
 * Runs AppContext.commitSettings(false) on a background thread between beginBackgroundTask and
 * endBackgroundTask. commitLock, taken by CommitRunnable, is released first, so a commit asked for
 * during this one can queue another task.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.os.AsyncTask;

class CommitTask extends AsyncTask<Void, Void, Void> {
	final CommitRunnable owner;

	CommitTask(CommitRunnable owner) {
		super();
		this.owner = owner;
	}

	@Override
	protected Void doInBackground(Void... params) {
		AppContext.beginBackgroundTask("CommitSettings");
		try {
			owner.owner.commitLock.release();
			owner.owner.handler.removeCallbacks(owner.owner.commitRunnable);

			owner.owner.commitSettings(false);
		} catch (Exception e) {
			AppContext.logException(e);
		}
		AppContext.endBackgroundTask();
		return null;
	}
}
