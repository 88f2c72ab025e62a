/*
 * Reports event code 1010 with value 2 to the Wi-Fi controller on click, logging any failure.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class SendCodeClickListener implements View.OnClickListener {

    final SpotWiFi activity;

    SendCodeClickListener(SpotWiFi activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        try {
            SpotWiFi.core.getWifiController().reportEvent(1010, 2L);
        } catch (Exception e) {
            AppContext.logException(e);
        }
    }
}
