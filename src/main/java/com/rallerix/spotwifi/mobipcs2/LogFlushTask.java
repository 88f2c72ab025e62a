/*
 * Drains AppContext.logQueue on a background thread, writing each message to the log file in
 * order. logFlushPending is cleared only after the queue runs empty without an exception; on
 * failure the error goes to the console instead.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.os.AsyncTask;

final class LogFlushTask extends AsyncTask<Void, Void, Void> {
	@Override
	protected Void doInBackground(Void... s) {
		AppContext.beginBackgroundTask("LogToFile");
		try {
			String msg = AppContext.logQueue.poll();
			while (msg != null) {
				AppContext.writeLogFile(msg);
				msg = AppContext.logQueue.poll();
			}
			AppContext.logFlushPending = false;
		} catch (Exception e) {
			AppContext.logToConsole("Unable to write the message to the log file: "
					+ e.toString());
		}
		AppContext.endBackgroundTask();
		return null;
	}
}
