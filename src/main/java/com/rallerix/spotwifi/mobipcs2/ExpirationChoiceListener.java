/*
 * Dialog choice handler for the hotspot share expiration. It writes the picked label into the
 * description inside the activity's message view, matches the label against the expiration strings
 * to set currentExpiration, and logs the formatted result.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.content.DialogInterface;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Converts the chosen expiration into an absolute time, by the label chosen from entries.
 */
class ExpirationChoiceListener implements DialogInterface.OnClickListener {
    final SpotWiFi owner;
    final ArrayList entries;

    ExpirationChoiceListener(SpotWiFi owner, ArrayList entries) {
        this.owner = owner;
        this.entries = entries;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            // Looked up inside getMessageView rather than the activity, so the expiration row must
            // belong to that view.
            TextView description = (TextView) owner.getMessageView().findViewById(R.id.txtShareHotspotExpirationDescription);
            String label = (String) entries.get(which);

            description.setText(label);

            // An unknown label keeps the old value.
            if (label.equals(owner.getString(R.string.expiration_value_forever))) {
                // Does not expire.
                owner.currentExpiration = Long.MAX_VALUE;
            } else if (label.equals(owner.getString(R.string.expiration_value_1h))) {
                // Adds 1000 * 60 * 60 = 3,600,000 to now().
                owner.currentExpiration = (AppContext.now() + (1000L * 60L * 60L));
            } else if (label.equals(owner.getString(R.string.expiration_value_24h))) {
                // Adds 86,400,000, which is the one-hour product times 24.
                owner.currentExpiration = (AppContext.now() + (1000L * 60L * 60L * 24L));
            } else if (label.equals(owner.getString(R.string.expiration_value_48h))) {
                // Adds 172,800,000, which is the one-hour product times 48.
                owner.currentExpiration = (AppContext.now() + (1000L * 60L * 60L * 48L));
            } else if (label.equals(owner.getString(R.string.expiration_value_7days))) {
                // Adds 604,800,000, which is the 24-hour product times 7.
                owner.currentExpiration = (AppContext.now() + (1000L * 60L * 60L * 24L * 7L));
            } else if (label.equals("5 minutes")) {
                // Offered in test mode.
                owner.currentExpiration = (AppContext.now() + (1000L * 60L * 5L));
            }

            // Runs for every label, so an unmatched label logs the expiration that was already
            // set.
            AppContext.logInfo("Selected expiration: " + AppContext.formatTime(owner.currentExpiration, false));
        } catch (Exception e) {
            AppContext.logError(e);
        }
    }
}
