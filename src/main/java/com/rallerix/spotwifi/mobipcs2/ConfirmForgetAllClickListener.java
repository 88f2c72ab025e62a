/*
 * Confirms the bulk disable action from the frequent list. Every spot in both the saved list and
 * the extra entries is disabled, the change is saved, and the activity navigates back.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class ConfirmForgetAllClickListener implements View.OnClickListener {

    final FrequentAndActionItemClickListener owner;

    ConfirmForgetAllClickListener(FrequentAndActionItemClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        try {
            SpotWiFi.core.getFrequentSpots().disableAll(owner.savedList);
            SpotWiFi.core.getFrequentSpots().disableAll(owner.entries);
            SpotWiFi.core.getFrequentSpots().save();
            owner.activity.handleBackPressed();

        } catch (Exception e) {
            AppContext.logException(e);
        }
    }
}
