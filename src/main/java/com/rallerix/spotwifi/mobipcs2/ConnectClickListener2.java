/*
 * Handles a connect tap for the selected network: stops scanning, resumes automatic Wi-Fi if it is
 * suspended, and stores the network's location. It then either schedules a disconnect from a
 * different connected network or, when offline, starts a fresh scan with the RSSI override set.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;
import android.widget.ImageView;

class ConnectClickListener2 implements View.OnClickListener {

    final SpotWiFi activity;

    ConnectClickListener2(SpotWiFi activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        try {
            activity.stopScanThread();
            activity.dismissDialog();
            // Resuming also swaps the header sync icon back to the header_sync image.
            if (SpotWiFi.core.getWifiController().isAutoSuspended()) {
                SpotWiFi.core.getWifiController().resumeAutoWifi();
                ImageView headerSyncIcon = (ImageView) activity.findViewById(R.id.imageHeaderSync);
                headerSyncIcon.setImageResource(R.drawable.header_sync);
            }

            // The selected hotspot's bssid is used when there is one. Latitude and longitude
            // always come from currentSpot, so currentSpot must be non-null on both paths.
            if (activity.currentHotspot != null)
                SpotWiFi.core.getDatabase().saveLocation(activity.currentHotspot.bssid, (activity.currentHotspot != null ? activity.currentHotspot.detail : activity.currentSpot.detail), activity.currentSpot.latitude, activity.currentSpot.longitude);
            else
                SpotWiFi.core.getDatabase().saveLocation(activity.currentSpot.bssid, (activity.currentHotspot != null ? activity.currentHotspot.detail : activity.currentSpot.detail), activity.currentSpot.latitude, activity.currentSpot.longitude);

            // The comparison ignores case, so upper- and lower-case forms of the approved bssid
            // count as a match and no disconnect is scheduled.
            if (SpotWiFi.core.getNetworkStatus().isConnected() && !activity.bssid.equalsIgnoreCase(SpotWiFi.core.getWifiController().getApprovedBssid()))
                SpotWiFi.core.getWifiController().scheduleDisconnect();

            if (!SpotWiFi.core.getNetworkStatus().isConnected()) {
                SpotWiFi.core.getWifiController().setApprovedOverrideRssi(true);
                activity.startScan();
            }

        } catch (Exception e) {
            AppContext.logException(e);
        }
    }
}
