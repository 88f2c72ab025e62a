/*
 * Posted by startUpdates to register the GPS listener on the main looper with a 1000 ms minimum
 * interval and no distance filter. It skips registration when the listener was cleared before it
 * ran; otherwise it restarts the timeout for gpsInterval, measured from the registration.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.content.Context;
import android.location.LocationManager;

class GpsStarter implements Runnable {
	final GeoUtils owner;

	GpsStarter(GeoUtils geo) {
		owner = geo;
	}

	@Override
	public void run() {
		try {
			final LocationManager locationManager = (LocationManager) AppContext
					.getContext().getSystemService(Context.LOCATION_SERVICE);

			if (owner.gpsListener != null) {
				locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, 1000, 0,
						owner.gpsListener);
				AppContext.log("Start getting GPS location");
				owner.lastRequestTime = AppContext.currentTime();
				owner.handler.removeCallbacks(owner.timeoutTask);
				owner.handler
						.postDelayed(owner.timeoutTask, owner.gpsInterval);
			}
		} catch (Exception e) {
			AppContext.logException(e);
		}
	}
}
