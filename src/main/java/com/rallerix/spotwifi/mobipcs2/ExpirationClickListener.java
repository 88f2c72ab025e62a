/*
 * Click handler that forwards the clicked view to the activity's btnShareHotspotExpiration and
 * logs any exception so it does not escape the click.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class ExpirationClickListener implements View.OnClickListener {
    final SpotWiFi owner;

    ExpirationClickListener(SpotWiFi owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        try {
            owner.btnShareHotspotExpiration(view);
        } catch (Exception e) {
            AppContext.logError(e);
        }
    }
}
