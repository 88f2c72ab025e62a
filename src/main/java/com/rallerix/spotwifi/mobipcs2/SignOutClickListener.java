/*
 * Click handler that shows the loading dialog and runs SignOutTask, which hides the dialog once
 * sign-out finishes.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class SignOutClickListener implements View.OnClickListener
{
	final SpotWiFi spotWiFi;
	
	SignOutClickListener(SpotWiFi spotWiFi)
	{
		this.spotWiFi = spotWiFi;
	}

	@Override
	public void onClick(View view)
	{		
		spotWiFi.showLoadingDialog();
		new SignOutTask(this).execute();
	}
}
