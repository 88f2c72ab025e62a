/*
 * Background loop that records data usage for a DataUsageTracker. It waits for the app and its
 * monitors, then repeatedly updates usage, reports it and switches the interval between the coarse
 * and fine frequency. It stops when recording is disabled or the usage ticks fall more than
 * usageDuration behind now. On exit it clears the tracker's pollingThread and recording flag.
 */
package com.rallerix.spotwifi.mobipcs2;

class UsageRecorderThread extends Thread
{
	final DataUsageTracker hs;

	UsageRecorderThread(DataUsageTracker hotspot)
	{
		this.hs = hotspot;
	}
	
	public void run()
	{
		AppContext.beginThread("RecordDataUsage");
        AppContext.log("Start Recording Data Usage Thread");
        
		try
		{
			// Polls once a second until the app exists, and then until the network, spot, usage
			// and location monitors exist, because the loop below calls into them.
			while (this.hs.app == null)
				sleep(1000);

			while (this.hs.app.getNetworkMonitor() == null || this.hs.app.getSpotManager() == null || this.hs.app.getUsageMonitor() == null || this.hs.app.getLocationMonitor() == null)
				sleep(1000);

			while (hs.recordingEnabled && hs.getUsageTicks() > AppContext.now() - hs.usageDuration)
			{
				// A recording falls due minFrequency early because the step sleeps minFrequency
				// before reporting. Example: with lastFrequency 60000 and minFrequency 5000, it
				// fires 55000 ms after lastTicks and reports about 60000 ms after it.
				if (hs.getLastTicks() <= AppContext.now() - (hs.getLastFrequency() - hs.minFrequency))
				{
					if (!this.hs.app.getApprovalManager().isInitializing())
					{
						this.hs.app.getUsageMonitor().updateUsage(true, true);

						sleep(hs.minFrequency);
						
						hs.reportUsage(hs.isSpeedLoaded());

						hs.setLastTicks(AppContext.now());

						// After a coarse interval the next one is fine; after any other interval
						// the next one is coarse.
						if (hs.getLastFrequency() == hs.getCoarseFrequency())
							hs.setLastFrequency(hs.getFineFrequency());
						else
							hs.setLastFrequency(hs.getCoarseFrequency());
						
						AppContext.log("Next data usage recording in " + AppContext.formatDuration(hs.getLastFrequency()));
					}
					else
					{
                        AppContext.log("Waiting for approval to finish initializing");
                        
                        // While approval is initializing, it waits 30 seconds plus the usual
                        // minFrequency sleep before checking again.
                        sleep(30000);
					}
				}

				sleep(hs.minFrequency);
			}
		}
		catch (InterruptedException ie) {}
		catch (Exception e) { AppContext.logException(e); }

		// Reached after a normal end, an interruption or a logged exception, so each of these
		// leaves the tracker marked as not recording.
		hs.pollingThread = null;
		hs.setRecording(false);

        AppContext.log("End Recording Data Usage Thread");
		AppContext.endThread();
	}
}
