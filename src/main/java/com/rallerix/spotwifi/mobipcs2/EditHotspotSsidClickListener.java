/*
 * Hands the tap to the activity's btnEditHotspotSSID along with the clicked view; any exception
 * from that call is caught and logged, not rethrown.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class EditHotspotSsidClickListener implements View.OnClickListener {
    final com.rallerix.spotwifi.mobipcs2.SpotWiFi activity;

    EditHotspotSsidClickListener(SpotWiFi activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        try {
            activity.btnEditHotspotSSID(view);
        } catch (Exception err) {
            AppContext.logException(err);
        }
    }
}
