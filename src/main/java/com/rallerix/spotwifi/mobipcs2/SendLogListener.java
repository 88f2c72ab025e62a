/*
 * Click handler that calls the activity's sendLog with an empty string instead of a stored
 * message; exceptions are logged.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class SendLogListener implements View.OnClickListener {
    final SpotWiFi owner;

    SendLogListener(SpotWiFi owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        try {
            owner.sendLog("");
        } catch (Exception e) {
            AppContext.logError(e);
        }
    }
}
