/*
 * Loads the application log off the UI thread and then shows it in the activity. doInBackground
 * reads the log into the logText field and returns an empty string on success or an error message
 * on failure. onPostExecute, which AsyncTask runs on the UI thread, uses that string to choose
 * between showing the error and filling the log view. logText is the state handed from the first
 * phase to the second.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

class DevelopmentLogTask extends AsyncTask<Void, Void, String> {
    final SpotWiFi owner;

    /**
     * A successful read replaces this text; when the read throws, the non-empty message sends
     * showLog down the error branch, so this text is not shown there.
     */
    private String logText = "Unable to retrieve log.";

    DevelopmentLogTask(SpotWiFi owner) {
        this.owner = owner;
    }

    @Override
    protected String doInBackground(Void... params) {
        return loadLog(params);
    }

    @Override
    protected void onPostExecute(String message) {
        showLog(message);
    }

    protected String loadLog(Void... params) {
        AppContext.traceEnter("ViewLog");

        String message = "";
        try {
            // Read the log text.
            logText = AppContext.readLog();
        } catch (Exception e2) {
            // Report the read error.
            message = owner.getString(R.string.logErrorReading);
        }

        // Reached whether or not the read failed, because the exception is caught above, so
        // traceEnter and traceExit stay paired.
        AppContext.traceExit();
        return message;
    }

    protected void showLog(String message) {
        try {
            // An empty message means the read succeeded and logText holds the log.
            if (message.length() > 0) {
                // Show the error message.
                owner.hideLoadingDialog();
                owner.showMessage(message);
            } else {
                // Load the log text view.
                owner.loadView(R.id.webSpot, R.layout.development_log);
                // Clears bannerUrl, which the log filter click handler later fills with the
                // entered filter text.
                owner.bannerUrl = "";

                // Set the log data.
                TextView textLog = (TextView) owner.findViewById(R.id.txtLogView);
                textLog.setText(logText);

                // Set the scrolling.
                owner.findViewById(R.id.scrollLogView).post(new DevelopmentLogScrollRunnable(this));

                // Show the view for the results.
                owner.findViewById(R.id.webSpot).bringToFront();
                owner.findViewById(R.id.webSpot).setVisibility(View.VISIBLE);

                // Done loading.
                owner.hideLoadingDialog();
                owner.showTouchOverlay();
            }
        } catch (Exception e2) {
            AppContext.logError(e2);
        }
    }
}
