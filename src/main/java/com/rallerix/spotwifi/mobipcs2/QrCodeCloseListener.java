/*
 * Click handler that hides the clicked view itself with GONE, which also frees its layout space,
 * and ignores any exception without logging it.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class QrCodeCloseListener implements View.OnClickListener {
    final SpotWiFi owner;

    QrCodeCloseListener(SpotWiFi owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        try {
            view.setVisibility(View.GONE);
        } catch (Exception e) {
            // Ignore.
        }
    }
}
