/*
 * Passes the tap on to the activity's btnEditHotspotPhase2 with the clicked view; an exception
 * from that call is logged instead of being thrown to the dispatcher.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class EditHotspotPhase2ClickListener implements View.OnClickListener {
    final com.rallerix.spotwifi.mobipcs2.SpotWiFi activity;

    EditHotspotPhase2ClickListener(SpotWiFi activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        try {
            activity.btnEditHotspotPhase2(view);
        } catch (Exception err) {
            AppContext.logException(err);
        }
    }
}
