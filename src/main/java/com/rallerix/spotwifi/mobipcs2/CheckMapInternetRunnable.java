/*
 * Shows or hides the map overlay according to the activity's autoCenter flag, not by testing any
 * connection. The overlay is shown while autoCenter is false and removed from layout while it is
 * true, and the run's duration in milliseconds is logged.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class CheckMapInternetRunnable implements Runnable
{
	final SpotWiFi spotWiFi;
	CheckMapInternetRunnable(SpotWiFi spotWiFi){ this.spotWiFi = spotWiFi; }
			
    @Override
    public void run()
    {
        try
        {
        	Long start = AppContext.now();
        	
            View v = spotWiFi.findViewById(R.id.map_overlay);
            if(!spotWiFi.autoCenter)
            {
                // Visibility is changed and logged only when it differs, so repeated runs leave
                // the view and the log untouched.
                if(v.getVisibility() != View.VISIBLE)
                {
            		AppContext.log(">>> Map has no internet");
            		v.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if(v.getVisibility() != View.GONE)
                {
            		AppContext.log(">>> Map has internet");
                	v.setVisibility(View.GONE);
                }
            }
            
            String elapsed = Long.toString(AppContext.now()-start);
            AppContext.log("Check Map Runnable "+elapsed+" ms");
        }
        catch(Exception e){ AppContext.logException(e); }
    }
}
