/*
 * Dialog choice handler for the notifications preference. Choices 0 and 1 differ only in the label
 * they show and the show level they give the notification service, LEVEL_DEFAULT or TYPE_CALL.
 * Both clear the ongoing flag, stop service tracking and call setRefreshState(true, true) on the
 * activity. Any other index does nothing.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.content.DialogInterface;
import android.widget.TextView;

class NotificationsChoiceListener implements DialogInterface.OnClickListener {
    final SpotWiFi owner;

    NotificationsChoiceListener(SpotWiFi owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            TextView description = (TextView) owner.findViewById(R.id.txtPreferencesNotificationsDescription);

            switch (which) {
                case 0:
                    description.setText(owner.getString(R.string.preferencesNotificationsShowItem));
                    SpotWiFi.core.getNotificationService().setShowLevel(NotificationService.LEVEL_DEFAULT);
                    SpotWiFi.core.getNotificationService().setOnGoing(false);

                    // Tracking stops only after the new level and ongoing flag are set, and before
                    // the activity's refresh state changes.
                    BxService.stopTracking(owner.context);
                    owner.setRefreshState(true, true);
                    break;

                case 1:
                    description.setText(owner.getString(R.string.preferencesNotificationsHideItem));
                    SpotWiFi.core.getNotificationService().setShowLevel(NotificationService.TYPE_CALL);
                    SpotWiFi.core.getNotificationService().setOnGoing(false);

                    BxService.stopTracking(owner.context);
                    owner.setRefreshState(true, true);
                    break;
            }
        } catch (Exception e) {
            AppContext.logError(e);
        }
    }
}
