/*
 * Tap handler for the paged hotspot list. The adapter shows the first overlayCount entries of the
 * shared hotspots list, followed by one extra "full list" row while more entries remain. Tapping
 * that row appends up to batchSize more rows and advances overlayCount. Tapping a real row either
 * opens the hotspot editor or zooms the map to the hotspot, depending on autoCenter.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

class HotspotItemClickListener implements AdapterView.OnItemClickListener
{
	final SpotWiFi spotWiFi;
	final ArrayList hotspots;
	final HotspotListAdapter adapter;
	final ListView listView;
	
	HotspotItemClickListener(SpotWiFi spotWiFi, ArrayList hotspots,
		HotspotListAdapter adapter, ListView listView)
	{
		this.spotWiFi = spotWiFi;
		this.hotspots = hotspots;
		this.adapter = adapter;
		this.listView = listView;
	}
	
	public void onItemClick(AdapterView parent, View view, int position, long id)
	{
		try
		{
			// The last row loads the next batch of hotspots
			if(spotWiFi.overlayCount != hotspots.size()
				&& position >= spotWiFi.overlayCount)
			{
				// The trailing "full list" row sits at index overlayCount and is removed before
				// new rows are appended.
				adapter.remove(
					adapter.getItem(spotWiFi.overlayCount));
				
				// The batch end is clamped to the list size. For example, with overlayCount 20,
				// batchSize 20 and 35 hotspots, 40 becomes 35 and rows 20 to 34 are added.
				Integer spotCount = spotWiFi.overlayCount + spotWiFi.batchSize;
				if(spotCount > hotspots.size())
					spotCount = hotspots.size();
				
				AppContext.log(">>> ADD "+spotWiFi.batchSize.toString()
					+" MORE HOTSPOTS, TOTAL "+spotCount.toString());
				
				while(spotWiFi.overlayCount < spotCount)
				{
					LocationState hs = (LocationState)hotspots.get(spotWiFi.overlayCount);
					adapter.add(hs.text);
					spotWiFi.overlayCount++;
				}
				
				// The trailing row is added back only while entries remain, so the last batch ends
				// without it.
				if(spotWiFi.overlayCount < hotspots.size())
					adapter.add(spotWiFi.getString(R.string.full_list));
				
				adapter.notifyDataSetChanged();
				// Scrolls to the current vertical offset, keeping the list where it was after the
				// change.
				listView.scrollTo(0, listView.getScrollY());
				return;
			}
			
			// Rows before overlayCount follow the hotspots list order, so the tapped position
			// indexes it directly.
			LocationState hs = (LocationState)hotspots.get(position);

			AppContext.log(">>> TAP HOTSPOT "+hs.text);
			
			if(!spotWiFi.autoCenter)
			{
				spotWiFi.showHotspotEditor(spotWiFi.findHotspotByJson(hs.text),
					spotWiFi.findVisitedHotspot(hs.text));
			}
			else
				spotWiFi.zoomToHotspot(hs);
		}								
		catch(Exception e){ AppContext.logException(e); }
	}
}
