/*
 * Dialog item handler that shows the chosen option's name, the part before the first "=", in a
 * label.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.content.DialogInterface;
import android.widget.TextView;

class SplitItemClickListener implements DialogInterface.OnClickListener {

    final SpotWiFi activity;
    final String[] options;
    final TextView label;

    SplitItemClickListener(SpotWiFi activity, String[] options, TextView label) {
        this.activity = activity;
        this.options = options;
        this.label = label;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {

            // The options array holds one leading entry before the listed items
            String selectedValue = options[which + 1];
            // For example, "home=3" sets "home". A value with no "=" is shown whole, and an
            // out-of-range index is caught and logged.
            String sid = selectedValue.split("=")[0];

            label.setText(sid);

        } catch (Exception e) {
            AppContext.logException(e);
        }
    }
}
