/*
 * Long-press handler that stores false under the home help overlay key, applies settings, and
 * closes the home help. It returns true so the long press counts as handled.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class HomeHelpLongClickListener implements View.OnLongClickListener {
    final SpotWiFi activity;

    HomeHelpLongClickListener(SpotWiFi spotwifi) {
        activity = spotwifi;
    }

    public boolean onLongClick(View view) {
        AppContext appcontext = SpotWiFi.core;
        appcontext.getSettings().putBoolean("HomeHelpOverlay", false);
        appcontext = SpotWiFi.core;
        appcontext.applySettings(Boolean.valueOf(false));
        activity.closeHomeHelp();
        return true;
    }
}
