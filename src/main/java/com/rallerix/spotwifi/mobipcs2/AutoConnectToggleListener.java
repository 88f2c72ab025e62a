/*
 * Click handler that flips the approval manager's scan recording between on and off. It asks the
 * manager for its current state and calls the opposite stop or start method, logging any exception
 * through AppContext so it does not escape the click.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class AutoConnectToggleListener implements View.OnClickListener {
    final SpotWiFi owner;

    AutoConnectToggleListener(SpotWiFi owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        try {
            // Toggle recording of scans.
            if (SpotWiFi.core.getApprovalManager().isRecordingScans()) {
                SpotWiFi.core.getApprovalManager().stopRecordingScans();
            } else {
                SpotWiFi.core.getApprovalManager().startRecordingScans();
            }
        } catch (Exception e) {
            AppContext.logError(e);
        }
    }
}
