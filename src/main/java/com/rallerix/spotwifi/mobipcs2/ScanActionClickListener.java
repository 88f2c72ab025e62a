/*
 * Restarts the activity's network scan on click; any exception thrown by the restart is logged.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class ScanActionClickListener implements View.OnClickListener {

    final SpotWiFi activity;

    ScanActionClickListener(SpotWiFi activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        try {
            activity.restartScan();
        } catch (Exception e) {
            AppContext.logException(e);
        }
    }
}
