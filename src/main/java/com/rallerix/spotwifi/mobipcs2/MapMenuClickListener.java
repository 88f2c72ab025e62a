/*
 * Dialog handler that maps item 0, 1 and 2 to the satellite toggle, the areas toggle and a hotspot
 * request, passing a null view. Any other index does nothing.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.content.DialogInterface;

class MapMenuClickListener implements DialogInterface.OnClickListener
{
	final SpotWiFi spotWiFi;
	MapMenuClickListener(SpotWiFi spotWiFi){ this.spotWiFi = spotWiFi; }
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		try
		{
			switch(which)
			{
				case 0:
					spotWiFi.btnToggleSatellite(null);
					break;
					
				case 1:
					spotWiFi.btnToggleAreas(null);
					break;
					
				case 2:
					spotWiFi.btnRequestHotspots(null);
					break;
			}
		}
		catch(Exception e){ AppContext.logException(e); }
	}
}
