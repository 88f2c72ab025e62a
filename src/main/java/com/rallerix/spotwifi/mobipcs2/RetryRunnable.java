/*
 * Each run starts a new PreapprovalTask2, constructed with this runnable, which holds the
 * WifiApprovalManager.
 */
package com.rallerix.spotwifi.mobipcs2;

class RetryRunnable implements Runnable
{
	final WifiApprovalManager runner;
	RetryRunnable(WifiApprovalManager runner){ this.runner = runner; }
	
	@Override
    public void run()
	{
        try
        {			
			PreapprovalTask2 task = new PreapprovalTask2(this);
			task.execute();
        }
        catch(Exception e){ AppContext.logException(e); }
    }
}
