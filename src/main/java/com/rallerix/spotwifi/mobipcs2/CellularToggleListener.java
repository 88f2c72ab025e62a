/*
 * Click handler that stops the scanner when it reports active and otherwise starts it, logging any
 * exception.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class CellularToggleListener implements View.OnClickListener {
    final SpotWiFi owner;

    CellularToggleListener(SpotWiFi owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        try {
            if (SpotWiFi.core.getScanner().isActive()) {
                SpotWiFi.core.getScanner().stop();
            } else {
                // Long.MAX_VALUE is the largest long, so the first argument sets no finite cap; 30
                // * 1000L evaluates to 30,000 and is computed as a long.
                SpotWiFi.core.getScanner().start(Long.MAX_VALUE, 30 * 1000L);
            }
        } catch (Exception e) {
            AppContext.logError(e);
        }
    }
}
