/*
 * Runnable that creates and executes a new LinkPreapprovedTask on each run, because an AsyncTask
 * instance can run only once. Any exception thrown by execute is logged.
 */
package com.rallerix.spotwifi.mobipcs2;

class LinkTaskLauncher implements Runnable
{
	final HotspotType owner;

	LinkTaskLauncher(HotspotType hotspotType)
	{
		this.owner = hotspotType;
	}
	
	@Override
	public void run()
	{
        try 
        {
			(new LinkPreapprovedTask(this)).execute();
		} 
        catch (Exception e) 
		{
			AppContext.logException(e);
		}
	}
}
