/*
 * Click handler that inverts the app's debug-log setting by reading its current value and writing
 * back the negation; exceptions are logged, not thrown.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class DebugLogToggleListener implements View.OnClickListener {
    final SpotWiFi owner;

    DebugLogToggleListener(SpotWiFi owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        try {
            SpotWiFi.core.getAppSettings().setDebugLog(!SpotWiFi.core.getAppSettings().isDebugLog());
        } catch (Exception e) {
            AppContext.logError(e);
        }
    }
}
