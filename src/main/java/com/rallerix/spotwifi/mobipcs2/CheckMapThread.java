/*
 * Background loop that runs while the map page is visible, tracking reachability and location for
 * the owning activity. Each pass probes one host, then a second if the first fails, and counts
 * consecutive failures in owner.selectedIndex. It posts refreshTask to the UI handler when
 * autoCenter flips. It then refreshes the location and compares the tracker's timestamps with ones
 * held by the owner to decide whether to post stopTask. Polling waits two seconds after a success
 * and half a second after a failure.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class CheckMapThread extends Thread {
    final SpotWiFi owner;

    CheckMapThread(SpotWiFi owner) {
        this.owner = owner;
    }

    public void run() {
        AppContext.logStart("CheckMap");

        try {
            View containerView = this.owner.findViewById(R.id.map_page);
            while (containerView.getVisibility() == View.VISIBLE) {

                // Four failed probes in a row turn the auto center off.
                Integer pingResult = SpotWiFi.appContext.getNetworkProbe().probe("www.google.com");
                if (pingResult <= 0) {
                    pingResult = SpotWiFi.appContext.getNetworkProbe().probe("www.spotwifi.com");
                }
                if (pingResult > 0) {
                    this.owner.selectedIndex = 0;
                } else {
                    this.owner.selectedIndex++;
                }
                // Example: a success resets the count to 0 and gives true; failures raise it to 1,
                // 2, 3 with the value still true; the fourth makes it 4 and gives false, and
                // further failures keep it false.
                boolean newAutoCenter = (this.owner.selectedIndex < 4);
                if (this.owner.autoCenter != newAutoCenter) {
                    this.owner.autoCenter = newAutoCenter;
                    // Only a change posts refreshTask, so the UI is refreshed once per flip rather
                    // than on every pass.
                    this.owner.handler.postDelayed(this.owner.refreshTask, 0);
                }

                Long updatedAtMillis = SpotWiFi.appContext.getLocationTracker().getLastUpdateMillis();
                SpotWiFi.appContext.getLocationTracker().refreshLocation();
                Long seenAtMillis = SpotWiFi.appContext.getLocationTracker().getLastSeenMillis();
                if ((this.owner.touchDownMillis != updatedAtMillis) || (this.owner.lastTapMillis != seenAtMillis)) {
                    // Any queued stopTask is dropped first, so repeated changes do not stack
                    // copies in the handler queue.
                    this.owner.handler.removeCallbacks(this.owner.stopTask);
                    this.owner.handler.postDelayed(this.owner.stopTask, 0);
                }

                // A busy owner also ends the loop; this is checked only after the probes and posts
                // of the current pass.
                if (AppContext.isStopRequested() || this.owner.isBusy) {
                    break;
                }

                if (this.owner.selectedIndex == 0) {
                    sleep(2000L);
                } else {
                    sleep(500L);
                }
            }
        } catch (InterruptedException ex) {
        } catch (Exception ex) {
            AppContext.logException(ex);
        }
        
        // Clean up
        this.owner.refreshThread = null;

         AppContext.logEnd();
    }
}
