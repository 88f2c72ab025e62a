/*
 * Click handler bound to one item id: it deletes that entry through the database manager, then
 * refreshes the activity.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class RemoveItemClickListener implements android.view.View.OnClickListener {
    final SpotWiFi activity;
    final Long itemId;

    RemoveItemClickListener(SpotWiFi spotwifi, Long long1) {
        activity = spotwifi;
        itemId = long1;
    }

    public void onClick(View view) {
        try {
            AppContext appcontext = SpotWiFi.core;
            HotspotType databasemanager = appcontext.getDatabaseManager();
            Long long1 = itemId;
            // If deleting throws, the refresh is skipped and the error is only logged.
            databasemanager.deleteEntry(long1);
            activity.refresh();
        } catch (Exception exception) {
            AppContext.logException(exception);
        }
    }
}
