/*
 * Asks the server for hotspots around the current map centre. The centre is stored on the activity
 * in degrees, and the detailed location request is sent asynchronously with the long-range count.
 * The map is zoomed to at least 13, and resumeTask is scheduled for 30 seconds later.
 */
package com.rallerix.spotwifi.mobipcs2;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

class RequestHotspotsRunnable implements Runnable
{
	final SpotWiFi spotWiFi;
	RequestHotspotsRunnable(SpotWiFi spotWiFi){ this.spotWiFi = spotWiFi; }
	
    @Override
    public void run() 
    { 
    	try
    	{
    		AppContext.log("Request Hotspots Runnable");
            
    		MapView mv = spotWiFi.getMapView();
    		GeoPoint currentCenter = mv.getMapCenter();
			// Converts microdegrees to degrees. For example, 40712800 becomes 40.7128.
			spotWiFi.latitude = (double)currentCenter.getLatitudeE6()/1E6;
			spotWiFi.longitude = (double)currentCenter.getLongitudeE6()/1E6;
			
			// totalSpots holds the long-range request size and is passed to the request below.
			spotWiFi.totalSpots = SpotWiFi.core.server().getRequestLongRange();
			
			SpotWiFi.core.server().sendLocationDetailedAsync(
				spotWiFi.latitude, spotWiFi.longitude,
				0L, spotWiFi.totalSpots, 1, true, false, null);
    		
    		if(mv.getZoomLevel() < 13)
    		{
    			MapController c = mv.getController();
    			c.setZoom(13);
    		}
    		
    		// Removing resumeTask before posting it leaves exactly one pending run, 30,000 ms from
    		// now.
    		spotWiFi.handler.removeCallbacks(spotWiFi.resumeTask);
    		spotWiFi.handler.postDelayed(spotWiFi.resumeTask, 30000);
    	}
    	catch(Exception e){ AppContext.logException(e); }
    }
}
