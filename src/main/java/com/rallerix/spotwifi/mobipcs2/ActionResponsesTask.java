/*
 * Runs ActionProcessor.processActions once on an AsyncTask background thread, between
 * AppContext.beginThread and endThread. An exception from the processor is logged with
 * AppContext.logException and is not passed on to the caller.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.os.AsyncTask;

class ActionResponsesTask extends AsyncTask<Void, Void, Void>
	{
		final ActionProcessor processor;

		ActionResponsesTask(ActionProcessor actionProcessor)
		{
			this.processor = actionProcessor;
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
	        AppContext.beginThread("ActionResponses");

	        try
	        {
	            this.processor.processActions();
	        }
	        catch (Exception e)
	        {
		        AppContext.logException(e);
	        }
	        
	        AppContext.endThread();
	        
	        return null; 
		}
	}
