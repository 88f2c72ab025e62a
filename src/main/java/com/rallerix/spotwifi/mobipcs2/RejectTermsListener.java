/*
 * On rejecting the terms, clears the pending account flag, stops tracking through BxService and
 * closes the activity, logging any exception.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;
import android.view.View.OnClickListener;

class RejectTermsListener implements OnClickListener {

	final SpotWiFi spotWiFi;
	RejectTermsListener (SpotWiFi spotWiFi) { this.spotWiFi = spotWiFi; }		
	@Override
	public void onClick(View v) {
		try {
			AppContext.log(">>> Rejected terms and quit");
			SpotWiFi.core.setAccountPending(false);
			BxService.stopTracking(spotWiFi.context);
			spotWiFi.activity.finish();			
		}
		catch(Exception e) {AppContext.logError(e);}
	}
}
