/*
 * Delegates a click to the activity's network scan share handler, passing null instead of the
 * clicked view, and logs failures.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class NetworksScanShareClickListener implements View.OnClickListener {

    final SpotWiFi activity;

    NetworksScanShareClickListener(SpotWiFi activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        try {
            activity.btnNetworksScanShare(null);
        } catch (Exception e) {
            AppContext.logException(e);
        }
    }
}
