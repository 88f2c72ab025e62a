/*
 * Sends the log with a message made from the SSID, followed by " - " and the suffix when the
 * suffix is not empty. Example: ssid "Cafe" with suffix "slow" sends "Cafe - slow"; with an empty
 * suffix it sends just "Cafe".
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class SendMessageClickListener implements View.OnClickListener {
    final com.rallerix.spotwifi.mobipcs2.SpotWiFi activity;
    final String ssid;
    final String suffix;

    SendMessageClickListener(SpotWiFi activity, String ssid, String suffix) {
        this.activity = activity;
        this.ssid = ssid;
        this.suffix = suffix;
    }

    @Override
    public void onClick(View view)
    {
        try {
            activity.sendLog(ssid + (suffix.length() > 0 ? " - " + suffix : ""));
        } catch (Exception err) {
            AppContext.logException(err);
        }
    }
}
