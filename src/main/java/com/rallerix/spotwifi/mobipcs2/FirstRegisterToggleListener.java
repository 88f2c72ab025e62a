package com.rallerix.spotwifi.mobipcs2;

import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ToggleButton;

/**
 * Shows or hides the password of the first-run register screen.
 */
class FirstRegisterToggleListener implements OnClickListener {

	final SpotWiFi spotWiFi;
	FirstRegisterToggleListener (SpotWiFi spotWiFi) { this.spotWiFi = spotWiFi; }
    @Override
    public void onClick(View v) {
    	try {
    		EditText password = (EditText)spotWiFi.findViewById(R.id.txtFirstRegPassword);
    		// setInputType can move the caret, so it is put back afterwards.
    		Integer loc = password.getSelectionEnd();
    		
            if (((ToggleButton) v).isChecked()) {
                // show password
            	password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            }
            else {
                // hide password
            	password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
            
            password.setSelection(loc);
    	} catch(Exception e) { AppContext.logException(e); } 
    }
}
