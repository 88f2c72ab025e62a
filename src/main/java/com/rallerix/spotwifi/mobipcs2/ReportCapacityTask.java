/*
 * Background task that sets the approval manager's last intervention ticks to 0 and then runs its
 * connection monitoring, logging any exception.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.os.AsyncTask;

class ReportCapacityTask extends AsyncTask<Void, Void, Void>
{
  final WifiApprovalManager tracker;

  ReportCapacityTask(WifiApprovalManager tracker)
  {
    this.tracker = tracker;
  }

  protected Void doInBackground(Void... ignore)
  {
    AppContext.traceEnter("ReportConnectionCapacity");

    try {
      tracker.lastInterventionTicks = 0L;
      tracker.monitorConnection();

    } catch (Exception e) {
      AppContext.logError(e);
    }

    // Also reached after a caught exception, so the enter and exit traces stay paired.
    AppContext.traceExit();
    return null;
  }
}
