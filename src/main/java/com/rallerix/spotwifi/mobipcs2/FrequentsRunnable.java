/*
 * Runnable that hides the activity's loading dialog and swallows any exception without logging it.
 */
package com.rallerix.spotwifi.mobipcs2;

class FrequentsRunnable implements Runnable {
    final SpotWiFi owner;

    FrequentsRunnable(SpotWiFi owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            owner.hideLoadingDialog();
        } catch (Exception e2) {
            // Ignore.
        }
    }
}
