/*
 * Click handler that passes the clicked row view to the activity's btnPreferencesWifiEnabling and
 * logs any exception.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class WifiEnablingRowClickListener implements View.OnClickListener {
    final SpotWiFi owner;

    WifiEnablingRowClickListener(SpotWiFi owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        try {
            owner.btnPreferencesWifiEnabling(view);
        } catch (Exception e) {
            AppContext.logError(e);
        }
    }
}
