/*
 * Moves the map to the device's position. The position comes from the location service, or is
 * estimated from Wi-Fi scan results when there is no fix. While tracking, checkTask is re-armed
 * one second later unless the activity is busy. Each run that still finds no position increments
 * currentIndex, and from the third on a toast reports the failure. A found position cancels
 * checkTask, sets a quiet period, zooms to at least 14 and animates there.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.Gravity;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import java.util.ArrayList;

import org.json.JSONObject;

class MoveToMyLocationRunnable implements Runnable
{
	final SpotWiFi spotWiFi;
	MoveToMyLocationRunnable(SpotWiFi spotWiFi){ this.spotWiFi = spotWiFi; }
			
    @Override
    public void run()
    {
        try
        {
            AppContext.log("Move Map To My Location Runnable");
            
            if(SpotWiFi.core.location().isTracking())
            {
            	spotWiFi.handler.removeCallbacks(spotWiFi.checkTask);
            	if(!spotWiFi.isBusy)
            		spotWiFi.handler.postDelayed(spotWiFi.checkTask, 1000);
            }
            
            Double latitude = SpotWiFi.core.location().getLatitude();
            Double longitude = SpotWiFi.core.location().getLongitude();
            
            // Without a location fix, estimate the position from the scan results
            if(latitude == 0d && longitude == 0d
            	|| !SpotWiFi.core.location().hasGpsFix()
            	&& !SpotWiFi.core.location().hasNetworkFix())
            {
                // The activity's cached scanResults are used when the core returns an empty list.
                ArrayList scanResults = SpotWiFi.core.wifi().getScanResults();
                if(scanResults.size() == 0 && spotWiFi.scanResults != null)
                    scanResults = spotWiFi.scanResults;	
                
                if(scanResults.size() > 0)
                {
                	String json = SpotWiFi.core.geo().buildScanJson(scanResults);
                	JSONObject location = SpotWiFi.core.geo().lookupLocation(json);
                    // optDouble keeps the previous value when "lat" or "lng" is absent from the
                    // lookup result.
                    latitude = location.optDouble("lat", latitude);
                    longitude = location.optDouble("lng", longitude);
                }
            }
            
            // Still 0, 0 after the fallback counts as one failed attempt. Failures accumulate
            // across runs in currentIndex until the third, at which point checkTask is cancelled
            // and the toast appears.
            if(latitude == 0d && longitude == 0d)
            {
            	spotWiFi.currentIndex++;
                if(spotWiFi.currentIndex >= 3)
                {
                	spotWiFi.handler.removeCallbacks(spotWiFi.checkTask);
                	
                    Toast toast = Toast.makeText(spotWiFi.context, spotWiFi.getString(
                    	R.string.location_not_found), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP |Gravity.CENTER_HORIZONTAL, 0, 100);
                    toast.show();
                }
                return;
            }
            
            // A position was found, so the pending checkTask is cancelled.
            spotWiFi.handler.removeCallbacks(spotWiFi.checkTask);
            
            BxService.setQuietPeriod(1000L);
            
            MapView mv = spotWiFi.getMapView();
            MapController controller = mv.getController();
            // The zoom is raised to 14 when lower and never reduced.
            if(mv.getZoomLevel() < 14)
                controller.setZoom(14);
            
            if(spotWiFi.navigator != null)
                spotWiFi.navigator.clearSelection();
            // Converts degrees to microdegrees. For example, 48.8566 becomes 48,856,600.
            GeoPoint point = new GeoPoint((int)(latitude * 1E6), (int)(longitude* 1E6));            
            // The navigator's animation message is passed only when a navigator exists; otherwise
            // null is passed.
            controller.animateTo(point, 
            	spotWiFi.navigator != null ? spotWiFi.navigator.getAnimationMessage() : null);
        }
        catch(Exception e){ AppContext.logException(e); }
    }
}
