/*
 * Polls the core for hotspot changes while holding SpotWiFi.LOCK, and only while progressBar2 is
 * invisible. It first refreshes server settings if needed. A changed touch-down time copies both
 * touch times, refreshes the hotspot list and resets the service's quiet state. A changed last-tap
 * time starts an asynchronous icon fetch.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class UpdateHotspotsRunnable implements Runnable
{
	final SpotWiFi spotWiFi;
	UpdateHotspotsRunnable(SpotWiFi spotWiFi){ this.spotWiFi = spotWiFi; }
	
    @Override
    public void run()
    {
    	// Holding SpotWiFi.LOCK serialises this run with other code that synchronises on the same
    	// lock.
    	synchronized(SpotWiFi.LOCK)
    	{
	    	try
	        {
	    		AppContext.log("Update Hotspots Runnable");			
				
	    		View pb2 = spotWiFi.findViewById(R.id.progressBar2);
				if(pb2.getVisibility() == View.INVISIBLE)
				{
					SpotWiFi.core.server().refreshSettingsIfNeeded();
					
					Long down = SpotWiFi.core.spots().getTouchDownMillis();
					Long up = SpotWiFi.core.spots().getTouchUpMillis();
					// The stored touch times are updated before the refresh, so the same change
					// triggers only one refresh.
					if(spotWiFi.touchDownMillis != down)
					{
						spotWiFi.touchDownMillis = down;
						spotWiFi.touchUpMillis = up;
						spotWiFi.refreshHotspots2();
						
						BxService.resetQuiet();
					}
					
					Long tap = SpotWiFi.core.spots().getLastTapMillis();
		    		if(spotWiFi.lastTapMillis != tap)
		    		{
		    			spotWiFi.lastTapMillis = tap;
		    			
		    			Long start = AppContext.now();
		    			// The call only starts the fetch, so the logged time covers starting it,
		    			// along with the current bitmapCache size.
		    			spotWiFi.fetchIconsAsync();
		    			String elapsed = Long.toString(AppContext.now()-start);
						AppContext.log("Set Hotspot Icons "+ elapsed+
							" ms ("+Integer.toString(SpotWiFi.bitmapCache.size())+" icons)");
					}
				}
	        }
	    	catch(Exception e){ AppContext.logException(e); }
    	}
    }
}
