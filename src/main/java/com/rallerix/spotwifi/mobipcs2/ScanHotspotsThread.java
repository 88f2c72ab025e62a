/*
 * Background loop that runs once a second while the owner's dialog2 is showing. It requests a scan
 * when neither connected nor scanning, calls ensureConnected when connected with nothing pending,
 * and refreshes the hotspot list. It then writes to owner.activeScreen a summary that counts
 * distinct access points at or above the configured minimum signal level. When the dialog closes
 * or an exception is caught, it clears the owner's networkState.
 */
package com.rallerix.spotwifi.mobipcs2;

import java.util.ArrayList;

class ScanHotspotsThread extends Thread {
    final SpotWiFi owner;

 
    ScanHotspotsThread(SpotWiFi owner) {
        this.owner = owner;
    }

    public void run() {
        AppContext.logStart("ScanHotspots");
        AppContext.logMessage("Start Scan Hotspots Thread");

        try {

            try {

                // The summary is cleared first, so it reads empty until the first pass writes one.
                this.owner.activeScreen = "";

                while (this.owner.dialog2 != null && this.owner.dialog2.isShowing()) {

                    if (!SpotWiFi.appContext.getScanController().isConnected() && !SpotWiFi.appContext.getScanController().isScanInProgress()) {
                        // assert state != CONNECTED
                        SpotWiFi.appContext.getScanController().requestScan();
                    }

                    if (SpotWiFi.appContext.getScanController().isConnected() && !SpotWiFi.appContext.getScanController().isPending() && !SpotWiFi.appContext.getScanController().isPendingAuth()) {
                        // assert state == CONNECTED
                        SpotWiFi.appContext.getScanController().ensureConnected();
                    }

                    this.owner.refreshHotspots();

                    Integer i = 0;
                    if (this.owner.scanResults != null) {
                        // Counting over a copy means changes made to the shared list during the
                        // loop do not affect this pass.
                        ArrayList<NetworkEntry> scanResultsCopy = (ArrayList<NetworkEntry>)this.owner.scanResults.clone();
                        ArrayList bssids = new ArrayList();
                        for (NetworkEntry networkEntry : scanResultsCopy) {
                            // Blank BSSIDs are skipped, and each BSSID is counted once, so several
                            // results from one access point count as one.
                            if (networkEntry.bssid.trim().length() <= 0) {
                                continue;
                            }
                            if (bssids.contains(networkEntry.bssid)) {
                                continue;
                            }
                            // Example: with a minimum of -80, results A at -60, A at -55, B at -90
                            // and C at -70 give i = 2, with A counted once and B too weak.
                            if (networkEntry.level >= SpotWiFi.appContext.getSettings().getMinLevel()) {
                                i++;
                                bssids.add(networkEntry.bssid);
                            }
                        }
                    }
                    // i == 1 takes the singular noun, i > 1 the plural, and a count of 0 or null
                    // scanResults gives the text_no form.
                    if (this.owner.scanResults != null && i == 1) {
                        this.owner.activeScreen = i.toString() + " " + this.owner.getString(R.string.text_hotspot) + " " + this.owner.getString(R.string.text_approved_short);
                    } else if (this.owner.scanResults != null && i > 1) {
                        this.owner.activeScreen = i.toString() + " " + this.owner.getString(R.string.text_hotspots) + " " + this.owner.getString(R.string.text_approved_short);
                    } else {
                        this.owner.activeScreen = this.owner.getString(R.string.text_no) + " " + this.owner.getString(R.string.text_hotspots) + " " + this.owner.getString(R.string.text_approved_short);
                    }

                    sleep(1000);
                 }

             } catch (InterruptedException ex) {
            }
        } catch (Exception ex) {
             AppContext.logException(ex);
        }

        // Clean up
        this.owner.networkState = null;

        AppContext.logMessage("End Scan Hotspots Thread");
        AppContext.logEnd();
    }
}
