/*
 * Reports an event through the approval manager, off the calling thread, when the connection
 * option is tapped, passing the fixed arguments 1010, 2 and true; any exception is only logged.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class ConnectionOptionClickListener implements View.OnClickListener {
    final com.rallerix.spotwifi.mobipcs2.SpotWiFi activity;

    ConnectionOptionClickListener(SpotWiFi activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        try {
            SpotWiFi.core.getApprovalManager().reportEventAsync(1010, 2L, true);
        } catch (Exception err) {
            AppContext.logException(err);
        }
    }
}
