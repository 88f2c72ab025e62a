/*
 * Runnable that works only while the connect dialog is showing. It copies a non-empty active
 * screen text into the hotspot name view, then reschedules the connect-dialog runnable one second
 * later unless the activity is busy.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.widget.TextView;

class UpdateAvailablesRunnable implements Runnable {
    final SpotWiFi activity;

    UpdateAvailablesRunnable(SpotWiFi spotwifi) {
        activity = spotwifi;
    }

    public void run() {
        try {
            AppContext.log("Update Connect Availables Runnable");
            if (activity.dialog2 != null && activity.dialog2.isShowing()) {
                if (activity.activeScreen.length() > 0) {
                    TextView textview = (TextView) activity.getConnectView().findViewById(R.id.txtHotspotName);
                    if (textview != null) {
                        textview.setText(activity.activeScreen);
                    }
                }
                // Pending copies are removed first, so this run leaves a single queued copy
                // instead of stacking them.
                activity.handler.removeCallbacks(activity.connectDialogRunnable);
                if (!activity.isBusy) {
                    activity.handler.postDelayed(activity.connectDialogRunnable, 1000L);
                }
            }
        } catch (Exception exception) {
            AppContext.logException(exception);
        }
    }
}
