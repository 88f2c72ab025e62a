/*
 * Refreshes the hotspot list when changes are pending and re-arms flushTask at longDelayMillis. It
 * does nothing while progressBar2 is visible.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class SetHotspotsRunnable implements Runnable
{
	final SpotWiFi spotWiFi;
	SetHotspotsRunnable(SpotWiFi spotWiFi){ this.spotWiFi = spotWiFi; }

    @Override
    public void run()
    {
        try
        {
        	AppContext.log("Set Hotspots Runnable");
        	
        	View pb2 = spotWiFi.findViewById(R.id.progressBar2);
			if(pb2.getVisibility() == View.INVISIBLE)
			{
				if(AppContext.hasHotspotChanges())
					spotWiFi.refreshHotspots2();
				// The pending flushTask is cancelled first. It is re-posted only when the activity
				// is not busy and scrollContainer exists and is visible, so otherwise the schedule
				// stops until something posts it again.
				spotWiFi.handler.removeCallbacks(spotWiFi.flushTask);
				if(!spotWiFi.isBusy)
				{
					// Reschedule only while the container is shown
	        	    View v = spotWiFi.findViewById(R.id.scrollContainer);
	        	    if(v == null || v.getVisibility() != View.VISIBLE)
	        	    	return;
	        	    
					spotWiFi.handler.postDelayed(spotWiFi.flushTask,
						spotWiFi.longDelayMillis);
				}
			}
        }
        catch(Exception e){ AppContext.logException(e); }
    }
}
