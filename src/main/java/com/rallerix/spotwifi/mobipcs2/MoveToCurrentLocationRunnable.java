/*
 * Centres the map on the hotspot the device is connected to and selects its overlay item. It does
 * nothing unless Wi-Fi is connected. The approved spot groups are scanned for the connected BSSID,
 * and pendingCenter is set to the first match before the hotspot list is refreshed. The
 * navigator's items are then searched for the same BSSID inside each snippet's JSON. A
 * ConcurrentModificationException during iteration ends the run without logging; other exceptions
 * are logged.
 */
package com.rallerix.spotwifi.mobipcs2;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import java.util.Collection;
import java.util.ConcurrentModificationException;

import org.json.JSONException;
import org.json.JSONObject;

class MoveToCurrentLocationRunnable implements Runnable
{
	final SpotWiFi spotWiFi;
	MoveToCurrentLocationRunnable(SpotWiFi spotWiFi){ this.spotWiFi = spotWiFi; }

    @Override
    public void run()
    {
        try
        {
        	try
        	{
	            AppContext.log("Move Map To Current Runnable");
	            
	        	if(!SpotWiFi.core.wifi().isConnected()) return;
	        	
	            Collection<SpotGroup> approved =
	            	(Collection<SpotGroup>)SpotWiFi.core.spots().getSpotGroups().values();
	            for(SpotGroup spotGroup : approved)
	            {
	                // Groups at 0, 0 carry no position and are skipped.
	                if(spotGroup.latitude == 0d && spotGroup.longitude == 0d)
	                    continue;
	
	                // Only a group closer than 100 and carrying the approved BSSID, compared
	                // ignoring case, becomes the centre.
	                boolean boolApproved = spotGroup.distance < 100;
	                if(boolApproved && spotGroup.bssid.equalsIgnoreCase(
	                	SpotWiFi.core.server().getApprovedBssid()))
	                {
	                    // GeoPoint takes microdegrees. For example, 51.5 becomes 51,500,000.
	                    spotWiFi.pendingCenter = new GeoPoint((int)(spotGroup.latitude*1E6), (int)(spotGroup.longitude*1E6));
	                    spotWiFi.refreshHotspots2();
	                    break;
	                }
	            }
	            
	            if(spotWiFi.navigator != null)
	            {
	                spotWiFi.navigator.clearSelection();
	                
	                // Select the overlay item of the connected hotspot
	                for(int i = 0; i < spotWiFi.navigator.size(); i++)
	                {
	                    OverlayItem oi = spotWiFi.navigator.getItem(i);
	                    
	                    // A snippet that fails to parse logs the error and leaves bssid empty.
	                    String bssid = "";
	                    try
	    				{
	    					JSONObject json = new JSONObject(oi.getSnippet());
	    					bssid = json.optString("bssid", "");
	    				}
	    				catch(JSONException e)
	    				{
	    					AppContext.log("Map Snippet: "+e.toString());
	    				}
	
	                    if(bssid.equalsIgnoreCase(SpotWiFi.core.server().getApprovedBssid()))
	                    {
	                    	// Any pending checkTask is cancelled before the matching item is
	                    	// selected, and the search stops at the first match.
	                    	spotWiFi.handler.removeCallbacks(spotWiFi.checkTask);
	                        spotWiFi.navigator.selectItem(i, true);
	                        break;
	                    }
	                }
	            }
        	}catch(ConcurrentModificationException cme){}
        }
        catch(Exception e){ AppContext.logException(e); }
    }
}
