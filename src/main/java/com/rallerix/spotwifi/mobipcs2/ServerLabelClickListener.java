/*
 * Click handler that passes the clicked view to the activity's btnDevelopmentServer and logs any
 * exception.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class ServerLabelClickListener implements View.OnClickListener {
    final SpotWiFi owner;

    ServerLabelClickListener(SpotWiFi owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        try {
            owner.btnDevelopmentServer(view);
        } catch (Exception e) {
            AppContext.logError(e);
        }
    }
}
