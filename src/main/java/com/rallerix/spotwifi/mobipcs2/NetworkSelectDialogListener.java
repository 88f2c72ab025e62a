/*
 * Dialog click handler that makes the chosen search result the preferred network and pushes the
 * next check an hour out. It then notifies and refreshes the activity.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.content.DialogInterface;

import java.util.ArrayList;

class NetworkSelectDialogListener implements android.content.DialogInterface.OnClickListener {
    final SpotWiFi activity;
    final ArrayList items;

    NetworkSelectDialogListener(SpotWiFi spotwifi, ArrayList arraylist) {
        activity = spotwifi;
        items = arraylist;
    }

    public void onClick(DialogInterface dialoginterface, int i) {
        try {
            SearchResult result = (SearchResult) items.get(i);
            // The last check time is set to now minus the check interval plus one hour; with a
            // 6-hour interval that stores a time 5 hours ago.
            SpotWiFi.core.getCredentialManager().setPreferredNetwork(result.latitude, result.longitude, Long.valueOf(0L), SpotWiFi.core.getCredentialManager().getDefaultPriority());
            // the next check becomes due in one hour
            SpotWiFi.core.getCredentialManager()
                    .setLastCheckTime(Long.valueOf(AppContext.now().longValue() - SpotWiFi.core.getCredentialManager().getCheckInterval().longValue() + 3600000L),
                    Boolean.valueOf(true));
            activity.onNetworkSelected();
            // A zero delay queues networkChangedRunnable on the handler, so it runs after this
            // click returns rather than inside it.
            activity.handler.postDelayed(activity.networkChangedRunnable, 0L);
            activity.refresh();
        } catch (Exception exception) {
            AppContext.logException(exception);
        }
    }
}
