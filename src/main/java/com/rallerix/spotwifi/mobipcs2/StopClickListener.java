/*
 * On click, refreshes the hotspot views, passing false as the first flag, and then resets the
 * activity state, logging any exception.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;
import android.view.View.OnClickListener;

class StopClickListener implements OnClickListener {

	final SpotWiFi spotWiFi;
	StopClickListener (SpotWiFi spotWiFi) { this.spotWiFi = spotWiFi; }
	@Override
	public void onClick(View arg0) {
		try {
			// This is the same sequence as the start listener except for the first flag;
			// resetState still runs after both refreshes.
			spotWiFi.refreshHotspots(false, true);
			spotWiFi.refreshHotspots2();
			spotWiFi.resetState();
		} catch (Exception e) {AppContext.logError(e);}
	}
}
