/*
 * Hides the map menu on click. Unlike the other listeners, any exception is dropped without being
 * logged.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class DismissClickListener implements View.OnClickListener {

    final SpotWiFi activity;

    DismissClickListener(SpotWiFi activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        try {
            activity.hideMapMenu();
        } catch (Exception e) {
        }
    }
}
