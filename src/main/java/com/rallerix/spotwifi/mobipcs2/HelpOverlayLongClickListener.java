/*
 * Long-pressing the help overlay turns it off both in stored preferences and in memory, then
 * returns to the home panel. It consumes the event, so no ordinary click follows.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class HelpOverlayLongClickListener implements View.OnLongClickListener {

    final SpotWiFi activity;

    HelpOverlayLongClickListener(SpotWiFi activity) {
        this.activity = activity;
    }

    @Override
    public boolean onLongClick(View v) {
        SpotWiFi.core.getPreferences().putBoolean("HelpHelpOverlay", false);
        SpotWiFi.core.setShowHelpOverlay(false);
        activity.showHomePanel();
        return true;
    }
}
