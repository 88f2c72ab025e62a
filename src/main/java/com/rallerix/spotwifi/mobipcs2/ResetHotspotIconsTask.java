/*
 * Background task that saves and then reloads the hotspot icons, then posts flushTask with no
 * delay through the activity's handler.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.os.AsyncTask;

class ResetHotspotIconsTask extends AsyncTask<Void, Void, Void>
{
	final SpotWiFi spotWiFi;
	ResetHotspotIconsTask(SpotWiFi spotWiFi){ this.spotWiFi = spotWiFi; }
	
	@Override
	protected Void doInBackground(Void... params)
	{
		// beginTask and endTask bracket the work even when it fails, because the exception is
		// caught between them.
		AppContext.beginTask("ResetHotspotIcons");
		
		try
		{
			spotWiFi.saveIcons();
			spotWiFi.reloadIcons();
	              	
            spotWiFi.handler.postDelayed(spotWiFi.flushTask, 0);
		}catch(Exception e){ AppContext.logException(e); }
		
		AppContext.endTask();
		return null;
	}
}
