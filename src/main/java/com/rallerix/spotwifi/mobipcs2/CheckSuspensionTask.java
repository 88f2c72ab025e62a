/*
 * Runs the approval manager's availability check off the UI thread once a suspension period is
 * over, logging the suspended SSID first. doInBackground hands off to checkSuspension, which wraps
 * the work in AppContext.threadStart and threadEnd and works only with the manager passed to the
 * constructor.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.os.AsyncTask;

//---------------------------------------------------------------------------------------
//---------------------------------------------------------------------------------------
class CheckSuspensionTask extends AsyncTask<Void, Void, Void>
{
    //---------------------------------------------------------------------------------------
    final WifiApprovalManager monitor;

    //---------------------------------------------------------------------------------------
    CheckSuspensionTask(WifiApprovalManager monitor)
    {
        this.monitor = monitor;
    }

    //---------------------------------------------------------------------------------------
    @Override
    protected Void doInBackground(Void... values)
    {
        return checkSuspension(values);
    }

    //---------------------------------------------------------------------------------------
    protected Void checkSuspension(Void... values)
    {
        AppContext.threadStart("CheckSuspension");

        // Any Exception from the log call or checkNow is caught and logged without rethrowing, so
        // threadEnd below still runs, and the task's result is always null.
        try
        {
            AppContext.log("APP Suspension period has ended, check to see if " + monitor.autoWifiSuspendedSsid + " is still available");
            monitor.checkNow();
        }
        catch (Exception e)
        {
            AppContext.logException(e, false);
        }

        AppContext.threadEnd();
        return null;
    }
    //---------------------------------------------------------------------------------------
}
