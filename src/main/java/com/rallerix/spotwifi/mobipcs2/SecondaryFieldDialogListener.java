/*
 * Copies the string at the chosen index of options into the secondary credential field when an
 * item in the list dialog is picked. Items must be strings in the dialog's order; a wrong type or
 * an out-of-range index throws and is only logged.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.content.DialogInterface;
import android.widget.TextView;

import java.util.ArrayList;

class SecondaryFieldDialogListener implements DialogInterface.OnClickListener {
    final com.rallerix.spotwifi.mobipcs2.SpotWiFi activity;
    final ArrayList options;
    SecondaryFieldDialogListener(SpotWiFi activity, ArrayList options) {
        this.activity = activity;
        this.options = options;
    }
    @Override
    public void onClick(DialogInterface dialog, int index) {
        try {
            ((TextView)activity.getMessageView().findViewById(R.id.txtSecondaryCredential)).setText((String)options.get(index));
        } catch (Exception err) {
            AppContext.logException(err);
        }
    }
}
