/*
 * Click handler that moves focus to the password field of the connect view; any exception, such as
 * a missing view, is dropped silently.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class FocusInputClickListener implements android.view.View.OnClickListener {
    final SpotWiFi activity;

    FocusInputClickListener(SpotWiFi spotwifi) {
        activity = spotwifi;
    }

    public void onClick(View view) {
        try {
            activity.getConnectView().findViewById(R.id.txtPassword).requestFocus();
        } catch (Exception exception) {
        }
    }
}
