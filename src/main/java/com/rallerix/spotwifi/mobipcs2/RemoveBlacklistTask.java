/*
 * Clears completed scouts and purges expired database entries on a background thread. Then, on the
 * main thread, it hides the loading dialog, resets the activity state and starts a scan if Wi-Fi
 * is not connected and not auto-suspended. The activity is reached through the owning click
 * listener's own owner field.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.os.AsyncTask;

class RemoveBlacklistTask extends AsyncTask<Void,Void,Void> {
	final ScanClickListener owner;
	RemoveBlacklistTask(ScanClickListener owner) {
		this.owner = owner;
	}
	@Override protected Void doInBackground(Void... params) {
		return removeBlacklisteds(params);
	}
	@Override protected void onPostExecute(Void result) {
		refreshUi(result);
	}
	protected Void removeBlacklisteds(Void... params) {
		AppContext.logStart("RemoveBlacklisteds");
		try {
			SpotWiFi.core.getApprovalManager().clearCompletedScouts();
			SpotWiFi.core.getDatabase().purgeExpired();
		} catch (Exception e) {
			AppContext.logError(e, false);
		}
		AppContext.logEnd();
		return null;
	}
	protected void refreshUi(Void result) {
		try 
		{	
			owner.owner.hideLoadingDialog();
			
			owner.owner.resetState();

			if (!SpotWiFi.core.getConnectionMonitor().isWifiConnected() && !SpotWiFi.core.getApprovalManager().isAutoSuspended()) {
				owner.owner.startScan();
			}
		}
		catch (Exception err) { AppContext.logException(err); } 
	}
}
