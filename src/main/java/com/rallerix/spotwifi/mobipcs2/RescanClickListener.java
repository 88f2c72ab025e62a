/*
 * Click handler that shows the loading dialog, then posts a watchdog to run after 10,000 ms and
 * the connect task to run with no delay.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class RescanClickListener implements android.view.View.OnClickListener {
    final SpotWiFi activity;

    RescanClickListener(SpotWiFi spotwifi) {
        activity = spotwifi;
    }

    public void onClick(View view) {
        try {
            activity.showLoadingDialog();
            activity.handler.postDelayed(activity.connectWatchdog, 10000L);
            activity.handler.postDelayed(activity.connectTask, 0L);
        } catch (Exception exception) {
            AppContext.logException(exception);
        }
    }
}
