/*
 * Splits the picked entry at its colons and fills the feedback type field with the first part and
 * the subject field with the second.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.content.DialogInterface;
import android.widget.TextView;

class SplitPairDialogListener implements DialogInterface.OnClickListener {
    final com.rallerix.spotwifi.mobipcs2.SpotWiFi activity;
    final String[] entries;
    SplitPairDialogListener(SpotWiFi activity, String[] entries) {
        this.activity = activity;
        this.entries = entries;
    }
    @Override
    public void onClick(DialogInterface dialog, int index) {
        try {
            // Each entry needs a colon. "Bug:Crash" gives type "Bug" and subject "Crash". An entry
            // without a colon throws at parts[1], after the type field has already been set, and
            // the error is only logged.
            String[] parts = entries[index].split(":");
            ((TextView)activity.getMessageView().findViewById(R.id.txtSendHotspotFeedbackType)).setText(parts[0]);
            ((TextView)activity.getMessageView().findViewById(R.id.txtSendHotspotFeedbackSubject)).setText(parts[1]);
        } catch (Exception err) {
            AppContext.logException(err);
        }
    }
}
