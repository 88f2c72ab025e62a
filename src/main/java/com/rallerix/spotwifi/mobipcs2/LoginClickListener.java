/*
 * Opens the hotspot options for the activity's current hotspot and selected network on click,
 * logging any exception raised.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class LoginClickListener implements View.OnClickListener {

    final SpotWiFi activity;

    LoginClickListener(SpotWiFi activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        try {
            activity.showHotspotOptions(activity.getCurrentHotspot(), activity.getSelectedNetwork());
        } catch (Exception e) {
            AppContext.logException(e);
        }
    }
}
