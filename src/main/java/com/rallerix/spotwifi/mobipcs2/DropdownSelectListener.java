/*
 * When an entry is picked in the dropdown chooser, writes the text of that entry into the txt_drop
 * field of the activity's dialog3.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.content.DialogInterface;
import android.widget.TextView;

class DropdownSelectListener  implements DialogInterface.OnClickListener {

	final SpotWiFi spotWiFi;
	DropdownSelectListener (SpotWiFi spotWiFi) { this.spotWiFi = spotWiFi; }		
	public void onClick(DialogInterface dialog, int item) {
		try {
			// Both the alerts list and the field must exist; item indexes into alerts, so an
			// out-of-range item ends in the catch and is logged.
			if(spotWiFi.alerts != null){
				TextView comboText = (TextView)spotWiFi.dialog3.findViewById(R.id.txt_drop);
				if(comboText != null){	                	
					comboText.setText((CharSequence) spotWiFi.alerts.get(item));
				}
			}
		} catch (Exception e) {AppContext.logError(e);}
	}
}
