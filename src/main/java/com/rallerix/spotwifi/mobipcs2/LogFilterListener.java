package com.rallerix.spotwifi.mobipcs2;

import android.view.View;
import android.widget.TextView;

/**
 * Filters the shown log by the typed text, then scrolls to the end.
 */
class LogFilterListener implements View.OnClickListener {
    final SpotWiFi owner;

    LogFilterListener(SpotWiFi owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        try {
            // The input is kept in owner.bannerUrl as the filter; DevelopmentLogTask clears it on
            // each new load.
            owner.bannerUrl = owner.getInputText();

            // Get the filtered log text.
            String logText = AppContext.filterLog(owner.bannerUrl);

            // Set the filtered data.
            TextView textLog = (TextView) owner.findViewById(R.id.txtLogView);
            textLog.setText(logText);

            // Scroll to the bottom of the log.
            owner.findViewById(R.id.scrollLogView).post(new LogFilterScrollRunnable(this));
        } catch (Exception e) {
            AppContext.logError(e);
        }
    }
}
