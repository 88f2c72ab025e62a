/*
 * Background loop that, while the app is running, requests a Wi-Fi scan every
 * owner.locationInterval unless scanning is auto-suspended, a scan is already in progress or a
 * connection exists. After the loop it disables Wi-Fi if connected with neither approval nor a
 * pending step, then clears the owner's prefs.
 */
package com.rallerix.spotwifi.mobipcs2;

class CheckWifiThread extends Thread {
    final SpotWiFi owner;

    CheckWifiThread(SpotWiFi owner) {
        this.owner = owner;
    }

    public void run() {
        AppContext.logStart("CheckWifi");
        AppContext.logMessage("Start Check Wifi Thread");

        try {
            while (AppContext.isRunning()) {
                if (!SpotWiFi.appContext.getApprovalManager().isAutoSuspended() && !SpotWiFi.appContext.getScanController().isScanInProgress() && !SpotWiFi.appContext.getScanController().isConnected()) {
                    SpotWiFi.appContext.getScanController().requestScan();
                }

                sleep(this.owner.locationInterval);
            }
        } catch (InterruptedException ex) {
        } catch (Exception ex) {
            AppContext.logException(ex);
        }

        // On exit, disable wifi if connected without approval and nothing is pending.
        try {
            // This check has its own try, so a failure here still lets prefs be cleared and the
            // log section close.
            if (SpotWiFi.appContext.getScanController().isConnected()) {
                if (!SpotWiFi.appContext.getScanController().hasApproval() && !SpotWiFi.appContext.getScanController().isPending()) {
                    SpotWiFi.appContext.getApprovalManager().disableWifi();
                }
            }
        } catch (Exception e) {
             AppContext.logException(e);
        }
        
        // Clean up
        this.owner.prefs = null;

        AppContext.logMessage("End Check Wifi Thread");
        AppContext.logEnd();
    }
}
