/*
 * Shows the activity's captive inputs view on click, logging any exception instead of propagating
 * it.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class ShowDetailsClickListener implements View.OnClickListener {

    final SpotWiFi activity;

    ShowDetailsClickListener(SpotWiFi activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        try {
            activity.showCaptiveInputs();
        } catch (Exception e) {
            AppContext.logException(e);
        }
    }
}
