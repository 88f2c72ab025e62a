/*
 * Click handler that shows the main progress bar and schedules stopTask2 one second later.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;
import android.widget.ProgressBar;

class ShowProgressOnClickListener implements View.OnClickListener
{
	final SpotWiFi spotWiFi;
	ShowProgressOnClickListener(SpotWiFi spotWiFi){ this.spotWiFi = spotWiFi; }
	
	@Override
	public void onClick(View v)
	{		
		try
		{
			spotWiFi.handler.postDelayed(spotWiFi.stopTask2, 1000);
			ProgressBar pb = (ProgressBar)spotWiFi.findViewById(R.id.progressBar1);
			pb.setVisibility(View.VISIBLE);
		}
		catch(Exception e){ AppContext.logException(e); }
	}
}
