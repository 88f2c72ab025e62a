/*
 * Long-press handler that opens the hotspot editor for a real row of the paged hotspot list.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

class HotspotItemLongClickListener implements AdapterView.OnItemLongClickListener
{
	final SpotWiFi spotWiFi;
	final ArrayList hotspots;
	
	HotspotItemLongClickListener(SpotWiFi spotWiFi, ArrayList hotspots)
	{
		this.spotWiFi = spotWiFi;
		this.hotspots = hotspots;
	}
	
	public boolean onItemLongClick(AdapterView parent,
		View view, int position, long id)
	{
		try
		{
			// The trailing "full list" row is ignored. When overlayCount equals the list size,
			// every row is a real entry.
			if(spotWiFi.overlayCount == hotspots.size()
				|| position < spotWiFi.overlayCount)
			{
				LocationState hs = (LocationState)hotspots.get(position);
				AppContext.log(">>> LONG TAP HOTSPOT "+hs.text);
				
				spotWiFi.showHotspotEditor(spotWiFi.findHotspotByJson(hs.text),
					spotWiFi.findVisitedHotspot(hs.text));
			}
		}
		catch(Exception e){ AppContext.logException(e); }
		// Always returns true, consuming the long press so no ordinary click is also delivered.
		return true;
	}
}
