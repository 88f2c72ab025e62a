/*
 * Click handler that stores the checkbox state as the notification service's show-graph flag.
 * Right after that, it queues a notification with 0, an empty string and LEVEL_DEFAULT.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;
import android.widget.CheckBox;

class NotifyToggleListener implements View.OnClickListener {
    final SpotWiFi owner;

    NotifyToggleListener(SpotWiFi owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        try {
            // Requires a CheckBox; any other view throws and is logged before either call is made.
            CheckBox checked = (CheckBox) view;

            SpotWiFi.core.getNotificationService().setShowGraph(checked.isChecked());
            SpotWiFi.core.getNotificationService().queueNotification(0, "", NotificationService.LEVEL_DEFAULT);
        } catch (Exception e) {
            AppContext.logError(e);
        }
    }
}
