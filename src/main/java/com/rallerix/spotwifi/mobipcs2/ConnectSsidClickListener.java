/*
 * Click handler that passes the clicked view to the activity's SSID connect method; any exception
 * is logged rather than rethrown.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class ConnectSsidClickListener implements android.view.View.OnClickListener {
    final SpotWiFi activity;

    ConnectSsidClickListener(SpotWiFi spotwifi) {
        activity = spotwifi;
    }

    public void onClick(View view) {
        try {
            activity.btnConnectHotspotSSID(view);
        } catch (Exception exception) {
            AppContext.logException(exception);
        }
    }
}
