/*
 * Click handler that shows the loading dialog, then starts RestoreTask2, which hides the dialog
 * when the restore finishes.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class RestoreClickListener2 implements View.OnClickListener 
{
	final SpotWiFi spotWiFi;
	
	RestoreClickListener2(SpotWiFi spotWiFi)
	{
		this.spotWiFi = spotWiFi;
	}
	
	@Override
	public void onClick(View v)
	{								
		spotWiFi.showLoadingDialog();
		new RestoreTask2(this).execute();
	}			
}
