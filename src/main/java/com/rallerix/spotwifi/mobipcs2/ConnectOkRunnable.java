/*
 * Runnable that logs its start and then calls the activity's connect-OK step, logging any
 * exception so the caller never sees it.
 */
package com.rallerix.spotwifi.mobipcs2;

class ConnectOkRunnable implements Runnable {
    final SpotWiFi activity;

    ConnectOkRunnable(SpotWiFi spotwifi) {
        activity = spotwifi;
    }

    public void run() {
        try {
            AppContext.log("Connect Hotspot Ok Runnable");
            activity.connectHotspotOk();
        } catch (Exception exception) {
            AppContext.logException(exception);
        }
    }
}
