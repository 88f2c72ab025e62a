/*
 * Logs a connection state change on a background thread. It records the transition, then logs a
 * specific event for the connecting, sign-in, sign-in-required and connected states.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.os.AsyncTask;

class StateChangedTask extends AsyncTask<ConnectionState, Void, Void> {

	final WifiApprovalManager owner;
	StateChangedTask (WifiApprovalManager owner) { this.owner = owner; }
    protected Void doInBackground(ConnectionState...arg0) {
	    AppContext.beginTask("StateChanged");
	    try {
			// The caller must pass two states, the old one first and the new one second; fewer
			// arguments end in the catch and are logged.
			AppContext.logStateChange(arg0[0], arg0[1]);
			if (arg0[1] ==	ConnectionState.CONNECTING) {
				AppContext.logConnecting();
			}
			else if (arg0[1] ==	ConnectionState.ATTEMPTING_SIGN_IN) {
				AppContext.logAttemptingSignIn();
			}
			else if (arg0[1] ==	ConnectionState.SIGN_IN_REQUIRED) {
				AppContext.logSignInRequired();
			}
			else if (arg0[1] == ConnectionState.CONNECTED) {				
				// For the connected state, the status monitor's last error is logged as well.
				AppContext.logConnected(owner.controller.getStatusMonitor().getLastError());
			}
	    } catch (Exception e) {AppContext.logError(e);} 		    
	    AppContext.endTask();
	    return null;
	}
}
