/*
 * Maps taps on the help list to pages. Positions 0 to 2 open text pages built from string
 * resources, each with its own tag. Position 3 starts the tutorial and position 4 refreshes the
 * about view.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

class HelpItemClickListener implements OnItemClickListener {

	final SpotWiFi spotWiFi;
	HelpItemClickListener (SpotWiFi spotWiFi) { this.spotWiFi = spotWiFi; }		
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// Positions outside 0 to 4 fall through without action. Each case has its own try, so a
		// failure in one page is logged and the list stays usable.
		switch(position)
		{
		case 0: try{spotWiFi.showTextPage(spotWiFi.getString(R.string.faqs_url), "help");} catch(Exception e) {AppContext.logError(e);} break;
		case 1: try{spotWiFi.showTextPage(spotWiFi.getString(R.string.troubleshooting_url), "troubleshooting");} catch(Exception e) {AppContext.logError(e);} break;
		case 2: try{spotWiFi.showTextPage(spotWiFi.getString(R.string.support_url),"general");} catch(Exception e) {AppContext.logError(e);} break;
		case 3: try{spotWiFi.setupTutorial();} catch(Exception e) {AppContext.logError(e);} break;
		case 4: try{spotWiFi.refreshAboutView();} catch(Exception e) {AppContext.logError(e);} break;
		}
	}
}
