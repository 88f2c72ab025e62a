/*
 * Runs a settings backup off the UI thread and reports the outcome back on it. doInBackground
 * calls backup, which can bundle four settings objects as JSON extras and passes them, with the
 * three remaining flags, to the core's backup service. onPostExecute hands the resulting text to
 * showResult, which hides the loading dialog and shows that text. The task is created and executed
 * on the UI thread, as BackupClickListener does right after showing the dialog.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.os.AsyncTask;

import org.json.JSONObject;

class BackupTask extends AsyncTask<Void, Void, String>
{
	final BackupClickListener listener;
	final Boolean withExtras;
	final Boolean withDevices;
	final Boolean withNotifications;
	final Boolean withSignals;
	
	BackupTask(BackupClickListener listener, Boolean withExtras, Boolean withDevices, Boolean withNotifications, Boolean withSignals)
	{
		this.listener = listener;
		this.withExtras = withExtras;
		this.withDevices = withDevices;
		this.withNotifications = withNotifications;
		this.withSignals = withSignals;		
	}
	
	@Override
    protected String doInBackground(Void... voids) 
    {	
		return backup(voids);
    }
		    
    @Override
    protected void onPostExecute(String message) 
    {
    	showResult(message);
    }			
    
    protected String backup(Void... voids)
    {    	
    	AppContext.beginTrace("Backup");
    	    	    	
    	String message = "";
    	JSONObject extras = null;
    	
		try
		{
			if(withExtras)
			{
				extras = new JSONObject();
				
	    		// Each value is the settings object's toString form under a short key; extras
	    		// stays null when withExtras is false.
	    		extras.put("dis", SpotWiFi.core.account().getDistanceSettings().toString());	    		
	    		extras.put("not", SpotWiFi.core.notifications().getSettings().toString());
	    		extras.put("sig", SpotWiFi.core.network().getSignalSettings().toString());
	    		extras.put("avo", SpotWiFi.core.account().getAvoidanceSettings().toString());
			}
    		
    		message = SpotWiFi.core.backups().backup(withDevices, withNotifications, withSignals, extras);
    		
    		// An empty reply from the backup service is the success case. It is replaced by the
    		// localized done text, so showResult always has text to show.
    		if(message.length() == 0)
    		{
    			message = listener.spotWiFi.getString(R.string.backup_done);
    		}    		
		}
    	catch(Exception ex)
    	{
    		// An exception replaces message with a description of the failure.
    		AppContext.logError(ex, false);		
    		message = ex.toString();
		}
    	
    	// The trace is closed on both paths because the exception is caught above.
    	AppContext.endTrace();
    	return message;
    }
    
    protected void showResult(String message)
    {
    	try
    	{
    		listener.spotWiFi.hideLoadingDialog();    	
    		listener.spotWiFi.showMessage(message);
    	}
    	catch(Exception ex)
    	{
    		AppContext.logError(ex);
    	}
    }    
}
