/*
 * AsyncTask whose background step calls the launcher owner's linkPreapprovedsToVisiteds between
 * named thread begin and end calls.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.os.AsyncTask;

class LinkPreapprovedTask extends AsyncTask<Void, Void, Void>
	{
		final LinkTaskLauncher launcher;

		LinkPreapprovedTask(LinkTaskLauncher linkTaskLauncher)
		{
			this.launcher = linkTaskLauncher;
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
	        AppContext.beginThread("LinkPreapprovedsToVisiteds");
	        
	        try
	        {
	        	this.launcher.owner.linkPreapprovedsToVisiteds();
	        }
	        catch (Exception e)
	        {
	        	// Unlike ActionResponsesTask, the failure is handed to the owner's recordError
	        	// instead of AppContext.logException.
	        	this.launcher.owner.recordError(e);
	        }

	        AppContext.endThread();
	        
	        return null; 
		}
	}
