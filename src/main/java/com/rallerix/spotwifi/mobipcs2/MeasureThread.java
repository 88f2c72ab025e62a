/*
 * Samples traffic rates once per second until measureWindow milliseconds have passed. It keeps the
 * highest reading in the owner's measuredSpeed, so the result is a peak rather than an average.
 */
package com.rallerix.spotwifi.mobipcs2;

class MeasureThread extends Thread {
	
	final SpeedTester owner;
	
	MeasureThread(SpeedTester owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		
		AppContext.registerThread("MeasureThroughput");
		
		try {
			
			Long startTicks = AppContext.getTicks();
			while (startTicks > AppContext.getTicks() - owner.measureWindow) {
				owner.app.getTrafficMonitor().refresh();
				
				Long speed = owner.app.getTrafficMonitor().getTotalRate();
				Long wifiSpeed = owner.app.getTrafficMonitor().getWifiRate();
				// Without an active Wi-Fi connection, the total rate across all traffic stands in
				// for the Wi-Fi rate.
				if (!owner.app.getWifiMonitor().isWifiActive()) {
					wifiSpeed = speed;
				}
				
				owner.measuredSpeed = Math.max(owner.measuredSpeed, wifiSpeed);
				
				sleep(1000);
			}
		} catch (InterruptedException ie) {
		
		} catch (Exception e) {
			
			AppContext.logException(e);
		}
		
		owner.measureThread = null;
		
		AppContext.unregisterThread();
	}
}
