/*
 * Forwards clicks on its view to the activity's captive inputs list handler, logging any exception
 * instead of letting it reach the caller.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class CaptiveInputsListClickListener implements View.OnClickListener {

    final SpotWiFi activity;

    CaptiveInputsListClickListener(SpotWiFi activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        try {
            activity.btnCaptiveInputsList(v);
        } catch (Exception e) {
            AppContext.logException(e);
        }
    }
}
