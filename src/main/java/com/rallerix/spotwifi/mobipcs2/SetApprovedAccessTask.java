/*
 * Zeroes the manager's lastInterventionTicks and then calls monitorConnection, on a background
 * thread and inside a named trace span. The reset comes first, so monitorConnection reads the
 * cleared value.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.os.AsyncTask;

class SetApprovedAccessTask extends AsyncTask<Void,Void,Void>
{
    final WifiApprovalManager controller;

    SetApprovedAccessTask(final WifiApprovalManager _controller)
    {
        super();
        this.controller = _controller;
    }

    @Override
    protected Void doInBackground(Void... passedParams)
    {
        return this.runSetApprovedAccess(passedParams);
    }

    protected Void runSetApprovedAccess(Void... passedParams)
    {
        AppContext.traceStart("SetApprovedAccess");
        try
        {
            this.controller.lastInterventionTicks = 0L;
            this.controller.monitorConnection();
        }
        catch (Exception e)
        {
            // A failure is logged and swallowed, so traceEnd still runs.
            AppContext.logError(e);
        }
        AppContext.traceEnd();
        return null;
    }
}
