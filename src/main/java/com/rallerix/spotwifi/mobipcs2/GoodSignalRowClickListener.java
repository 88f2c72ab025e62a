/*
 * Click handler that passes the clicked row view to the activity's btnPreferencesGoodSignal and
 * logs any exception.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class GoodSignalRowClickListener implements View.OnClickListener {
    final SpotWiFi owner;

    GoodSignalRowClickListener(SpotWiFi owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        try {
            owner.btnPreferencesGoodSignal(view);
        } catch (Exception e) {
            AppContext.logError(e);
        }
    }
}
