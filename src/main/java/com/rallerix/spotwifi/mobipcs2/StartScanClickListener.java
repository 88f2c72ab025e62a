/*
 * Click handler that asks the activity for a scan; any exception is swallowed without being
 * logged.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class StartScanClickListener implements android.view.View.OnClickListener {
    final SpotWiFi activity;

    StartScanClickListener(SpotWiFi spotwifi) {
        activity = spotwifi;
    }

    public void onClick(View view) {
        try {
            activity.requestScan();
        } catch (Exception exception) {
        }
    }
}
