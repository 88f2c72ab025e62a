/*
 * Forwards a click on the dropdown button to the activity's btnDropdownButton handler, logging any
 * exception.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;
import android.view.View.OnClickListener;

class DropdownClickListener  implements OnClickListener {

	final SpotWiFi spotWiFi;
	DropdownClickListener (SpotWiFi spotWiFi) { this.spotWiFi = spotWiFi; }		
	@Override
	public void onClick(View v) {
		try {
			spotWiFi.btnDropdownButton(v);
		} catch (Exception e) {AppContext.logError(e);}
	}
}
