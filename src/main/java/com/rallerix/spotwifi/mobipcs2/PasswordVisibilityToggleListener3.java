/*
 * Switches the password field beside a toggle button between visible and masked text while keeping
 * the cursor where it was.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

class PasswordVisibilityToggleListener3 implements View.OnClickListener {

    final SpotWiFi activity;

    PasswordVisibilityToggleListener3(SpotWiFi activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        try {

            // The EditText must be the first child of the toggle's LinearLayout parent; otherwise
            // the cast fails and the exception is logged.
            EditText passwordEditText = (EditText) ((LinearLayout) v.getParent()).getChildAt(0);

            // Changing the input type can move the cursor, so its end position is saved here and
            // restored afterwards.
            Integer cursorStart = passwordEditText.getSelectionEnd();
            if (((ToggleButton) v).isChecked())
                passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            else
                passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordEditText.setSelection(cursorStart);

        } catch (Exception e) {
            AppContext.logException(e);
        }
    }
}
