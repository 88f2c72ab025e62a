/*
 * Runnable that calls the activity's periodic update and logs any exception so it does not escape
 * to the caller.
 */
package com.rallerix.spotwifi.mobipcs2;

class PeriodicUpdateRunnable implements Runnable {
    final SpotWiFi activity;

    PeriodicUpdateRunnable(SpotWiFi spotwifi) {
        activity = spotwifi;
    }

    public void run() {
        try {
            activity.periodicUpdate();
        } catch (Exception exception) {
            AppContext.logException(exception);
        }
    }
}
