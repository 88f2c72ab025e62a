/*
 * Runnable posted to the log scroll view that scrolls it to the bottom with
 * fullScroll(FOCUS_DOWN). It reaches the activity through the task that posted it, and a missing
 * or mistyped view only gets logged.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;
import android.widget.ScrollView;

class DevelopmentLogScrollRunnable implements Runnable {
    final DevelopmentLogTask task;

    DevelopmentLogScrollRunnable(DevelopmentLogTask task) {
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
