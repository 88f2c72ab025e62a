/*
 * Background task that sets the approval manager's connectPending to true and forceSuspend to
 * false, then runs its wifi check.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.os.AsyncTask;

class ScreenOnTask extends AsyncTask<Void, Void, Void> {
    final WifiApprovalManager manager;

    ScreenOnTask(WifiApprovalManager manager) {
        this.manager = manager;
    }

    @Override
    protected Void doInBackground(Void... params) {
        AppContext.traceEnter("ScreenOn");

        try {
            // Both flags are written before runWifiCheck is called, so the check sees the new
            // values. On an exception the error is logged and traceExit still runs.
            manager.connectPending = true;
            manager.forceSuspend = false;
            manager.runWifiCheck();
        } catch (Exception e) {
            AppContext.logError(e);
        }

        AppContext.traceExit();
        return null;
    }
}
