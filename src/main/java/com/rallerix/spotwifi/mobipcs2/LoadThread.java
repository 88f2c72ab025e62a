/*
 * Runs the owner's shared load-request loop on a second thread, so its requests add traffic while
 * a load speed test is measured.
 */
package com.rallerix.spotwifi.mobipcs2;

class LoadThread extends Thread {
	
	final SpeedTester owner;
	
	LoadThread(SpeedTester owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		
		AppContext.registerThread("LoadThroughput");
		
		try {
			
			owner.runLoadRequests();
			
		} catch (Exception e) {
			
			AppContext.logException(e);
		}
		
		owner.measureThread = null;
		
		AppContext.unregisterThread();
	}
}
