/*
 * Click handler for a toggle button that switches the connect view's password field between shown
 * and hidden text. The cursor stays where it was.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;
import android.widget.EditText;
import android.widget.ToggleButton;

class PasswordToggleClickListener implements android.view.View.OnClickListener {
    final SpotWiFi activity;

    PasswordToggleClickListener(SpotWiFi spotwifi) {
        activity = spotwifi;
    }

    public void onClick(View view) {
        try {
            EditText edittext = (EditText) activity.getConnectView().findViewById(R.id.txtPassword);
            // The cursor position is read before the input type changes and restored after,
            // because setting the input type can reset the cursor.
            Integer integer = Integer.valueOf(edittext.getSelectionEnd());
            boolean flag = ((ToggleButton) view).isChecked();
            if (flag) {
                // text, visible password
                edittext.setInputType(145);
            } else {
                // text, hidden password
                edittext.setInputType(129);
            }
            edittext.setSelection(integer.intValue());
        } catch (Exception exception) {
        }
    }
}
