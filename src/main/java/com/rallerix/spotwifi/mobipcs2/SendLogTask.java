/*
 * Builds a report from the app log and stores it through the database's logEvent on a background
 * thread, then shows the outcome on the main thread. The header gives the first and last entry
 * times, the entry count, the UTC offset, a device summary and the optional user message. An empty
 * result means success and shows a toast; otherwise the server-unavailable text is shown.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.os.AsyncTask;
import android.widget.Toast;

import java.util.Calendar;

class SendLogTask extends AsyncTask<Void,Void,String> {
    final com.rallerix.spotwifi.mobipcs2.SpotWiFi activity;
    final String message;
    SendLogTask(SpotWiFi activity, String message) {
        this.activity = activity;
        this.message = message;
    }
    @Override protected String doInBackground(Void... params) {
        return buildAndSendLog(params);
    }
    @Override protected void onPostExecute(String result) {
        showSendResult(result);
    }
    protected String buildAndSendLog(Void... params) {
        AppContext.logStart("SendLog");
        String errorMessage = "";
        try {
            String results = AppContext.readLog();
            // Entries are separated by a blank line (CRLF CRLF). split always returns at least one
            // element, so lines[0] exists even for an empty log.
            String[] lines = results.split("\r\n\r\n");
            String firstTime = AppContext.formatEntryTime(lines[0]);
            String lastTime = AppContext.formatEntryTime(lines[lines.length-1]);
            Calendar cal = Calendar.getInstance();
            int offset = cal.get(Calendar.ZONE_OFFSET);
            // Hours east of UTC, including daylight saving, truncated toward zero. Example: a zone
            // offset of 3600000 ms plus a DST offset of 3600000 ms gives 7200 s, so tz is 2 and
            // the header shows GMT+2.
            Long tz = Long.valueOf((offset + cal.get(Calendar.DST_OFFSET))/1000L) / 3600L;
            String deviceInfo = AppContext.getDeviceSummary(false);
            String info = "Log from " + firstTime + " to " + lastTime + " (" + Integer.toString(lines.length)
                    + " entries) GMT" + ((tz >= 0) ? "+" : "") + tz.toString() + "\r\n\r\n" + deviceInfo;
            if (message.length() > 0) {
                info += "\r\nMessage: " + message;
            }
            SpotWiFi.core.getDatabase().logEvent(101, "Log", info + "\r\n\r\n" + results);
        } catch (Exception e) {
            errorMessage = activity.getString(R.string.server_unavailable);
        }
        AppContext.logEnd();
        return errorMessage;
    }
    protected void showSendResult(String errorMessage) {
        try {
            activity.hideLoadingDialog();
            if (errorMessage.length() == 0)
                Toast.makeText(activity.context, activity.context.getString(R.string.log_sent), Toast.LENGTH_LONG).show();
            else
                activity.showMessage(errorMessage);
        } catch (Exception err) {
            AppContext.logException(err);
        }
    }
}
