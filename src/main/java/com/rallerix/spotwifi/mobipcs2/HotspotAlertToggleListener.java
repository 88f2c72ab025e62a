/*
 * Click handler that inverts the hotspot-alert app setting by reading its current value and
 * writing back the negation; any exception is logged.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class HotspotAlertToggleListener implements View.OnClickListener {
    final SpotWiFi owner;

    HotspotAlertToggleListener(SpotWiFi owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        try {
            SpotWiFi.core.getAppSettings().setHotspotAlert(!SpotWiFi.core.getAppSettings().isHotspotAlert());
        } catch (Exception e) {
            AppContext.logError(e);
        }
    }
}
