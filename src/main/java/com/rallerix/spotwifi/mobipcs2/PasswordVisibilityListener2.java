/*
 * Switches the password field in the activity layout between plain and masked text when the toggle
 * button changes, keeping the caret in place. Exceptions are swallowed without logging.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ToggleButton;

class PasswordVisibilityListener2 implements OnClickListener {

	final SpotWiFi spotWiFi;
	PasswordVisibilityListener2 (SpotWiFi spotWiFi) { this.spotWiFi = spotWiFi; }		
    @Override
    public void onClick(View v) {
    	try {
    		// The field is looked up in the activity layout; if no password view exists there, the
    		// null error is silently ignored.
    		EditText password = (EditText)spotWiFi.findViewById(R.id.password);
    		Integer loc = password.getSelectionEnd();
    		
            if (((ToggleButton) v).isChecked()) {
                // show password
            	password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            }
            else {
                // hide password
            	password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
            
            // Puts back the caret saved before the input type changed, so it does not move while
            // the user types.
            password.setSelection(loc);
    	} catch (Exception e) {} 
    }
}
