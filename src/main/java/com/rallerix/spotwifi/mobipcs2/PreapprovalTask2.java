/*
 * Background task that sends a location through owner.runner.sendLocation. It starts from the
 * latitude, longitude and time in the settings. In some cases it replaces them with coordinates
 * parsed from the helper's stored response. It sends only when the final pair is not (0,0),
 * recording the send time first.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.os.AsyncTask;

import java.util.ArrayList;

import org.json.JSONObject;

class PreapprovalTask2 extends AsyncTask<Void, Void, Void> {

	final RetryRunnable owner;

	PreapprovalTask2(RetryRunnable owner) {
		this.owner = owner;
	}

	@Override
	protected Void doInBackground(Void... params) {
		AppContext.logDebug("RequestPreapproval");

		try {
			Double lat = owner.runner.controller.getSettings().getLatitude();
			Double lng = owner.runner.controller.getSettings().getLongitude();
			Long ticks = owner.runner.controller.getSettings().getTime();
			// Falls back when the settings hold (0,0), or when both location and service are
			// disabled, and only if the store has entries. A null coordinate throws here on
			// unboxing and is caught below, so nothing is sent.
			if ((lat == 0 && lng == 0) || (!owner.runner.controller.getSettings().isLocationEnabled() && !owner.runner.controller.getSettings().isServiceEnabled())) {
				if (owner.runner.controller.getStore().getEntries().size() > 0) {

					String key = owner.runner.controller.getHelper().buildKey((ArrayList) null);
					JSONObject json = owner.runner.controller.getHelper().parseResponse(key);

					lat = json.optDouble("lat", lat);
					lng = json.optDouble("lng", lng);

					// optDouble keeps the current value for a missing key. Time 0 marks
					// coordinates that came from the stored response and not from a fresh fix.
					ticks = (long) 0;
				}
			}

			// Example: settings (0,0) with an empty store leave (0,0), so nothing is sent or
			// recorded.
			if (!(lat == 0 && lng == 0)) {
				owner.runner.setPreapprovedWifiLastTicks(AppContext.now());

				owner.runner.sendLocation(lat, lng, ticks, owner.runner.getRequestLongRange());
			}
		} catch(Exception ex) {

			AppContext.logError(ex);
		}
		AppContext.logEnd();

		return null;
	}
}
