/*
 * Runnable that logs its start and shows the hotspot RSSI string from resources as an activity
 * message, logging any exception.
 */
package com.rallerix.spotwifi.mobipcs2;

class UseRssiRunnable implements Runnable {
    final SpotWiFi activity;

    UseRssiRunnable(SpotWiFi spotwifi) {
        activity = spotwifi;
    }

    public void run() {
        try {
            AppContext.log("Use RSSI Runnable");
            activity.showMessage(activity.getString(R.string.pnl_HotspotRssi));
        } catch (Exception exception) {
            AppContext.logException(exception);
        }
    }
}
