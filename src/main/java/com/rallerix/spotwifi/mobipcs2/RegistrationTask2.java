/*
 * Registers a user account with the server in the background and reports the outcome on the UI
 * thread. register parses the reply, saves the profile on success and returns a code string.
 * showRegistrationResult reads that string: more than one character is a server error message, one
 * character is a success code, and an empty string shows nothing.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

class RegistrationTask2 extends AsyncTask<Void, Void, String> {

	final SpotWiFi spotWiFi;
	/**
	 * The user data is captured at construction so the background thread does not read UI fields.
	 */
	final String displayName;
	final String email;
	final String password;
	/**
	 * Set from the account's verified state on success; it is not part of the returned result.
	 */
	Boolean registered = false;
	RegistrationTask2 (SpotWiFi spotWiFi, String displayName, String email, String password) {
		this.spotWiFi = spotWiFi;
		this.displayName = displayName;
		this.email = email;
		this.password = password;	
	}
    @Override
    protected String doInBackground(Void... params) {
    	// Runs on a worker thread, so register must not touch views.
    	return register(params);
    }
    @Override
    protected void onPostExecute(String result) {
    	// onPostExecute runs on the UI thread, which makes it the place for dialog and alert
    	// updates.
    	showRegistrationResult(result);
    }    
    /**
     * Returns "" when any step throws, the server error text when mid is not 1000, and otherwise
     * "1" or "0" to choose which success message is shown.
     */
    protected String register(Void ... arg0) {
        AppContext.beginTask("Registration");
        String resCode = "";
        try {          	
        	// The email is passed as two of the arguments to registerUser.
        	String rsp = SpotWiFi.core.getServerApi().registerUser(displayName, email, email, password);
        	JSONObject json = SpotWiFi.core.getServerApi().parseResponse(rsp);                                                                                  	
        	// getInt throws a JSONException when mid is missing; that case is logged and leaves
        	// resCode empty.
        	Integer mid = json.getInt("mid");
        	if (mid != 1000) {
	        	resCode = json.getString("mes");
        	}
        	else {
	        	// optJSONObject returns null instead of throwing, so a reply without a pro block
	        	// still counts as a success.
	        	JSONObject pro = json.optJSONObject("pro");                                                                                                                                                                                                                                                                                                                                                                                                                                  
	        	if (pro != null) {
		        	// Staff status needs both a true val flag and an email ending in the domain
		        	// checked here. A missing val counts as false, and the test ignores the case
		        	// of the email.
		        	if (pro.optBoolean("val", false) && email.toLowerCase().endsWith("@company.example")) { 	                                                                                                                                                                                                                                                                            
		        		SpotWiFi.core.getSettings().setStaffAccount(true);                                                                                                                                                                                                                        
					} 
		        	else {                                                                                                                                                                      
		        		SpotWiFi.core.getSettings().setStaffAccount(false);
					}                                                                                    
	        	}
	        	
	        	// Profile data and credentials are saved only after the server reports success, so
	        	// a failed attempt leaves the stored settings untouched.
	        	SpotWiFi.core.getSettings().setDisplayName(displayName);
				SpotWiFi.core.getSettings().setEmail(email);
				SpotWiFi.core.getSettings().setCredentials(email, password);                                                                                                                                        
			    SpotWiFi.core.getPreferenceEditor().putString("FirstTimeRegistered", "Registered");  
			    SpotWiFi.core.setRegistrationPending(false);
			    // If pro is missing, or its new value is absent or not zero, the code is "1". For
			    // example, pro holding new 0 gives "0", while a reply without pro gives "1".
			    resCode = pro == null || pro.optInt("new", 1) != 0 ? "1" : "0"; 
			    registered = SpotWiFi.core.getAccount().isVerified();																						
        	}

        } catch (JSONException e) {
			// Reply parsing errors are logged only; any other failure is passed to reportError.
			// Both leave resCode as it was.
			AppContext.log("Provisioning: " + e.toString());	
        } catch (Exception e) {
        	AppContext.reportError(e,false);
        }
        // Both exception types are caught above, so endTask is reached on every path and the named
        // task is always closed.
        AppContext.endTask();
        return resCode;
    }
    /**
     * The loading dialog is hidden first on every path, including an empty result, so it does not
     * stay on screen after a failure.
     */
    protected void showRegistrationResult(String result) {
    	try { 
			spotWiFi.hideLoadingDialog();                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                
			if (result.length() > 1) {
				spotWiFi.showMessage(result);                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                            
			}
			else if (result.length() == 1) {  
				// "1" selects message_account_succeeded2 and any other one-character code selects
				// message_account_succeeded.
				String alertText = result.equals("1") ? spotWiFi.getString(R.string.message_account_succeeded2) : spotWiFi.getString(R.string.message_account_succeeded);		   	
				spotWiFi.showAlert(alertText, spotWiFi.getString(R.string.button_done), new ActionClickListener(this));   
				// The intro flow starts right after the alert is shown, without waiting for the
				// user to dismiss it.
				spotWiFi.continueToIntro();                                                                                                               	    		
			}	                                                       	                                                                                                                                        	                                                                                                                                        
		} catch(Exception e) {AppContext.logError(e);} 		
    }	 
}
