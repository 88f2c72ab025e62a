/*
 * Records speed samples on a schedule while recording stays on and the recording period has not
 * run out. It first waits until the app, its monitors and the database exist. Each cycle forces a
 * location load, pauses recordLoadDelay, records a sample and stores the time, and the next cycle
 * is scheduled from that time.
 */
package com.rallerix.spotwifi.mobipcs2;

class RecordThread extends Thread {
	
	final SpeedTester owner;
	
	RecordThread(SpeedTester owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		
		AppContext.registerThread("RecordSpeed");
		AppContext.log("Start Recording Speed Thread");
		
		try {
			
			while (owner.app == null) {
				sleep(1000);
			}
			while (owner.app.getPhoneMonitor() == null || owner.app.getWifiMonitor() == null || owner.app.getLocationMonitor() == null || owner.app.getDatabase() == null) {
				sleep(1000);
			}
			
			while (owner.recording && owner.getRecordTicks() > AppContext.getTicks() - owner.recordDuration) {

				// A cycle starts recordLoadDelay early, so the sample lands about one
				// recordFrequency after the last one; e.g. 120000 and 30000 start the cycle 90000
				// ms after the previous sample.
				if (owner.getRecordLastTicks() <= AppContext.getTicks() - (owner.getRecordFrequency() - owner.recordLoadDelay)) {

					if (!owner.app.getApprovalManager().isApprovalValid()) {
						// Force a load
						owner.app.getLocationMonitor().forceLoad(true, true);

						// Give it time to load
						sleep(owner.recordLoadDelay);

						// Record the sample
						owner.recordSample();

						owner.setRecordLastTicks(AppContext.getTicks());
						AppContext.log("Next speed recording in " + AppContext.formatDuration(owner.getRecordFrequency()));
					} else {
						AppContext.log("Waiting for approval to finish initializing");
						sleep(30000);
					}
				}
				
				Long delayMs = owner.getRecordFrequency() - owner.recordLoadDelay - (AppContext.getTicks() - owner.getRecordLastTicks());
				if (delayMs > 0) {
					sleep(delayMs);
				}
			}
			
		} catch (InterruptedException ie) {
		
		} catch (Exception e) {
			
			AppContext.logException(e);
		}
		
		// However the loop ends (interrupt, expiry or error), recording is cleared and persisted.
		owner.recordThread = null;
		owner.setRecording(false);
		AppContext.log("End Recording Speed Thread");
		
		AppContext.unregisterThread();
	}
}
