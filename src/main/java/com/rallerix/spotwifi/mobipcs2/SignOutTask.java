/*
 * Signs the user out in the background, then updates the UI. signOut marks the account signed out,
 * blanks the stored password while keeping the username, clears the hotspot list and the
 * activity's data, and refreshes hotspots. onSignOutDone then refreshes again, hides the dialog,
 * shows the signed-out message and switches to the account view.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.os.AsyncTask;

class SignOutTask extends AsyncTask<Void, Void, Void>
{
	final SignOutClickListener listener;
	
	SignOutTask(SignOutClickListener listener)
	{
		this.listener = listener;
	}
	
	@Override
    protected Void doInBackground(Void... voids) 
    {
		return signOut(voids);
    }
		    
    @Override
    protected void onPostExecute(Void v) 
    {
    	onSignOutDone(v);
    }
    
    protected Void signOut(Void...voids)
    {
    	// A failure at any step is logged and skips the steps after it, but onSignOutDone still
    	// runs.
    	try
    	{    		
    		SpotWiFi.core.account().setSignedIn(Boolean.valueOf(false));
    		SpotWiFi.core.account().setCredentials(SpotWiFi.core.account().getUsername(), "");    		
    		SpotWiFi.core.hotspots().clear();    		
    		listener.spotWiFi.clearAllData();    		    		
    		
    		listener.spotWiFi.refreshHotspots(false, true);
    	}
    	catch(Exception ex)
    	{
    		AppContext.logError(ex);
    	}

    	return null;        	       	
    }
    
    protected void onSignOutDone(Void v)
    {
    	try
    	{
    		listener.spotWiFi.refreshHotspots2();
    		listener.spotWiFi.hideLoadingDialog();
			
			listener.spotWiFi.showMessage(listener.spotWiFi.getString(R.string.signed_out_title), listener.spotWiFi.getString(R.string.signed_out_message));
			listener.spotWiFi.showAccountView();
    	}
    	catch(Exception ex)
    	{
    		AppContext.logError(ex);
    	}
    }        
}
