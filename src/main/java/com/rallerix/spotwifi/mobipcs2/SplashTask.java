/*
 * Runs the activity's initialize method when it is executed.
 */
package com.rallerix.spotwifi.mobipcs2;

class SplashTask implements Runnable {

	final SpotWiFi spotWiFi;	
	SplashTask (SpotWiFi spotWiFi) { this.spotWiFi = spotWiFi; }		
	public void run() {
		spotWiFi.initialize();		
	}
}
