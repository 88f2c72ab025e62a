/*
 * Asks the Wi-Fi controller, on a background thread, to check with the captive service, then
 * clears the activity's fetching flag.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.os.AsyncTask;

class RequestApprovedWifiTask extends AsyncTask {

    final SpotWiFi activity;

    RequestApprovedWifiTask(SpotWiFi activity) {
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Object[] params) {
        return requestApproval();
    }

    protected Void requestApproval(Void... params) {
        AppContext.threadStarted("RequestApprovedWifi");

        try {

            SpotWiFi.core.getWifiController().checkWithCaptive(true);

        } catch (Exception ex) {
            AppContext.logException(ex);
        }
        // Cleared after the catch, so it resets whether the check succeeded or threw.
        activity.fetching = false;

        AppContext.threadFinished();

        return null;
    }
}
