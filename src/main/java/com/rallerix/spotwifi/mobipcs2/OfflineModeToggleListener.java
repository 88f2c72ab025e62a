/*
 * Click handler that sets the notification service's ongoing flag to the checkbox's new checked
 * state, which Android toggles before onClick runs; exceptions are logged.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;
import android.widget.CheckBox;

class OfflineModeToggleListener implements View.OnClickListener {
    final SpotWiFi owner;

    OfflineModeToggleListener(SpotWiFi owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        try {
            CheckBox checked = (CheckBox) view;
            SpotWiFi.core.getNotificationService().setOnGoing(checked.isChecked());
        } catch (Exception e) {
            AppContext.logError(e);
        }
    }
}
