package com.rallerix.spotwifi.mobipcs2;

import android.os.AsyncTask;

import org.json.JSONArray;

/**
 * Requests preapproved Wi-Fi near a location in the background, then optionally resyncs either in
 * full or from the last fetch.
 */
class PreapprovalTask extends AsyncTask
{
	final WifiApprovalManager outer;
	final Double latitude;
	final Double longitude;
	final Long timeout;
	final Integer maxResults;
	final Integer pageSize;
	final JSONArray preapprovals;
	final Boolean clearAll;
	final Boolean fetchLast;

	PreapprovalTask(WifiApprovalManager paramWifiApprovalManager, Double paramDouble1, Double paramDouble2, Long paramLong, Integer paramInteger1, Integer paramInteger2, JSONArray paramJSONArray, Boolean paramBoolean1, Boolean paramBoolean2)
	{
		outer = paramWifiApprovalManager;
		latitude = paramDouble1;
		longitude = paramDouble2;
		timeout = paramLong;
		maxResults = paramInteger1;
		pageSize = paramInteger2;
		preapprovals = paramJSONArray;
		clearAll = paramBoolean1;
		fetchLast = paramBoolean2;
	}

	@Override
	protected Object doInBackground(Object[] paramArrayOfObject) {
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
				outer.app.getWifiController().requestPreapprovedWifi(true, latitude, longitude, (timeout==0?10000:timeout), maxResults, outer.recentLocationTime, pageSize, preapprovals);
			// clearAll takes precedence over fetchLast. A since-time of 0 asks for the full set.
			if (clearAll)
			{
				outer.app.getWifiController().requestPreapprovedWifiSince(Long.valueOf(0));
			}
			else if (fetchLast)
			{
				// Ask only for changes since the last fetch, limited to the keep window
				Long time = outer.app.getStorage().getLastPreapprovalTime();
				// The cast to long happens before the multiply, so the product cannot overflow
				// int. For example, 30 days is 2,592,000,000 ms, which is above the int maximum of
				// 2,147,483,647.
				if (time < AppContext.getCurrentTime() - ((long)outer.feedbackKeepDays*24*60*60000))
				{
					// Older than the keep window: fetch everything
					time = (long) 0;
				}
				outer.app.getWifiController().requestPreapprovedWifiSince(time);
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
