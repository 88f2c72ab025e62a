/*
 * Click handler that inverts the auto-update setting by reading its current value and writing back
 * the negation; exceptions are logged, not thrown.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class AutoUpdateToggleListener implements View.OnClickListener {
    final SpotWiFi owner;

    AutoUpdateToggleListener(SpotWiFi owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        try {
            SpotWiFi.core.getSettings().setAutoUpdate(!SpotWiFi.core.getSettings().isAutoUpdate());
        } catch (Exception e) {
            AppContext.logError(e);
        }
    }
}
