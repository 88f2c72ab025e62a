/*
 * Background task that prepares service tracking from the activity. It stops tracking first if
 * busy2 is set, then starts tracking when the service is enabled and not already running.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.os.AsyncTask;

class StartServiceTask extends AsyncTask<Void, Void, Void> {
    final SpotWiFi owner;

    StartServiceTask(SpotWiFi owner) {
        this.owner = owner;
    }

    @Override
    protected Void doInBackground(Void... params) {
        AppContext.traceEnter("StartService");

        try {
            // busy2 is cleared whichever branch runs. For example, with busy2 true and the service
            // enabled, tracking is stopped and is started again if the running check then reports
            // false.
            if (owner.busy2) {
                BxService.stopTracking(owner.context); // Force stop.
            }
            owner.busy2 = false;

            // Start the service tracking if it is enabled and not yet running.
            if (SpotWiFi.core.isServiceEnabled() && !BxService.isServiceRunning(owner.context)) {
                AppContext.logInfo("Start service from Activity");
                BxService.startTracking(owner.context);
            }
        } catch (Exception e) {
            // Logged through logException with false rather than logError; traceExit below still
            // runs.
            AppContext.logException(e, false);
        }

        AppContext.traceExit();
        return null;
    }
}
