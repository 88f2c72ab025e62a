/*
 * Background loop that asks the owning activity to refresh its status every owner.debounceMillis
 * while the home page view is visible. When the loop ends or an exception is caught, it clears the
 * owner's dataModel and closes its log section.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class CheckHomeThread extends Thread {
    final SpotWiFi owner;

    CheckHomeThread(SpotWiFi owner) {
        this.owner = owner;
    }

    public void run() {
        AppContext.logStart("CheckHome");

        try {
        View containerView = this.owner.findViewById(R.id.home_page);
        while (containerView.getVisibility() == View.VISIBLE) {

            // Keep refreshing the status while the home page is shown.
            this.owner.refreshStatus(false);

            // The stop flag is read after the refresh, so one refresh still runs when a stop is
            // already pending.
            if (AppContext.isStopRequested()) {
                break;
            }

            sleep(this.owner.debounceMillis);
         }
        } catch (InterruptedException ex) {
        } catch (Exception ex) {
            AppContext.logException(ex);
        }
        
        // Clean up
        this.owner.dataModel = null;

         AppContext.logEnd();
    }
}
