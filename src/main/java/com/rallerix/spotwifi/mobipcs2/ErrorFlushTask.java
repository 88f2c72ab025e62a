/*
 * Runnable that drains the owner's collected exceptions. It logs each one, then saves and submits
 * the app's error log once, and finally gives the owner a new empty list.
 */
package com.rallerix.spotwifi.mobipcs2;

import java.util.ArrayList;

class ErrorFlushTask implements Runnable
{
	final HotspotType owner;

	ErrorFlushTask(HotspotType hotspotType)
	{
		this.owner = hotspotType;
	}
	
	@Override
	public void run()
	{
	    try
	    {
	        if (owner.errors.size() > 0)
	        {
	        	for (Exception e: owner.errors)
        			AppContext.logException(e);

	        	owner.app.getErrorLog().save();
	        	owner.app.getErrorLog().submit();
	        }
        	
        	// This runs even when the list was empty. If logging, save or submit throws, this line
        	// is skipped and the old errors stay for the next run.
        	owner.errors = new ArrayList<Exception>();
	    }
	    catch (Exception e)
	    {
	    	AppContext.logException(e);
	    }
	}
}
