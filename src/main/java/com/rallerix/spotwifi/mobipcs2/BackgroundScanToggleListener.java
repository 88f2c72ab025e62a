/*
 * Click handler that inverts the scanner's background-scan flag by reading its current value and
 * writing back the negation; any exception is logged instead of thrown.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class BackgroundScanToggleListener implements View.OnClickListener {
    final SpotWiFi owner;

    BackgroundScanToggleListener(SpotWiFi owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        try {
            SpotWiFi.core.getScanner().setBackgroundScan(!SpotWiFi.core.getScanner().isBackgroundScan());
        } catch (Exception e) {
            AppContext.logError(e);
        }
    }
}
