/*
 * Checks internet access on a background thread by pinging hosts, stores the result in the
 * activity's selectedIndex, and then schedules the activity's connectTask2 on its handler. The
 * work is wrapped in a named task by AppContext.beginTask and endTask.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.os.AsyncTask;

class InternetCheckTask extends AsyncTask<Void, Void, Void> {

	final SpotWiFi spotWiFi;	
	InternetCheckTask (SpotWiFi spotWiFi) { this.spotWiFi = spotWiFi; }
    protected Void doInBackground(Void...arg0) {
	    AppContext.beginTask("ShowNoInternetView");
	    try {
    		spotWiFi.selectedIndex = SpotWiFi.core.getConnectivity().pingHost("www.google.com");
	    	AppContext.log((new StringBuilder("Internet check ")).append(spotWiFi.selectedIndex.toString()).toString());
	    	// A result of zero or less counts as failure. This gives up to three attempts 500 ms
	    	// apart, and the third pings a second host, so a busy host alone does not mark the
	    	// device offline.
	    	if(spotWiFi.selectedIndex <= 0){
	    		Thread.sleep(500L);
	    		spotWiFi.selectedIndex = SpotWiFi.core.getConnectivity().pingHost("www.google.com");
	    		AppContext.log((new StringBuilder("Internet check ")).append(spotWiFi.selectedIndex.toString()).toString());
		    	if(spotWiFi.selectedIndex <= 0){
		    		Thread.sleep(500L);	    	
		    		spotWiFi.selectedIndex = SpotWiFi.core.getConnectivity().pingHost("www.vendor.example");
		    		AppContext.log((new StringBuilder("Internet check ")).append(spotWiFi.selectedIndex.toString()).toString());
		    	}		    		
	    	}	
	        // Any pending connectTask2 is removed before posting, so only one copy is queued. The
	        // zero delay runs it on the handler's thread as soon as possible.
	        spotWiFi.handler.removeCallbacks(spotWiFi.connectTask2);
	        spotWiFi.handler.postDelayed(spotWiFi.connectTask2, 0);
	    } catch (InterruptedException e) {} catch (Exception e) {AppContext.logError(e);} 		    
	    AppContext.endTask();
	    return null;
	}   			
}
