/*
 * Handles a reconnect tap: resumes automatic Wi-Fi if it is suspended, then disconnects from a
 * connected non-approved bssid or, when offline, starts a scan with the RSSI override. Unlike the
 * connect listeners, it neither stops the scan thread nor saves a location.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;
import android.widget.ImageView;

class ReconnectClickListener implements View.OnClickListener {

    final SpotWiFi activity;

    ReconnectClickListener(SpotWiFi activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        try {
            activity.dismissDialog();
            if (SpotWiFi.core.getWifiController().isAutoSuspended()) {
                SpotWiFi.core.getWifiController().resumeAutoWifi();
                ImageView headerSyncIcon = (ImageView) activity.findViewById(R.id.imageHeaderSync);
                headerSyncIcon.setImageResource(R.drawable.header_sync);
            }
            
            if (SpotWiFi.core.getNetworkStatus().isConnected() && !activity.bssid.equalsIgnoreCase(SpotWiFi.core.getWifiController().getApprovedBssid()))
                SpotWiFi.core.getWifiController().scheduleDisconnect();

            // A scan starts only when offline. A device connected to the approved bssid gets
            // neither a disconnect nor a scan.
            if (!SpotWiFi.core.getNetworkStatus().isConnected()) {
                SpotWiFi.core.getWifiController().setApprovedOverrideRssi(true);
                activity.startScan();
            }

        } catch (Exception e) {
            AppContext.logException(e);
        }
    }
}
