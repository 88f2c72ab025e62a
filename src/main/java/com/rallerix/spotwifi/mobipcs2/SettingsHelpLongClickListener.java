/*
 * Long-press handler that stores false under the settings help overlay key, applies settings and
 * toggles the network panel. It returns true so the press counts as handled.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class SettingsHelpLongClickListener implements android.view.View.OnLongClickListener {
    final SpotWiFi activity;

    SettingsHelpLongClickListener(SpotWiFi spotwifi) {
        activity = spotwifi;
    }

    public boolean onLongClick(View view) {
        AppContext appcontext = SpotWiFi.core;
        appcontext.getSettings().putBoolean("SettingsHelpOverlay", false);
        appcontext = SpotWiFi.core;
        appcontext.applySettings(Boolean.valueOf(false));
        activity.toggleNetworkPanel();
        return true;
    }
}
