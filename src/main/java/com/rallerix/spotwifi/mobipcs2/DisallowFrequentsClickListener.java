/*
 * Turns frequent hotspots off: it disables them in the shared frequents manager and clears all
 * stored ones. It then zeroes the activity's demo counter and resets its state. Any exception is
 * logged.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class DisallowFrequentsClickListener implements View.OnClickListener {
    final com.rallerix.spotwifi.mobipcs2.SpotWiFi activity;

    DisallowFrequentsClickListener(SpotWiFi activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        try {
            AppContext.logInfo("Disallow frequents");
            SpotWiFi.core.getFrequentsManager().setAllowFrequents(false);
            SpotWiFi.core.getFrequentsManager().clearAll();
            activity.demoFrequentCount = 0L;
            activity.resetState();
        } catch (Exception err) {
            AppContext.logException(err);
        }
    }
}
