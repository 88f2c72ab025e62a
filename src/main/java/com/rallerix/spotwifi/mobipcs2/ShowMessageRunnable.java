/*
 * Runnable that shows the generic wait string from resources as an activity message, logging any
 * exception.
 */
package com.rallerix.spotwifi.mobipcs2;

class ShowMessageRunnable implements Runnable {
    final SpotWiFi activity;

    ShowMessageRunnable(SpotWiFi spotwifi) {
        activity = spotwifi;
    }

    public void run() {
        try {
            activity.showMessage(activity.getString(R.string.pnl_GenericWait));
        } catch (Exception exception) {
            AppContext.logException(exception);
        }
    }
}
