/*
 * AsyncTask started from a ReloadClickListener. It calls refreshHotspots(true, false) on the
 * activity off the UI thread, then on the UI thread hides the loading dialog, runs
 * refreshHotspots2 and resets the activity's state.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.os.AsyncTask;

class ClearPreapprovedTask extends AsyncTask<Void, Void, Void> {
    final ReloadClickListener owner;

    ClearPreapprovedTask(ReloadClickListener owner) {
        this.owner = owner;
    }

    @Override
    protected Void doInBackground(Void... params) {
        AppContext.logStart("ClearPreapproveds");

        try {
            // A failure is only logged, so the UI-thread steps below still run.
            this.owner.spotWiFi.refreshHotspots(true, false);
        } catch (Exception e) {
            AppContext.logError(e, false);
        }
        AppContext.logEnd();

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        this.onClearPreapprovedsDone(result);
    }

    protected void onClearPreapprovedsDone(Void result) {
        try {
            // The dialog is hidden first, so it closes even if refreshHotspots2 or resetState
            // throws.
            this.owner.spotWiFi.hideLoadingDialog();
            this.owner.spotWiFi.refreshHotspots2();
            this.owner.spotWiFi.resetState();
        } catch (Exception e) {
            AppContext.logException(e);
        }
    }
}
