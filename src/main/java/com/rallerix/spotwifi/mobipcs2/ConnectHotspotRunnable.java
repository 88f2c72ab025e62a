/*
 * Posted to attempt a manual association using the activity's chosen bssid, detail and EAP
 * password. It hides the loading dialog either way, then reports a failure or marks the UI as
 * syncing.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class ConnectHotspotRunnable implements Runnable {

    final SpotWiFi activity;

    ConnectHotspotRunnable(SpotWiFi activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            AppContext.log("Connect Hotspot Runnable");
            SpotWiFi.core.getWifiController().setApprovedOverrideRssi(true);
            boolean result = SpotWiFi.core.getWifiController().associateManually(activity.bssid, activity.lastDetail, activity.eapPassword);
            if (!result) {
                activity.hideLoadingDialog();
                activity.showMessage(activity.getString(R.string.wifi_scan_connect_failed));
            }
            else {
                activity.hideLoadingDialog();
                View connectingPanel = activity.findViewById(R.id.panelConnecting3);
                // The syncing flag and status refresh apply only while the connecting panel is on
                // screen. A missing or hidden panel leaves the UI unchanged after a successful
                // association.
                if (connectingPanel != null && connectingPanel.getVisibility() == View.VISIBLE) {
                    activity.isSyncing = true;
                    activity.updateStatusView();
                }

            }
        } catch (Exception e) {
            AppContext.logException(e);
        }
    }
}
