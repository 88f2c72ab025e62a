/*
 * Reports the outcome of a hotspot download in a dialog or a toast, resets totalRoutes to 0 and
 * hides the main progress bar.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

class ShowHotspotCountRunnable implements Runnable
{
	final SpotWiFi spotWiFi;
	ShowHotspotCountRunnable(SpotWiFi spotWiFi){ this.spotWiFi = spotWiFi; }
	
	@Override
	public void run()
	{
		try
		{
			String msg = spotWiFi.totalRoutes.toString()+" "+
				spotWiFi.getString(R.string.hotspots_found);
			
			// A non-positive count stands for the number of filtered hotspots
			if(spotWiFi.totalRoutes <= 0)
			{
				// For example, -3 gives "3" with the filtered postfix, -1 gives the singular
				// filtered label, and 0 gives the "none" text.
				Integer abs = Math.abs(spotWiFi.totalRoutes);
				if(abs == 0) msg = spotWiFi.getString(R.string.hotspots_none);
				else if(abs == 1) msg = abs.toString()+
					" "+spotWiFi.getString(R.string.hotspots_filtered_label);
				else if(abs > 1) msg = abs.toString()+
					" "+spotWiFi.getString(R.string.hotspots_filtered_postfix);
			}
        	
        	String show_download_hotspots = spotWiFi.getDontShowPreference(
        		"MapDownloadingHotspots");
        	// The dialog appears only for a non-zero count with no stored "don't show" preference;
        	// otherwise a long toast is shown. The zoom-in hint is added only for a positive
        	// count.
        	if(spotWiFi.totalRoutes != 0 && show_download_hotspots.length() == 0)
        		spotWiFi.showMessage(msg+".",
        			spotWiFi.totalRoutes > 0 ?
        				spotWiFi.getString(R.string.first_zoomin_message) : "",
    				"MapDownloadingHotspots");
        	else
        		Toast.makeText(spotWiFi.activity, msg, Toast.LENGTH_LONG).show();
        	
        	// totalRoutes is reset, so the next report starts from 0.
        	spotWiFi.totalRoutes = 0;
        	
    		ProgressBar pb = (ProgressBar)spotWiFi.findViewById(R.id.progressBar1);
    		pb.setVisibility(View.INVISIBLE);
		}
		catch(Exception e){ AppContext.logException(e); }
	}
}
