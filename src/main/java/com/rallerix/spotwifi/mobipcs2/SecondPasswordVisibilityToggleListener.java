/*
 * Shows or masks the credential password field according to the tapped toggle button: checked
 * selects the visible-password input type, unchecked the masked one.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ToggleButton;

class SecondPasswordVisibilityToggleListener implements View.OnClickListener {
    final com.rallerix.spotwifi.mobipcs2.SpotWiFi activity;

    SecondPasswordVisibilityToggleListener(SpotWiFi activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        try {
            EditText txtSecondaryCredential = (EditText)activity.getMessageView().findViewById(R.id.txtCredentialPassword);
            // Reading the caret end before the type change and setting it back afterwards keeps
            // the cursor where the user left it. Example: a caret after 5 characters stays after
            // 5.
            Integer position = txtSecondaryCredential.getSelectionEnd();
            if ((((ToggleButton)view).isChecked())) {
                txtSecondaryCredential.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            } else {
                txtSecondaryCredential.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
            }
            txtSecondaryCredential.setSelection(position);
        } catch (Exception err) {
            AppContext.logException(err);
        }
    }
}
