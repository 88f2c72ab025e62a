/*
 * Rebuilds the activity's cached network list on a background thread. There is no onPostExecute,
 * so this task updates no views itself.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.os.AsyncTask;

class UpdateHomeAvailablesTask extends AsyncTask {

    final SpotWiFi activity;

    UpdateHomeAvailablesTask(SpotWiFi activity) {
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Object[] params) {
        return updateHomeAvailables();
    }

    protected Void updateHomeAvailables(Void... params) {
        AppContext.threadStarted("UpdateHomeAvailables");

        try {

            activity.updateCachedList();

        } catch (Exception ex) {
            AppContext.logException(ex);
        }

        AppContext.threadFinished();
        return null;
    }
}
