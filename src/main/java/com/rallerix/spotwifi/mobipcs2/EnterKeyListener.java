/*
 * Key listener for the search field that submits the search when Enter is pressed.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.KeyEvent;
import android.view.View;

class EnterKeyListener implements View.OnKeyListener
{
	final SpotWiFi spotWiFi;
	EnterKeyListener(SpotWiFi spotWiFi){ this.spotWiFi = spotWiFi; }
	
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        try
        {
        	// A key press delivers both a down and an up event, so filtering on ACTION_DOWN makes
        	// one press submit once.
        	if(event.getAction() == KeyEvent.ACTION_DOWN)
	        {
	            switch(keyCode)
	            {
	                case KeyEvent.KEYCODE_ENTER:
	                	spotWiFi.submitSearch();
	                	break;
	            }
	        }
        }
        catch(Exception e){ AppContext.logException(e); }
        // Always returns false, so the event is never consumed and the view's default key handling
        // still runs.
        return false;
    }
}
