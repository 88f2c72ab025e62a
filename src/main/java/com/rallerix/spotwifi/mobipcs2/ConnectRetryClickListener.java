/*
 * On click, hides the activity's sidebar and silently ignores any exception.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;
import android.view.View.OnClickListener;

class ConnectRetryClickListener implements OnClickListener {

	final SpotWiFi spotWiFi;
	ConnectRetryClickListener (SpotWiFi spotWiFi) { this.spotWiFi = spotWiFi; }		
	public void onClick(View v) {
		try {			
			spotWiFi.hideSidebar();		
		} catch (Exception e) {}
	}	
}
