package com.rallerix.spotwifi.mobipcs2;

import android.content.DialogInterface;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Converts the chosen expiration into an absolute time; entries must list the choices in index
 * order 0 to 5.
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
            TextView description = (TextView) owner.getMessageView().findViewById(R.id.txtShareHotspotExpirationDescription);

            description.setText((String) entries.get(which));

            // Index 0 stores Long.MAX_VALUE, and indexes above 5 keep the old value. Longer spans
            // need long math: 30 days is 2,592,000,000 ms, beyond int range.
            if (which == 0) {
                // Does not expire.
                owner.currentExpiration = Long.MAX_VALUE;
            } else if (which == 1) {
                // 1 day.
                owner.currentExpiration = (AppContext.now() + (1000 * 60 * 60 * 24));
            } else if (which == 2) {
                // 1 week.
                owner.currentExpiration = (AppContext.now() + (1000L * 60L * 60L * 24L * 7L));
            } else if (which == 3) {
                // 1 month.
                owner.currentExpiration = (AppContext.now() + (1000L * 60L * 60L * 24L * 30L));
            } else if (which == 4) {
                // 1 year.
                owner.currentExpiration = (AppContext.now() + (1000L * 60L * 60L * 24L * 365L));
            } else if (which == 5) {
                // 5 minutes.
                owner.currentExpiration = (AppContext.now() + (1000L * 60L * 5L));
            }

            AppContext.logInfo("Selected expiration: " + AppContext.formatTime(owner.currentExpiration, false));
        } catch (Exception e) {
            AppContext.logError(e);
        }
    }
}
