/*
 * Saves the chosen hotspot with a timeout taken from the dialog's dropdown, then disconnects if
 * the current connection now counts as blacklisted. When both are given, hotspot is used over
 * network. When both are null, nothing is stored, but the status update, disconnect check and
 * navigator refresh still run.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class ConnectWithDurationClickListener implements View.OnClickListener {
    final com.rallerix.spotwifi.mobipcs2.SpotWiFi activity;
    final String ssid;
    final SpotGroup hotspot;
    final SpotSettings network;

    ConnectWithDurationClickListener(SpotWiFi activity, String ssid, SpotGroup hotspot, SpotSettings network) {
        this.activity = activity;
        this.ssid = ssid;
        this.hotspot = hotspot;
        this.network = network;
    }

    @Override
    public void onClick(View view) {
        try {
            // When the dropdown checkbox is ticked, the existing blacklist entry for ssid is
            // removed before the new one is written below.
            if (activity.getDropdownChecked()) {
                SpotWiFi.core.getDatabase().removeBlacklisted(ssid);
            }

            String selection = activity.getDropdownSelection();
            // The timeout is an absolute time in ms. Example: 15 * 60 * 1000 = 900000 ms added to
            // now, one hour adds 3600000 and one day 86400000. Any other selection keeps
            // Long.MAX_VALUE.
            Long timeoutTicks = Long.MAX_VALUE;
            // Matching uses the localized resource strings, so a timeout applies only when the
            // selection text is exactly one of these resources.
            if (selection.equals(activity.getString(R.string.auto_disconnect_drop_15))) {
                timeoutTicks = AppContext.currentTimeMillis() + 15 * 60 * 1000L;
            }
            if (selection.equals(activity.getString(R.string.auto_disconnect_drop_1h))) {
                timeoutTicks = AppContext.currentTimeMillis() + 60 * 60 * 1000L;
            }
            if (selection.equals(activity.getString(R.string.connect_options_1_day))) {
                timeoutTicks = AppContext.currentTimeMillis() + 24 * 60 * 60 * 1000L;
            }

            activity.updateStatusView();
            if (hotspot != null) {
                SpotWiFi.core.getApprovalManager().blacklistNetwork(hotspot.ssid, hotspot.bssid, hotspot.securityType, hotspot.password, timeoutTicks, false, 0);
            } else if (network != null) {
                SpotWiFi.core.getApprovalManager().blacklistNetwork(network.ssid, network.bssid, network.securityType, network.password, timeoutTicks, false, 0);
            }

            // This check runs after the save, so if the network just written is the approved one,
            // the disconnect is scheduled at once. The coordinates passed are zero, as at the
            // save.
            if (SpotWiFi.core.getConnectionMonitor().isWifiConnected() &&
                    SpotWiFi.core.getDatabase().isBlacklisted(SpotWiFi.core.getApprovalManager().getApprovedBssid(), SpotWiFi.core.getApprovalManager().getApprovedSsid(), 0D, 0D)) {
                SpotWiFi.core.getApprovalManager().scheduleDisconnect();
            }

            if (activity.navigator != null) {
                activity.navigator.refresh();
            }
        } catch (Exception err) {
            AppContext.logException(err);
        }
    }
}
