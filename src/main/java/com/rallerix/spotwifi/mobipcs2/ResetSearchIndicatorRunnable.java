/*
 * Restores the search icon in place of its progress spinner and triggers an immediate flushTask
 * run.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

class ResetSearchIndicatorRunnable implements Runnable
{
	final SpotWiFi spotWiFi;
	ResetSearchIndicatorRunnable(SpotWiFi spotWiFi){ this.spotWiFi = spotWiFi; }
	
	@Override
	public void run()
	{
        try
        {
        	// Removing flushTask before posting it leaves a single pending run.
        	spotWiFi.handler.removeCallbacks(spotWiFi.flushTask);
        	spotWiFi.handler.postDelayed(spotWiFi.flushTask, 0);
        	
        	ImageView iv = (ImageView)spotWiFi.findViewById(R.id.search_icon);
        	ProgressBar pb = (ProgressBar)spotWiFi.findViewById(R.id.search_progress);
        	// Missing views are skipped rather than failing the run.
        	if(iv != null) iv.setVisibility(View.VISIBLE);
        	if(pb != null) pb.setVisibility(View.INVISIBLE);
        }
        catch(Exception e){ AppContext.logException(e); }
	}
}
