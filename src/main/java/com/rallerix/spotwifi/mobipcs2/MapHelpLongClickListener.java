/*
 * Long-press handler that stores false under the map help overlay key, applies settings and closes
 * the map help. It returns true to mark the press consumed.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class MapHelpLongClickListener implements android.view.View.OnLongClickListener {
    final SpotWiFi activity;

    MapHelpLongClickListener(SpotWiFi spotwifi) {
        activity = spotwifi;
    }

    public boolean onLongClick(View view) {
        AppContext appcontext = SpotWiFi.core;
        appcontext.getSettings().putBoolean("MapHelpOverlay", false);
        appcontext = SpotWiFi.core;
        appcontext.applySettings(Boolean.valueOf(false));
        activity.closeMapHelp();
        return true;
    }
}
