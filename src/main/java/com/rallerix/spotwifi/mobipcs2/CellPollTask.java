package com.rallerix.spotwifi.mobipcs2;

/**
 * Refreshes location and cell data on the most recent call record. It repeats every pollDelay
 * while the connection status starts with "!".
 */
class CellPollTask implements Runnable
{
	final PhoneMonitor monitor;

	CellPollTask(PhoneMonitor phoneMonitor)
	{
		monitor = phoneMonitor;
	}

	public void run()
	{
		try
		{
			// Polling stops without rescheduling once calls are no longer allowed or no record is
			// left.
			if (monitor.getAllowCalls() && PhoneMonitor.callRecords.size() > 0)
			{
				CallRecord record = (CallRecord)PhoneMonitor.callRecords.get(PhoneMonitor.callRecords.size() - 1);
				// Update the cell position data on the most recent call if none is recorded yet or it has changed
				if (record.cellId == 0 || monitor.app.getLocationMonitor().hasCellChanged(record.cellId))
				{
					record.latitude = monitor.app.getLocationMonitor().getLatitude();
					record.longitude = monitor.app.getLocationMonitor().getLongitude();
					record.accuracy = monitor.app.getLocationMonitor().getAccuracy();
					record.cellId = monitor.app.getLocationMonitor().getCellId();
					record.signalLevel = monitor.app.getLocationMonitor().getSignalLevel();
					record.networkSpeed = monitor.app.getLocationMonitor().getNetworkSpeed();
					PhoneMonitor.callRecords.set(PhoneMonitor.callRecords.size() - 1, record);
				}
				String network = monitor.app.getWifiController().getConnectionStatus();
				// Any other status, including an empty one, drops all call records, which also
				// ends the polling.
				if (network.length() > 0 && network.substring(0,1).equals("!"))
					monitor.handler.postDelayed(monitor.cellPoller, monitor.pollDelay);
				else
					PhoneMonitor.callRecords.clear();
			}
		}
		catch (Exception ex)
		{
			AppContext.reportException(ex);
		}
	}
}
