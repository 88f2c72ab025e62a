/*
 * Click handler that shows the loading dialog, then starts a ClearPreapprovedTask constructed with
 * this listener.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class ReloadClickListener implements View.OnClickListener
{
	final SpotWiFi spotWiFi;
	ReloadClickListener(SpotWiFi spotWiFi){ this.spotWiFi = spotWiFi; }
	
	@Override
	public void onClick(View v)
	{
		try
		{
			spotWiFi.showLoadingDialog();
			
			ClearPreapprovedTask task =
    			new ClearPreapprovedTask(this);
			task.execute();
		}
		catch(Exception e){ AppContext.logException(e); }
	}
}
