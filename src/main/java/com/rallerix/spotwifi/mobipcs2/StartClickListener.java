/*
 * On click, refreshes the hotspot views, passing true as the first flag, and then resets the
 * activity state, logging any exception.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;
import android.view.View.OnClickListener;

class StartClickListener implements OnClickListener {

	final SpotWiFi spotWiFi;
	StartClickListener (SpotWiFi spotWiFi) { this.spotWiFi = spotWiFi; }
	@Override
	public void onClick(View arg0) {
		try {
			// The order matters: both refresh calls finish before resetState runs.
			spotWiFi.refreshHotspots(true, true);
			spotWiFi.refreshHotspots2();
			spotWiFi.resetState();
		} catch (Exception e) {AppContext.logError(e);}
	}
}
