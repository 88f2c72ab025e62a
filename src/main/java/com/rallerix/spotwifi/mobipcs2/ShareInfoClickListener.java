/*
 * Click handler that passes the clicked view to the activity's btnLocationServices and logs any
 * exception.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class ShareInfoClickListener implements View.OnClickListener {
    final SpotWiFi owner;

    ShareInfoClickListener(SpotWiFi owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        try {
            owner.btnLocationServices(view);
        } catch (Exception e) {
            AppContext.logError(e);
        }
    }
}
