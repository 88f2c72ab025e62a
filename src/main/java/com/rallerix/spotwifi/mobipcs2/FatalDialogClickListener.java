/*
 * Dialog button handler that dismisses the dialog and then finishes the owner's activity, so the
 * dialog is closed before the screen goes; exceptions are logged.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.content.DialogInterface;

class FatalDialogClickListener implements DialogInterface.OnClickListener {
    final SpotWiFi owner;

    FatalDialogClickListener(SpotWiFi owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        try {
            dialog.dismiss();
            owner.activity.finish();
        } catch (Exception e) {
            AppContext.logError(e);
        }
    }
}
