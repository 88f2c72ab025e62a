/*
 * Turns Wi-Fi off on a background thread for the approval manager that owns it. It disables Wi-Fi
 * when the screen is on, when disabling with the screen on is allowed, when forced, or when an
 * auto-suspended SSID is recorded. In each of those cases it sets wifiRequested and resets the
 * enabled timestamp to zero.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.os.AsyncTask;

class DisableWifiTask extends AsyncTask<Void,Void,Void> {
    final WifiApprovalManager owner ;
    final Boolean forceDisable;
    DisableWifiTask(WifiApprovalManager owner, Boolean forceDisable) {
        this.owner = owner;
        this.forceDisable = forceDisable;
    }
    @Override protected Void doInBackground(Void... params) {
        return disableWifi(params);
    }
    protected Void disableWifi(Void... params) {
        AppContext.logStart("DisableWifi");
        try {
            if (AppContext.isScreenOn() || owner.getAllowWifiDisablingScreenOn() || forceDisable) {
                owner.wifiRequested = true;
                owner.controller.getConnectionMonitor().disableWifi();
                owner.setEnabledWifiTicks(0L);
            } else {
                if (owner.autoWifiSuspendedSsid.length() > 0) {
                    owner.wifiRequested = true;
                    owner.controller.getConnectionMonitor().disableWifi();
                    owner.setEnabledWifiTicks(0L);
                } else {
                    // Otherwise Wi-Fi stays on. The enabled timestamp is set to now only if the
                    // monitor says Wi-Fi can be disabled; else it is reset to zero.
                    AppContext.logInfo("APP Won't disable wifi due to screen");
                    if (owner.controller.getConnectionMonitor().canDisableWifi()) {
                        owner.setEnabledWifiTicks(AppContext.currentTimeMillis());
                    } else {
                        owner.setEnabledWifiTicks(0L);
                    }
                }
            }
        } catch (Exception err) {
            AppContext.logError(err, false);
        }
        AppContext.logEnd();
        return null;
    }
}
