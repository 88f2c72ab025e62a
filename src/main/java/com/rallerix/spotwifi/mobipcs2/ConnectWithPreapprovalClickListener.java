/*
 * Handles a connect tap with the same steps as ConnectClickListener2. It also records the chosen
 * network's location at the location tracker's live coordinates before deciding whether to
 * disconnect or scan.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;
import android.widget.ImageView;

class ConnectWithPreapprovalClickListener implements View.OnClickListener {

    final SpotWiFi activity;

    ConnectWithPreapprovalClickListener(SpotWiFi activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        try {
            activity.stopScanThread();
            activity.dismissDialog();
            if (SpotWiFi.core.getWifiController().isAutoSuspended()) {
                SpotWiFi.core.getWifiController().resumeAutoWifi();
                ImageView headerSyncIcon = (ImageView) activity.findViewById(R.id.imageHeaderSync);
                headerSyncIcon.setImageResource(R.drawable.header_sync);
            }
            
            // This first record uses the selected hotspot's bssid if there is one, otherwise
            // currentSpot's, and always takes currentSpot's coordinates.
            if (activity.currentHotspot != null)
                SpotWiFi.core.getDatabase().saveLocation(activity.currentHotspot.bssid, (activity.currentHotspot != null ? activity.currentHotspot.detail : activity.currentSpot.detail), activity.currentSpot.latitude, activity.currentSpot.longitude);
            else
                SpotWiFi.core.getDatabase().saveLocation(activity.currentSpot.bssid, (activity.currentHotspot != null ? activity.currentHotspot.detail : activity.currentSpot.detail), activity.currentSpot.latitude, activity.currentSpot.longitude);
            
            // Two more records for lastDetail take the tracker's current position: one under
            // activity.bssid and a second under an empty bssid string.
            SpotWiFi.core.getDatabase().saveLocation(activity.bssid, activity.lastDetail, SpotWiFi.core.getLocationTracker().getLatitude(), SpotWiFi.core.getLocationTracker().getLongitude());
            SpotWiFi.core.getDatabase().saveLocation("", activity.lastDetail, SpotWiFi.core.getLocationTracker().getLatitude(), SpotWiFi.core.getLocationTracker().getLongitude());
            
            // When the device is connected to a bssid other than the approved one, a disconnect is
            // scheduled. Offline devices skip this and reach the scan below.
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
