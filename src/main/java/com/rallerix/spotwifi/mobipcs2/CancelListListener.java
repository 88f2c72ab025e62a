/*
 * Handles the user cancelling the list prompt by telling the SpotWiFi activity to dismiss its
 * current message, then logging the event. Exceptions are logged, not thrown.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;

class CancelListListener implements OnCancelListener {

	final SpotWiFi spotWiFi;
	CancelListListener (SpotWiFi spotWiFi) { this.spotWiFi = spotWiFi; }		
	@Override
	public void onCancel(DialogInterface dialog) {
		try { 
			spotWiFi.dismissMessage(); 
			AppContext.log(">>> CANCEL LIST"); 
		} catch (Exception e) {AppContext.logError(e);}
	}
}
