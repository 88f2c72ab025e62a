/*
 * Click handler that copies the checkbox's checked state into the activity's clustersVisible
 * field. Android toggles the checkbox before onClick runs, so the value stored is the new state.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;
import android.widget.CheckBox;

class HideHelpToggleListener implements View.OnClickListener {
    final SpotWiFi owner;

    HideHelpToggleListener(SpotWiFi owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        try {
            CheckBox checked = (CheckBox) view;

            owner.clustersVisible = checked.isChecked();
        } catch (Exception e) {
            AppContext.logError(e);
        }
    }
}
