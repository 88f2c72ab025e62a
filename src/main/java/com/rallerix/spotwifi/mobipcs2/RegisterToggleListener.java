package com.rallerix.spotwifi.mobipcs2;

import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ToggleButton;

/**
 * Shows or hides the password in the dialog that confirms the registration.
 */
class RegisterToggleListener implements OnClickListener {

	final SpotWiFi spotWiFi;
	RegisterToggleListener (SpotWiFi spotWiFi) { this.spotWiFi = spotWiFi; }
    @Override
    public void onClick(View v) {
    	try {
    		// The confirmation copy is in the dialog, so the field is found in the message view.
    		EditText password = (EditText)spotWiFi.getMessageView().findViewById(R.id.txtFirstRegPassword);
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
