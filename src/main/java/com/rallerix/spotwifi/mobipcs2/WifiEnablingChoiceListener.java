/*
 * Dialog choice handler for the wifi-enabling preference. Choice 0 allows and choice 1 forbids
 * wifi enabling in the approval manager, and each choice also writes its matching label into the
 * description.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.content.DialogInterface;
import android.widget.TextView;

class WifiEnablingChoiceListener implements DialogInterface.OnClickListener {
    final SpotWiFi owner;

    WifiEnablingChoiceListener(SpotWiFi owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            TextView description = (TextView) owner.findViewById(R.id.txtPreferencesEnableWifiDescription);

            // There is no default case, so any other index changes neither the label nor the
            // setting.
            switch (which) {
                case 0:
                    description.setText(owner.getString(R.string.preferencesEnableWifiYesItem));
                    SpotWiFi.core.getApprovalManager().setAllowWifiEnabling(true);
                    break;

                case 1:
                    description.setText(owner.getString(R.string.preferencesEnableWifiNoItem));
                    SpotWiFi.core.getApprovalManager().setAllowWifiEnabling(false);
                    break;
            }
        } catch (Exception e) {
            AppContext.logError(e);
        }
    }
}
