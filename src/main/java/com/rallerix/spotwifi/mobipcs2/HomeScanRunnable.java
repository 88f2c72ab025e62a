/*
 * Runnable that logs its start, clears the activity's scan-requested flag and then starts a scan.
 */
package com.rallerix.spotwifi.mobipcs2;

class HomeScanRunnable implements Runnable {
    final SpotWiFi activity;

    HomeScanRunnable(SpotWiFi spotwifi) {
        activity = spotwifi;
    }

    public void run() {
        try {
            AppContext.log("Home Scan Runnable");
            SpotWiFi spotwifi = activity;
            // Clearing comes before startScan, so the flag is already false even if startScan
            // throws.
            spotwifi.setScanRequested(false);
            activity.startScan();
        } catch (Exception exception) {
            AppContext.logException(exception);
        }
    }
}
