/*
 * Click handler that refreshes the activity; an exception from the refresh is logged rather than
 * passed to the click dispatcher.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class RefreshClickListener implements android.view.View.OnClickListener {
    final SpotWiFi activity;

    RefreshClickListener(SpotWiFi spotwifi) {
        activity = spotwifi;
    }

    public void onClick(View view) {
        try {
            activity.refresh();
        } catch (Exception exception) {
            AppContext.logException(exception);
        }
    }
}
