/*
 * Click handler that sets the fast scan interval from the checkbox state: checked gives 5000, and
 * unchecked gives 5 * 60000L, which is 300,000.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;
import android.widget.CheckBox;

class FastScanToggleListener implements View.OnClickListener {
    final SpotWiFi owner;

    FastScanToggleListener(SpotWiFi owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        try {
            // The cast assumes a CheckBox; any other view throws here and the error is only
            // logged.
            CheckBox checked = (CheckBox) view;
            SpotWiFi.core.getFastScanSettings().setFastScanInterval(checked.isChecked() ? 5000L : 5 * 60000L);
        } catch (Exception e) {
            AppContext.logError(e);
        }
    }
}
