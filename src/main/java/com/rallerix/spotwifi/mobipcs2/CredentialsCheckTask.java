package com.rallerix.spotwifi.mobipcs2;

import android.os.AsyncTask;

import org.json.JSONObject;

/**
 * Sends the stored username and password, then queues CredentialsCheck with res true only when the
 * response "mid" equals 1000.
 */
class CredentialsCheckTask extends AsyncTask<Void, String, Void> { 
    final BxLibrary library;

    CredentialsCheckTask(BxLibrary b){
    	super();
    	library = b;
    }
    	
	@Override
	protected Void doInBackground(Void... v) {
    	AppContext.beginThread("CheckCredentials");
    	
		try{
    		// Post credentials to server and record result
    		String response = BxLibrary.core.getServer().checkCredentials(BxLibrary.core.getSettings().getUsername(), BxLibrary.core.getSettings().getPassword());						
			JSONObject responseJSON = BxLibrary.core.getServer().parseResponse(response);

			// Build callback payload
			JSONObject payload = library.buildEvent("CredentialsCheck");
			if (payload != null){
				// A missing "mid" or a parse failure throws before this point; the catch below
				// then queues the event with res false.
				payload.put("res", (Integer.valueOf(responseJSON.getInt("mid")) == 1000)); 
				library.queueEvent(payload);
			}	      
		} 
		catch(Exception ex){
			AppContext.logException(ex);
			try{
				JSONObject failure = library.buildEvent("CredentialsCheck");
				if (failure != null){
					failure.put("res", false);
					library.queueEvent(failure);
				}
			}
			catch(Exception e){
				AppContext.logException(e);
			}
		}

		AppContext.endThread();
		return null;
	}
}
