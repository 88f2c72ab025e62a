/*
 * AsyncTask that clears all of the owning activity's data on a background thread. Then, on the UI
 * thread, it hides the loading dialog the listener showed and resets the activity's state.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.os.AsyncTask;

class ClearHistoryTask extends AsyncTask<Void, Void, Void> {
    final ClearHistoryClickListener owner;

    ClearHistoryTask(ClearHistoryClickListener owner) {
        this.owner = owner;
    }

    @Override
    protected Void doInBackground(Void... params) {
        AppContext.logStart("ClearHistory");

        try {
            // A failure is only logged, so onPostExecute still runs and the loading dialog is
            // still hidden.
            this.owner.owner.clearAllData();
        } catch (Exception e) {
            AppContext.logError(e, false);
        }
        AppContext.logEnd();

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        this.onClearHistoryDone(result);
    }

    protected void onClearHistoryDone(Void result) {
        try {
            // The dialog is hidden before resetState, so it closes even if the reset throws.
            this.owner.owner.hideLoadingDialog();
            this.owner.owner.resetState();
        } catch (Exception e) {
            AppContext.logException(e);
        }
    }
}
