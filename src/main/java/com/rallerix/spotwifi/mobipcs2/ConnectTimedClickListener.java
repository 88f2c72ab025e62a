/*
 * Click handler that blacklists the captured hotspot for the period chosen in the activity's
 * dropdown. It disconnects if the approved network has become blacklisted, then rebuilds the
 * hotspot list and reselects the same hotspot. Every step runs on the click and reads the
 * activity's current dropdown state.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class ConnectTimedClickListener implements View.OnClickListener
{
	final SpotWiFi spotWiFi;
	final String ssid;
	final String bssid;
	final Double latitude;
	final Double longitude;
	final SpotSettings hotspot;
	
	ConnectTimedClickListener(SpotWiFi spotWiFi, String ssid, String bssid,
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
			// When the dropdown's check box is ticked, the whole SSID is blacklisted as well, on
			// top of the BSSID entry added below.
			if(spotWiFi.getDropdownChecked())
	    		SpotWiFi.core.spots().blacklistSsid(ssid);
			
			// Blacklist for 15 minutes, one hour, 24 hours or a week, else indefinitely
			String s = spotWiFi.getDropdownSelection();
			// Long.MAX_VALUE is the default end time, so a selection that matches no label gives
			// an indefinite entry. Each label check overrides it; for example, "one hour" gives
			// now + 3,600,000 ms.
			Long endTime = Long.MAX_VALUE;
			if(s.equals(spotWiFi.getString(R.string.fifteen_minutes)))
				endTime = AppContext.now() + 900000L;
			if(s.equals(spotWiFi.getString(R.string.one_hour)))
				endTime = AppContext.now() + 3600000L;
			if(s.equals(spotWiFi.getString(R.string.connect_timeout_24_hr)))
				endTime = AppContext.now() + 86400000L;
			if(s.equals(spotWiFi.getString(R.string.connect_timeout_1_week)))
				endTime = AppContext.now() + 604800000L;
			
			// Records the entry by BSSID and SSID, with the hotspot's coordinates and the computed
			// end time.
			SpotWiFi.core.server().addBlacklisted(bssid, ssid,
				latitude, longitude, endTime, false, 0);
			
    		// The approved BSSID and SSID are checked with coordinates 0, 0. A disconnect is
    		// scheduled only when connected and the approved network now counts as blacklisted.
    		if(SpotWiFi.core.wifi().isConnected()
    			&& SpotWiFi.core.spots().isBlacklisted(
    				SpotWiFi.core.server().getApprovedBssid(),
    				SpotWiFi.core.server().getApprovedSsid(), 0d, 0d))
    			SpotWiFi.core.server().scheduleDisconnect();
			
			// Same refresh-and-reselect sequence as the free-connect handler, skipped when there
			// is no navigator.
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
