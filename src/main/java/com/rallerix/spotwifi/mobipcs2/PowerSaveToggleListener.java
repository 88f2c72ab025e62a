/*
 * Click handler that maps the checkbox onto the notification service's show level: checked selects
 * LEVEL_HIGH and unchecked selects LEVEL_DEFAULT.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;
import android.widget.CheckBox;

class PowerSaveToggleListener implements View.OnClickListener {
    final SpotWiFi owner;

    PowerSaveToggleListener(SpotWiFi owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        try {
            // Any view that is not a CheckBox fails this cast, so the level is left unchanged and
            // the error is logged.
            CheckBox checked = (CheckBox) view;

            SpotWiFi.core.getNotificationService().setShowLevel(checked.isChecked() ? NotificationService.LEVEL_HIGH : NotificationService.LEVEL_DEFAULT);
        } catch (Exception e) {
            AppContext.logError(e);
        }
    }
}
