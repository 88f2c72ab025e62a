/*
 * Runnable posted by the log filter click handler that scrolls the log scroll view to its bottom.
 * It reaches the activity through that listener's owner field, and failures are logged.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;
import android.widget.ScrollView;

class LogFilterScrollRunnable implements Runnable {
    final LogFilterListener task;

    LogFilterScrollRunnable(LogFilterListener task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            ScrollView scrollLog = (ScrollView) task.owner.findViewById(R.id.scrollLogView);
            scrollLog.fullScroll(View.FOCUS_DOWN);
        } catch (Exception e) {
            AppContext.logError(e);
        }
    }
}
