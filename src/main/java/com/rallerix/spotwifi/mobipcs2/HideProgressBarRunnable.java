/*
 * Hides the main progress bar and logs the call; any failure, such as a missing view, is logged.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;
import android.widget.ProgressBar;

class HideProgressBarRunnable implements Runnable
{
	final SpotWiFi spotWiFi;
	HideProgressBarRunnable(SpotWiFi spotWiFi){ this.spotWiFi = spotWiFi; }

    @Override
    public void run()
    {
    	try
        {
    		AppContext.log("Hide Progress Bar Runnable");
    		
    		ProgressBar pb = (ProgressBar)spotWiFi.findViewById(R.id.progressBar1);
    		// INVISIBLE keeps the bar's space in the layout, whereas GONE would collapse it.
    		pb.setVisibility(View.INVISIBLE);
        }
    	catch(Exception e){ AppContext.logException(e); }
    }
}
