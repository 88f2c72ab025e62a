/*
 * Click handler that forwards the clicked view to the activity's phase-2 connect method and logs
 * any exception instead of rethrowing it.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class ConnectPhase2ClickListener implements android.view.View.OnClickListener {
    final SpotWiFi activity;

    ConnectPhase2ClickListener(SpotWiFi spotwifi) {
        activity = spotwifi;
    }

    public void onClick(View view) {
        try {
            activity.btnConnectHotspotPhase2(view);
        } catch (Exception exception) {
            AppContext.logException(exception);
        }
    }
}
