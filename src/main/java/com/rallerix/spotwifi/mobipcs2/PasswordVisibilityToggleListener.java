/*
 * Switches the hotspot password field between visible and masked text according to the toggle
 * button's checked state.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ToggleButton;

class PasswordVisibilityToggleListener implements View.OnClickListener {
    final com.rallerix.spotwifi.mobipcs2.SpotWiFi activity;

    PasswordVisibilityToggleListener(SpotWiFi activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        try {
            EditText txtPassword = (EditText)activity.getMessageView().findViewById(R.id.txtHotspotPassword);
            // The caret position is read before the input type changes and set back afterwards, so
            // typing carries on where it was.
            Integer position = txtPassword.getSelectionEnd();
            // The clicked view must be a ToggleButton; checked means the password is shown.
            if ((((ToggleButton)view).isChecked())) {
                txtPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            } else {
                txtPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
            }
            txtPassword.setSelection(position);
        } catch (Exception err) {
            AppContext.logException(err);
        }
    }
}
