/*
 * Handles the user cancelling a dialog by asking the SpotWiFi activity to dismiss its dialog, then
 * logging the event. Any exception is logged rather than thrown.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;

class CancelDialogListener implements OnCancelListener {

	final SpotWiFi spotWiFi;
	CancelDialogListener (SpotWiFi spotWiFi) { this.spotWiFi = spotWiFi; }		
	@Override
	public void onCancel(DialogInterface dialog) {
		try { 
			spotWiFi.dismissDialog(); 
			AppContext.log(">>> CANCEL DIALOG"); 
		}
		catch(Exception e) {AppContext.logError(e);}
	}
}
