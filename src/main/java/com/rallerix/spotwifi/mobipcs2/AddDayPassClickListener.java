/*
 * On click, if the activity reports a current hotspot, adds an entry for the device's current SSID
 * and BSSID with position 0.0, 0.0, true and 0 as its last arguments. It then saves and reloads
 * the hotspot list.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class AddDayPassClickListener implements android.view.View.OnClickListener {
    final SpotWiFi activity;

    AddDayPassClickListener(SpotWiFi spotwifi) {
        activity = spotwifi;
    }

    public void onClick(View view) {
        try {
            if (activity.getCurrentHotspot() != null) {
                // entry for the current network, expiring after one day
                SpotWiFi.core.getCredentialManager()
                        .addHotspot(SpotWiFi.core.getWifi().getSsid(), SpotWiFi.core.getWifi().getBssid(), Double.valueOf(0.0), Double.valueOf(0.0),
                        Long.valueOf(AppContext.now().longValue() + 86400000L), Boolean.valueOf(true), Integer.valueOf(0));
            }
            // Saving and reloading run whether or not an entry was added above.
            SpotWiFi.core.getCredentialManager().saveHotspots();
            SpotWiFi.core.getCredentialManager().reloadHotspots();
        } catch (Exception exception) {
            AppContext.logException(exception);
        }
    }
}
