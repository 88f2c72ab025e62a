/*
 * Blacklists the network shown in the activity's dialog and refreshes the screen. After closing
 * the dialog, it schedules a disconnect when the phone is on that network. It then stores and
 * enables the blacklist entry, posts the stop task, refreshes hotspots, resets the retry delay and
 * refreshes the navigator if one exists.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class ConnectClickListener implements View.OnClickListener {
    final com.rallerix.spotwifi.mobipcs2.SpotWiFi activity;

    ConnectClickListener(SpotWiFi activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        try {
            activity.dismissDialog();
            if (SpotWiFi.core.getConnectionMonitor().isWifiConnected()) {
                for (Object bssid : activity.currentNetwork.bssids) {
                    // The match ignores case, so a BSSID stored in upper case still matches the
                    // approved one in lower case. The loop stops at the first match, so the
                    // disconnect is scheduled once.
                    if (((String) bssid).equalsIgnoreCase(SpotWiFi.core.getApprovalManager().getApprovedBssid())) {
                        SpotWiFi.core.getApprovalManager().scheduleDisconnect();
                        break;
                    }
                }
            }

            SpotWiFi.core.getDatabase().addBlacklisted(activity.currentNetwork.ssids, activity.currentNetwork.bssids, 0D, 0D);
            SpotWiFi.core.getDatabase().setBlacklistEnabled(activity.currentNetwork.id, true);
            activity.handler.postDelayed(activity.stopTask, 0L);
            activity.refreshHotspots2();
            activity.resetRetryDelay();

            if (activity.navigator != null) {
                activity.navigator.refresh();
            }
            activity.resetState();
        } catch (Exception err) {
            AppContext.logException(err);
        }
    }
}
