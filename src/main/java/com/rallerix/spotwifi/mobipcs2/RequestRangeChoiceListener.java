/*
 * Dialog choice handler that maps choices 0 to 3 onto the approval manager's long request range
 * values 16, 80, 160 and 320, then dismisses the dialog if one was passed.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.content.DialogInterface;

class RequestRangeChoiceListener implements DialogInterface.OnClickListener {
    final SpotWiFi owner;

    RequestRangeChoiceListener(SpotWiFi owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            // There is no default case, so any other index keeps the current range, but the dialog
            // is still dismissed.
            switch (which) {
                case 0:
                    SpotWiFi.core.getApprovalManager().setRequestLongRange(16);
                    break;

                case 1:
                    SpotWiFi.core.getApprovalManager().setRequestLongRange(80);
                    break;

                case 2:
                    SpotWiFi.core.getApprovalManager().setRequestLongRange(160);
                    break;

                case 3:
                    SpotWiFi.core.getApprovalManager().setRequestLongRange(320);
                    break;
            }

            // Close the dialog.
            if (dialog != null)
                dialog.dismiss();
        } catch (Exception e) {
            AppContext.logError(e);
        }
    }
}
