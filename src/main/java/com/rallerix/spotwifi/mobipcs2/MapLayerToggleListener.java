/*
 * Click handler that stops the map layer when it is active and otherwise starts it, logging any
 * exception.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class MapLayerToggleListener implements View.OnClickListener {
    final SpotWiFi owner;

    MapLayerToggleListener(SpotWiFi owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        try {
            if (SpotWiFi.core.getMapLayer().isActive()) {
                SpotWiFi.core.getMapLayer().stop();
            } else {
                // 25 * 60 * 1000L evaluates to 1,500,000 and 5 * 60 * 1000L to 300,000, both
                // computed as longs; the first argument is the largest long.
                SpotWiFi.core.getMapLayer().start(Long.MAX_VALUE, 25 * 60 * 1000L, 5 * 60 * 1000L, true);
            }
        } catch (Exception e) {
            AppContext.logError(e);
        }
    }
}
