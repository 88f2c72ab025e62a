/*
 * Click handler that shows the loading dialog, then starts a BackupTask with all four backup
 * options switched on.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class BackupClickListener implements View.OnClickListener
{
	final SpotWiFi spotWiFi;
	
	BackupClickListener(SpotWiFi spotWiFi)
	{
		this.spotWiFi = spotWiFi;
	}

	@Override
	public void onClick(View v)
	{						
		spotWiFi.showLoadingDialog();
		
		//Backup settings
		new BackupTask(this, true, true, true, true).execute();		
	}
}
