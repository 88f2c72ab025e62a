/*
 * Sends the old and new password to the account API in the background and reports back on the UI
 * thread. changePassword parses the reply and stores the new password only when the reply's mid
 * equals 1000. showResult then either shows the error text and leaves the dialog open, or
 * dismisses the dialog and confirms the change. The task is executed from the UI thread, since
 * onPostExecute touches the dialogs.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Changes the account password off the UI thread. Returns the server's error text or a description
 * of the failure, or an empty string on success.
 */
class ChangePasswordTask extends AsyncTask<Void, Void, String>
{
	final SpotWiFi spotWiFi;
	final String oldPassword;
	final String newPassword;
	
	ChangePasswordTask(SpotWiFi spotWiFi, String oldPassword, String newPassword)
	{
		this.spotWiFi = spotWiFi;
		this.oldPassword = oldPassword;
		this.newPassword = newPassword;
	}
	
    @Override
    protected String doInBackground(Void... voids) 
    {
    	return changePassword(voids);
    }
    
    @Override
    protected void onPostExecute(String message) 
    {
    	showResult(message);
    }
    
    protected String changePassword(Void...voids)
    {
    	AppContext.beginTrace("ChangePassword");
    	    	
    	String message = "";
    	    	
    	try
		{									
			//Send api call
    		String json = SpotWiFi.core.api().changePassword(oldPassword, newPassword);
			
    		JSONObject reply = SpotWiFi.core.api().parse(json);    		    	    		
			// A reply without a mid or mes field throws JSONException. That exception is logged as
			// a plain log line rather than as an error, and its text is returned as the failure
			// message.
			Integer reason = Integer.valueOf(reply.getInt("mid"));
    		    	    		
    		if(reason != 1000)
    		{
    			//Get the error
    			message = reply.getString("mes");
    		}
    		else
    		{
    			//Save password
    			SpotWiFi.core.account().setCredentials(SpotWiFi.core.account().getUsername(), newPassword);								
    		}			    			    			
		}	 
    	catch(JSONException jex)
    	{
    		AppContext.log("Change Password: " + jex.toString());
    		message = jex.toString();
    	}
    	catch (Exception ex)
    	{ 			
			AppContext.logError(ex, false);		
			message = ex.toString();
		}
    	
    	AppContext.endTrace();
    	return message;
    }
    
    protected void showResult(String message)
    {
    	try
    	{
    		spotWiFi.hideLoadingDialog();    	
        	    		            	        
        	// Any non-empty text means failure; in that case the dialog is not dismissed and only
        	// the message is shown.
        	if(message.length() > 0)
        	{
        		spotWiFi.showMessage(message);
        	}
        	else
        	{
        		spotWiFi.dismissDialog();                 		
        		spotWiFi.showMessage(spotWiFi.getString(R.string.password_changed));                		
        	}    	
    	}
    	catch(Exception ex)
    	{
    		AppContext.logError(ex);
    	}
    }				    
}
