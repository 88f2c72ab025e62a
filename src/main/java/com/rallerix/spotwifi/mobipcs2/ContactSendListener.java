/*
 * Click handler that passes the message fixed at construction to the activity's sendLog, logging
 * any exception.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class ContactSendListener implements View.OnClickListener {
    final SpotWiFi owner;
    /**
     * Set once in the constructor, so every click sends this same text.
     */
    final String message;

    ContactSendListener(SpotWiFi owner, String message) {
        this.owner = owner;
        this.message = message;
    }

    @Override
    public void onClick(View view) {
        try {
            owner.sendLog(message);
        } catch (Exception e) {
            AppContext.logError(e);
        }
    }
}
