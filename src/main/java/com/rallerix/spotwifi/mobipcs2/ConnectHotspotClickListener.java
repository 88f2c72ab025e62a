/*
 * Click handler that forwards the clicked view to the activity's hotspot-connect method and logs,
 * rather than rethrows, any exception it throws.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class ConnectHotspotClickListener implements android.view.View.OnClickListener {
    final SpotWiFi activity;

    ConnectHotspotClickListener(SpotWiFi spotwifi) {
        activity = spotwifi;
    }

    public void onClick(View view) {
        try {
            activity.btnConnectHotspotMethod(view);
        } catch (Exception exception) {
            AppContext.logException(exception);
        }
    }
}
