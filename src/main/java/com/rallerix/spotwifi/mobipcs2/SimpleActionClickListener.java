/*
 * Calls the activity's saveHotspot when tapped; any exception it throws is logged and does not
 * reach the click dispatcher.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class SimpleActionClickListener implements View.OnClickListener {
    final com.rallerix.spotwifi.mobipcs2.SpotWiFi activity;

    SimpleActionClickListener(SpotWiFi activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        try {
            activity.saveHotspot();
        } catch (Exception err) {
            AppContext.logException(err);
        }
    }
}
