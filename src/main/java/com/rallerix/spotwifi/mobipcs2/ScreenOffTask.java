/*
 * Responds to the screen turning off on a background thread. It clears the pending connect flag,
 * sets a forced suspend and runs the approval manager's Wi-Fi check.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.os.AsyncTask;

class ScreenOffTask extends AsyncTask<Void, Void, Void> {

	final WifiApprovalManager owner;	
	ScreenOffTask (WifiApprovalManager owner) { this.owner = owner; }
    protected Void doInBackground(Void...arg0) {
	    AppContext.beginTask("ScreenOff");
	    try {
			// Both flags are set before runWifiCheck so the check sees the suspended state.
			owner.connectPending = false;
			owner.forceSuspend = true;
			owner.runWifiCheck();
	    } catch (Exception e) {AppContext.logError(e);} 		    
	    AppContext.endTask();
	    return null;
	}    	
}
