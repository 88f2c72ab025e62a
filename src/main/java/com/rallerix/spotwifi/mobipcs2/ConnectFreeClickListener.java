/*
 * Click handler for a listed hotspot: it approves the captured SSID, BSSID and position, starts a
 * Wi-Fi scan if one is useful, then rebuilds the hotspot list and reselects the same hotspot by
 * its id.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class ConnectFreeClickListener implements View.OnClickListener
{
	final SpotWiFi spotWiFi;
	final String ssid;
	final String bssid;
	final Double latitude;
	final Double longitude;
	final SpotSettings hotspot;
	
	ConnectFreeClickListener(SpotWiFi spotWiFi, String ssid, String bssid,
		Double latitude, Double longitude, SpotSettings hotspot)
	{
		this.spotWiFi = spotWiFi;
		
		this.ssid = ssid;
		this.bssid = bssid;
		this.latitude = latitude;
		this.longitude = longitude;
		this.hotspot = hotspot;
	}	
	
    @Override
    public void onClick(View v)
    {
    	try
    	{
    		SpotWiFi.core.spots().approveHotspot(ssid, bssid, latitude,
    			longitude);
    		
    		// A scan starts only when Wi-Fi is not connected and the server is not auto-suspended.
    		if(!SpotWiFi.core.wifi().isConnected()
    			&& !SpotWiFi.core.server().isAutoSuspended())
    			spotWiFi.startScan();
    		
    		// The navigator can be null. When present, its selection is cleared before the hotspot
    		// refresh, and the hotspot is then selected again by its id string.
    		if(spotWiFi.navigator != null)
    		{
    			spotWiFi.navigator.clearSelection();
    			spotWiFi.refreshHotspots2();
    			if(hotspot != null)
    				spotWiFi.navigator.selectItemByKey(hotspot.id.toString(), false);
    		}
    	}
    	catch(Exception e){ AppContext.logException(e); }
    }
}
