/*
 * Background task run after the first-run sign-in page finishes loading. It clears the Wi-Fi
 * controller's processing flag and, if the controller then reports it is idle, posts the
 * activity's saveTask to the activity handler.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.os.AsyncTask;

class PageFinishedTask extends AsyncTask<Void, Void, Void> {

	final SignInWebViewClient owner;

	PageFinishedTask(SignInWebViewClient owner) {
		this.owner = owner;
	}

	@Override
	protected Void doInBackground(Void... params) {
		AppContext.logDebug("OnPageFinished");

		try {
			SpotWiFi.core.getWifiController().setProcessing(false);

			if (!SpotWiFi.core.getWifiController().isProcessing())  {

				// Posting through the handler runs saveTask on the handler's looper rather than on
				// this background thread.
				owner.activity.handler.postDelayed(owner.activity.saveTask, 0);
			}
		} catch(Exception ex) {

			AppContext.logError(ex);
		}
		AppContext.logEnd();

		return null;
	}
}
