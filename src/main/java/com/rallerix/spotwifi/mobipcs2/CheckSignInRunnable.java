/*
 * Re-checks the first-run sign-in panel against the current Wi-Fi connection state. Depending on
 * the result it keeps waiting, closes the dialog, or files the collected page body as a manual
 * sign-in report. It reads and changes shared activity state (currentBody, saveTask, handler) and
 * touches views, so it has to run on the activity's UI thread.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class CheckSignInRunnable implements Runnable {

    final SpotWiFi activity;

    CheckSignInRunnable(SpotWiFi activity) {
        this.activity = activity;
    }

    @Override
    public void run() {

        try {

            AppContext.log("Check Sign In Runnable");
            if (activity.isFirstRun && activity.findViewById(R.id.panelSignIn).getVisibility() == View.VISIBLE) {

                // Any queued saveTask is removed first, so the re-post below leaves at most one
                // copy queued.
                activity.handler.removeCallbacks(activity.saveTask);

                ConnectionState cs = SpotWiFi.core.getWifiController().getConnectionState();

                if (SpotWiFi.core.isRunning() && ((cs == ConnectionState.SCANNING
                        || cs == ConnectionState.CONNECTING
                        || cs == ConnectionState.VERIFYING
                        || cs == ConnectionState.ATTEMPTING_SIGN_IN
                        || cs == ConnectionState.SIGN_IN_REQUIRED))) {

                    // While the sign-in tracker is still pending, saveTask is queued again after 3
                    // seconds. Once it is no longer pending, the progress panel is hidden and the
                    // dialog closed.
                    if (!SpotWiFi.core.getSignInTracker().isPending()) {
                        activity.findViewById(R.id.panelSignInProgress).setVisibility(View.GONE);
                        activity.dismissDialog();
                        activity.updateStatusView();

                    } else
                        activity.handler.postDelayed(activity.saveTask, 3000);

                } else if (SpotWiFi.core.isRunning() && cs != ConnectionState.SIGN_IN_REQUIRED && activity.currentBody.length() > 0) {
                    AppContext.log("Manual: " + activity.currentBody);
                    SpotWiFi.core.getSignInTracker().report("Manual", "", "", "", "", activity.currentBody);
                    // Cleared after reporting so the same body is not reported again on a later
                    // run.
                    activity.currentBody = "";

                    activity.dismissDialog();
                    activity.updateStatusView();
                } else {
                    activity.dismissDialog();
                    activity.updateStatusView();
                }
            }
        } catch (Exception ex) {
            AppContext.logException(ex);
        }
    }
}
