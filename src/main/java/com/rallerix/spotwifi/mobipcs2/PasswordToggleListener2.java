/*
 * Switches the password field in the current message view between plain and masked text when the
 * toggle button changes, keeping the caret where it was.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ToggleButton;

class PasswordToggleListener2 implements OnClickListener {

	final SpotWiFi spotWiFi;
	PasswordToggleListener2 (SpotWiFi spotWiFi) { this.spotWiFi = spotWiFi; }
    @Override
    public void onClick(View v) {
    	try {
    		// The field is looked up in the message view, not in the activity layout, so this
    		// listener serves the password box shown inside a message.
    		EditText password = (EditText)spotWiFi.getMessageView().findViewById(R.id.password);
    		// The caret position is saved because changing the input type can move the selection;
    		// it is put back once the type is set.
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
    	} catch(Exception e) { AppContext.logError(e); } 
    }
}
