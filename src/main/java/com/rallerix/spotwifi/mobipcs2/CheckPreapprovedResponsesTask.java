/*
 * Polls the approval manager in the background, calling processServerResponses every two seconds
 * until it returns false. Any exception, including an interrupt during the sleep, ends polling and
 * is logged.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.os.AsyncTask;

class CheckPreapprovedResponsesTask extends AsyncTask {

    final WifiApprovalManager owner;

    CheckPreapprovedResponsesTask(WifiApprovalManager owner) {
        this.owner = owner;
    }

    @Override
    protected Void doInBackground(Object[] params) {
        return waitForPreapprovedResponses();
    }

    protected Void waitForPreapprovedResponses(Void... params) {
        AppContext.threadStarted("CheckPreapprovedResponses");

        try {

            while (owner.processServerResponses())
                Thread.sleep(2000);

        } catch (Exception ex) {
            AppContext.logException(ex);
        }

        // Reached on every path because the catch does not rethrow, so threadStarted and
        // threadFinished stay paired.
        AppContext.threadFinished();
        return null;
    }
}
