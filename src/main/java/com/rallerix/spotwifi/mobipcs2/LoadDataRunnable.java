/*
 * Runnable that calls the activity's status-icon blink method and logs any exception it throws.
 */
package com.rallerix.spotwifi.mobipcs2;

class LoadDataRunnable implements Runnable {
    final SpotWiFi activity;

    LoadDataRunnable(SpotWiFi spotwifi) {
        activity = spotwifi;
    }

    public void run() {
        try {
            activity.blinkStatusIcon();
        } catch (Exception exception) {
            AppContext.logException(exception);
        }
    }
}
