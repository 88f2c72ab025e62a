/*
 * Forwards a click to the activity's notification preferences handler and logs any exception it
 * throws instead of letting it propagate.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class NotificationsClickListener implements View.OnClickListener
{
	final SpotWiFi spotWiFi;
	
	NotificationsClickListener(SpotWiFi spotWiFi)
	{
		this.spotWiFi = spotWiFi;
	}
	
	@Override
	public void onClick(View v)
	{
		try
		{			
			spotWiFi.btnPreferencesNotifications(v);
		}
		catch(Exception ex)
		{
			AppContext.logError(ex);
		}
	}
}
