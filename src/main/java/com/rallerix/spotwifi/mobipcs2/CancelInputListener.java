/*
 * Handles the user cancelling the input prompt by telling the SpotWiFi activity to dismiss its
 * current message, then logging the event. Exceptions are logged, not thrown.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;

class CancelInputListener implements OnCancelListener {

	final SpotWiFi spotWiFi;
	CancelInputListener (SpotWiFi spotWiFi) { this.spotWiFi = spotWiFi; }		
	@Override
	public void onCancel(DialogInterface dialog) {
		try { 
			spotWiFi.dismissMessage(); 
			AppContext.log(">>> CANCEL INPUT");
		} 
		catch(Exception e) {AppContext.logError(e);}
	}	
}
