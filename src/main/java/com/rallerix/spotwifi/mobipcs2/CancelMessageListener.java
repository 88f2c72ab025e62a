/*
 * Handles the user cancelling a message box by telling the SpotWiFi activity to dismiss its
 * current message, then logging the event. Exceptions are logged, not thrown.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;

class CancelMessageListener implements OnCancelListener {

	final SpotWiFi spotWiFi;
	CancelMessageListener (SpotWiFi spotWiFi) { this.spotWiFi = spotWiFi; }		
	@Override
	public void onCancel(DialogInterface dialog) {
		try { 
			spotWiFi.dismissMessage(); 
			AppContext.log(">>> CANCEL MESSAGE"); 
		}
		catch(Exception e) {AppContext.logError(e);}
	}
}
