/*
 * Imports account settings through the activity in the background. Back on the UI thread, it hides
 * the loading dialog and shows any text the import returned.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.os.AsyncTask;

class RestoreTask2 extends AsyncTask<Void, Void, String>
{
	final RestoreClickListener2 listener;
	
	RestoreTask2(RestoreClickListener2 listener)
	{
		this.listener = listener;
	}
	
	@Override
    protected String doInBackground(Void... voids) 
    {	
		return restore(voids);
    }
		    
    @Override
    protected void onPostExecute(String message) 
    {
    	showResult(message);
    }
    
    protected String restore(Void... voids)
    {
    	AppContext.beginTrace("Restore");
    	
    	String result = "";
    	    	    	
    	try
    	{    		
    		// If importAccountSettings throws, the error is logged and result stays empty, so
    		// showResult only hides the dialog and shows nothing.
    		result = listener.spotWiFi.importAccountSettings();
    	}
    	catch(Exception ex)
    	{
    		AppContext.logError(ex);
    	}
    	
    	AppContext.endTrace();    			
    	return result;
    }
    
    protected void showResult(String message)
    {
    	try
    	{
    		listener.spotWiFi.hideLoadingDialog();
    		
    		if(message.length() > 0)
    		{
    			listener.spotWiFi.showMessage(message);
    		}
    	}
    	catch(Exception ex)
    	{
    		AppContext.logError(ex);
    	}
    }
}
