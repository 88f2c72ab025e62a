/*
 * Runs on the activity's handler after the internet check and acts on the ping result stored in
 * selectedIndex. With no connectivity it shows the first-run layout and a no-network notice;
 * otherwise it continues the verified start-up flow.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;
import android.widget.ProgressBar;

class ConnectTask implements Runnable {

	final SpotWiFi spotWiFi;
	ConnectTask (SpotWiFi spotWiFi) { this.spotWiFi = spotWiFi; }		
	public void run(){
		try{
	        // locationFixed is set before any other work, so a second post of this task does
	        // nothing and the outcome is acted on only once.
	        if(!spotWiFi.locationFixed)
	        {	                    
		        spotWiFi.locationFixed = true;                    
		        // selectedIndex holds the last ping result written by the internet check; zero or
		        // a negative value means no host answered.
		        if(spotWiFi.selectedIndex.intValue() <= 0){		           
		        	View layoutFirst = (View)spotWiFi.findViewById(R.id.layoutfirst);		                    
		            View noNetwork = (View)spotWiFi.findViewById(R.id.nonetwork);		                    
		            ProgressBar nonetwork1 = (ProgressBar)spotWiFi.findViewById(R.id.nonetwork1);		                    
	                // The no-network notice is shown only if the spinner was still visible,
	                // meaning the check was still shown as in progress; the spinner is then hidden
	                // in every case.
	                if(nonetwork1.getVisibility() == View.VISIBLE){
	                	noNetwork.setVisibility(View.VISIBLE);	                                                    		                                
		            }
	                nonetwork1.setVisibility(View.INVISIBLE);
		            layoutFirst.setVisibility(View.VISIBLE);
		            spotWiFi.logAnalyticsEvent("first_no_internet");	                    		       
		        } else{ 		        		                    	
		            AppContext.log((new StringBuilder("Access to ping is verified")).toString());	
		            spotWiFi.proceedAfterVerify();			            		                    	
		        }	
	        }
		}catch(Exception e) {AppContext.logError(e);} 	
	}        
}
