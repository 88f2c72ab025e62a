/*
 * Confirms the bulk enable action from the frequent list by enabling every saved spot, persisting
 * the change and navigating back. Unlike the disable path, entries is left untouched.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class ConfirmForgetClickListener implements View.OnClickListener {

    final FrequentAndActionItemClickListener owner;

    ConfirmForgetClickListener(FrequentAndActionItemClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        try {
            SpotWiFi.core.getFrequentSpots().enableAll(owner.savedList);
            SpotWiFi.core.getFrequentSpots().save();
            owner.activity.handleBackPressed();

        } catch (Exception e) {
            AppContext.logException(e);
        }
    }
}
