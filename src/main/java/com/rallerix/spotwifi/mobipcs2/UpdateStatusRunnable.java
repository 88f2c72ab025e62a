/*
 * Runnable that compares the database's last-modified and last-removed values with copies kept on
 * the activity. It stores the new values and resets the activity's state when either differs, then
 * updates the connection UI.
 */
package com.rallerix.spotwifi.mobipcs2;

class UpdateStatusRunnable implements Runnable {
    final SpotWiFi activity;

    UpdateStatusRunnable(SpotWiFi spotwifi) {
        activity = spotwifi;
    }

    public void run() {
        try {
            AppContext.now();
            Long long1 = SpotWiFi.core.getDatabaseManager().getLastModified();
            Long long2 = SpotWiFi.core.getDatabaseManager().getLastRemoved();
            if (activity.touchDownMillis != long1 || activity.touchUpMillis != long2) {
                activity.touchDownMillis = long1;
                activity.touchUpMillis = long2;
                activity.resetState();
            }
            // The UI update runs whether or not a reset happened.
            activity.updateConnectionUi(Boolean.valueOf(false));
        } catch (Exception exception) {
            AppContext.logException(exception);
        }
    }
}
