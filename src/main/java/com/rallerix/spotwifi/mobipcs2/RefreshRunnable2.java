/*
 * Runnable that refreshes the activity and logs any exception the refresh throws.
 */
package com.rallerix.spotwifi.mobipcs2;

class RefreshRunnable2 implements Runnable {
    final SpotWiFi activity;

    RefreshRunnable2(SpotWiFi spotwifi) {
        activity = spotwifi;
    }

    public void run() {
        try {
            activity.refresh();
        } catch (Exception exception) {
            AppContext.logException(exception);
        }
    }
}
