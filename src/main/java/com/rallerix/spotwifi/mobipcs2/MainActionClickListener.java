/*
 * Starts the activity's QR scan when tapped; any exception thrown while starting it is logged and
 * not passed on to the click dispatcher.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class MainActionClickListener implements View.OnClickListener {
    final com.rallerix.spotwifi.mobipcs2.SpotWiFi activity;

    MainActionClickListener(SpotWiFi activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        try {
            activity.startQrScan();
        } catch (Exception err) {
            AppContext.logException(err);
        }
    }
}
