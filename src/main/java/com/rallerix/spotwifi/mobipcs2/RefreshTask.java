/*
 * Runnable that asks the activity to start its loading task and logs any exception.
 */
package com.rallerix.spotwifi.mobipcs2;

class RefreshTask implements Runnable {
    final SpotWiFi owner;

    RefreshTask(SpotWiFi owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            owner.startLoadingTask();
        } catch (Exception e2) {
            AppContext.logError(e2);
        }
    }
}
