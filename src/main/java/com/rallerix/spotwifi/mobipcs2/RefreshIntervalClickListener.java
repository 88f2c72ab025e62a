/*
 * Applies the refresh interval picked in a chooser dialog, then resets the refresh icon and closes
 * the dialog.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.content.DialogInterface;
import android.widget.ImageView;

class RefreshIntervalClickListener implements DialogInterface.OnClickListener {

	final SpotWiFi spotWiFi;
	RefreshIntervalClickListener (SpotWiFi spotWiFi) { this.spotWiFi = spotWiFi; }		
	public void onClick(DialogInterface dialog, int item) {
		try {
			// Items 0 to 4 map to 15, 30, 45, 60 and 120 seconds, given in milliseconds. Any other
			// item leaves the interval unchanged, but the icon is still reset and the dialog still
			// closed.
			switch(item){
			case 0:
				SpotWiFi.core.getSettings().setRefreshInterval(15000L,0);;
				break;
			case 1:
				SpotWiFi.core.getSettings().setRefreshInterval(30000L,0);;
				break;
			case 2:
				SpotWiFi.core.getSettings().setRefreshInterval(45000L,0);;
				break;
			case 3:
				SpotWiFi.core.getSettings().setRefreshInterval(60000L,0);;
				break;
			case 4:
				SpotWiFi.core.getSettings().setRefreshInterval(120000L,0);;
				break;
			}
			ImageView imgRefresh = (ImageView)spotWiFi.findViewById(R.id.btn_refresh_ssid);			
			imgRefresh.setImageResource(R.drawable.ic_action_refresh);			
			
			if(dialog != null){
				dialog.dismiss();
			}
		}
		catch(Exception e) {AppContext.logError(e);}
	}
}
