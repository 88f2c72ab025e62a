/*
 * Runs finishApprovalFlow off the main thread, inside a named trace span. The reason, network id
 * and keep-alive flag passed to it are fixed when the task is constructed.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.os.AsyncTask;

class DisassociateTask extends AsyncTask<Void,Void,Void>
{
    final WifiApprovalManager controller;
    final Integer reason;
    final Long networkId;
    final Boolean keepAlive;

    DisassociateTask(final WifiApprovalManager _controller, final Integer _reason, final Long _networkId, final Boolean _keepAlive)
    {
        super();
        this.controller = _controller;
        this.reason = _reason;
        this.networkId = _networkId;
        this.keepAlive = _keepAlive;
    }

    @Override
    protected Void doInBackground(Void... passedParams)
    {
        return this.runDisassociate(passedParams);
    }

    protected Void runDisassociate(Void... passedParams)
    {
        AppContext.traceStart("Disassociate");
        try
        {
            this.controller.finishApprovalFlow(this.reason, this.networkId, this.keepAlive);
        }
        catch (Exception e)
        {
            // The exception is logged and swallowed, so traceEnd still runs and the task ends with
            // a null result.
            AppContext.logError(e);
        }
        AppContext.traceEnd();
        return null;
    }
}
