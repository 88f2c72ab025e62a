/*
 * Moves input focus to the hotspot password field in the activity's message view when tapped. If
 * the field is not in that view, the resulting exception is dropped.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class FocusFieldClickListener implements View.OnClickListener {
    final com.rallerix.spotwifi.mobipcs2.SpotWiFi activity;

    FocusFieldClickListener(SpotWiFi activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        try {
            activity.getMessageView().findViewById(R.id.txtHotspotPassword).requestFocus();
        } catch (Exception err) {
            // Don't report error here
        }
    }
}
