/*
 * Handles the user cancelling the dropdown by telling the SpotWiFi activity to dismiss its current
 * message, then logging the event. Exceptions are logged, not thrown.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;

class CancelDropdownListener implements OnCancelListener {

	final SpotWiFi spotWiFi;
	CancelDropdownListener (SpotWiFi spotWiFi) { this.spotWiFi = spotWiFi; }		
	@Override
	public void onCancel(DialogInterface dialog) {
		try { 
			spotWiFi.dismissMessage(); 
			AppContext.log(">>> CANCEL DROPDOWN"); 
		}
		catch(Exception e) {AppContext.logError(e);}
	}
}
