package com.rallerix.spotwifi.mobipcs2;

import android.os.AsyncTask;

import org.json.JSONArray;

/**
 * Requests preapproved Wi-Fi near a location in the background, then optionally resyncs either in
 * full or from the last fetch.
 */
class PreapprovalTask extends AsyncTask
{
	final WifiApprovalManager manager;
	final Double latitude;
	final Double longitude;
	final Long timeout;
	final Integer maxResults;
	final Integer pageSize;
	final JSONArray preapprovals;
	final Boolean clearAll;
	final Boolean fetchLast;

	PreapprovalTask(WifiApprovalManager manager, Double latitude, Double longitude, Long timeout, Integer maxResults, Integer pageSize, JSONArray preapprovals, Boolean clearAll, Boolean fetchLast)
	{
		this.manager = manager;
		this.latitude = latitude;
		this.longitude = longitude;
		this.timeout = timeout;
		this.maxResults = maxResults;
		this.pageSize = pageSize;
		this.preapprovals = preapprovals;
		this.clearAll = clearAll;
		this.fetchLast = fetchLast;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return requestPreapproval();
	}

	protected Void requestPreapproval(Void... params) {
		AppContext.beginTask("RequestPreapprovedWifi");
		AppContext.log("Start Request Preapproval Task");
		// A timeout of 0 is sent as 10000. When both coordinates are exactly 0.0, the location
		// request is skipped.
		try
		{
			// Skip the location request if no location has been set yet
			if (latitude != 0.0 || longitude != 0.0)
				manager.app.getWifiController().requestPreapprovedWifi(true, latitude, longitude, (timeout==0?10000:timeout), maxResults, manager.recentLocationTime, pageSize, preapprovals);
			// clearAll takes precedence over fetchLast. A since-time of 0 asks for the full set.
			if (clearAll)
			{
				manager.app.getWifiController().requestPreapprovedWifiSince(Long.valueOf(0));
			}
			else if (fetchLast)
			{
				// Ask only for changes since the last fetch, limited to the keep window
				Long time = manager.app.getStorage().getLastPreapprovalTime();
				// The cast to long happens before the multiply, so the product cannot overflow
				// int. For example, 30 days is 2,592,000,000 ms, which is above the int maximum of
				// 2,147,483,647.
				if (time < AppContext.getCurrentTime() - ((long)manager.feedbackKeepDays*24*60*60000))
				{
					// Older than the keep window: fetch everything
					time = (long) 0;
				}
				manager.app.getWifiController().requestPreapprovedWifiSince(time);
			}
	    }
		catch (Exception ex)
	    {
			AppContext.reportException(ex);
	    }
		// This runs after the catch, so every beginTask is matched by an endTask even when a
		// request throws.
		AppContext.endTask();
	    return null;
	}
}
