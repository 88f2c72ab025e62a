/*
 * Shows the search results once a search finishes. The spinner is replaced by the icon, and the
 * results list is hidden when overlayItems is null or empty. Otherwise the list is made visible
 * and given a new ListItemAdapter over overlayItems.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

class ShowSearchListRunnable implements Runnable
{
	final SpotWiFi spotWiFi;
	ShowSearchListRunnable(SpotWiFi spotWiFi){ this.spotWiFi = spotWiFi; }
	
    @Override
    public void run()
    {
        try
        {
        	AppContext.log("Show Search List Runnable");

        	ImageView iv = (ImageView)spotWiFi.findViewById(R.id.search_icon);
        	ProgressBar pb = (ProgressBar)spotWiFi.findViewById(R.id.search_progress);
        	iv.setVisibility(View.VISIBLE);
        	pb.setVisibility(View.INVISIBLE);
        	
        	ListView lv = (ListView)spotWiFi.findViewById(R.id.search_list);
        	if(spotWiFi.overlayItems == null
    			|| spotWiFi.overlayItems.size() == 0)
        	{
        		if(lv.getVisibility() != View.INVISIBLE)
            		lv.setVisibility(View.INVISIBLE);
        	}
        	else
        	{
        		if(lv.getVisibility() != View.VISIBLE)
            		lv.setVisibility(View.VISIBLE);
        		
        		// A new adapter is built on every run, so the list always reflects the current
        		// overlayItems.
        		lv.setAdapter(new ListItemAdapter(spotWiFi, spotWiFi.context, R.layout.search_item,
        			spotWiFi.overlayItems));
        	}
        }
        catch(Exception e){ AppContext.logException(e); }
    }
}
