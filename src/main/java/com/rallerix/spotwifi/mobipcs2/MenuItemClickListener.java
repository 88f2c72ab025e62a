/*
 * Drawer menu handler that maps a tapped row to an activity action. Rows hidden by resource flags
 * are skipped, so the switch always sees the full seven-entry numbering.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;
import android.widget.AdapterView;

class MenuItemClickListener implements AdapterView.OnItemClickListener
{
	final SpotWiFi spotWiFi;
	MenuItemClickListener(SpotWiFi spotWiFi){ this.spotWiFi = spotWiFi; }
	
	public void onItemClick(AdapterView a, View v, int position, long id)
	{
		try
        {
			// Skip menu entries that are hidden by configuration
			if(spotWiFi.getString(R.string.developer_mode).equals("false"))
				if(position >= 1)
					position += 1;
			// This check runs on the already shifted position. With both flags false, a tap on row
			// 3 becomes 4, then 5, which sends the log.
			if(spotWiFi.getString(R.string.donate_button_visible).equals("false"))
				if(position >= 4)
					position += 1;
        	switch(position)
			{
				case 0:
					spotWiFi.adjustScrollLayout();
					break;
				
				case 1:
					spotWiFi.showAccountView();
					break;
					
				case 2:
					spotWiFi.refreshPreferencesView();
					break;
					
				case 3:
					spotWiFi.btnShareApp(null);
					break;
           
				case 4:
	        		spotWiFi.showContactDialog();
	        		break;
	        		
				case 5:
					spotWiFi.btnSendUsYourLog(null);
					break;
					
				case 6:
					spotWiFi.populateSettings();
					break;
			}
        }
		catch(Exception e){ AppContext.logException(e); }
	}
}
