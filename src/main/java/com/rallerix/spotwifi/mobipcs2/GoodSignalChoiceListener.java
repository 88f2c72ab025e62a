/*
 * Dialog choice handler for the good-signal preference. Choice 0 turns on and choice 1 turns off
 * RSSI use in the approval manager, and each choice also writes its matching label into the
 * preference description.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.content.DialogInterface;
import android.widget.TextView;

class GoodSignalChoiceListener implements DialogInterface.OnClickListener {
    final SpotWiFi owner;

    GoodSignalChoiceListener(SpotWiFi owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            TextView description = (TextView) owner.findViewById(R.id.txtPreferencesGoodSignalDescription);

            // There is no default case, so any other index changes neither the label nor the
            // setting.
            switch (which) {
                case 0:
                    description.setText(owner.getString(R.string.preferencesGoodSignalUseItem));
                    SpotWiFi.core.getApprovalManager().setApprovedUseRssi(true);
                    break;

                case 1:
                    description.setText(owner.getString(R.string.preferencesGoodSignalNoUseItem));
                    SpotWiFi.core.getApprovalManager().setApprovedUseRssi(false);
                    break;
            }
        } catch (Exception e) {
            AppContext.logError(e);
        }
    }
}
