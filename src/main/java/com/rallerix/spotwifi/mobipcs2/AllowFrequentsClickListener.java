/*
 * Turns frequent hotspots back on and rebuilds the frequents list from the blacklist, then zeroes
 * the activity's demo counter and resets its state. Any exception is logged and not passed on to
 * the click dispatcher.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

import java.util.ArrayList;

class AllowFrequentsClickListener implements View.OnClickListener {
    final com.rallerix.spotwifi.mobipcs2.SpotWiFi activity;

    AllowFrequentsClickListener(SpotWiFi activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        try {
            AppContext.logInfo("Allow frequents and remove any inactive ones so they will be re-discovered in the future");
            SpotWiFi.core.getFrequentsManager().setAllowFrequents(true);
            ArrayList<RankedSpot> frequents = new ArrayList<RankedSpot>();
            for (RankedSpot hotspot :  SpotWiFi.core.getDatabase().getBlacklisted()) {
                // Only blacklisted entries with a non-zero frequentCount go into the new list; the
                // rest are left out of it.
                if (hotspot.frequentCount != 0) {
                    frequents.add(hotspot);
                }
            }
            SpotWiFi.core.getFrequentsManager().setFrequents(frequents);
            activity.demoFrequentCount = 0L;
            activity.resetState();
        } catch (Exception err) {
            AppContext.logException(err);
        }
    }
}
