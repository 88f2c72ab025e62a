/*
 * Timeout for a provider run, posted on the GeoUtils handler. When the network listener is set, it
 * stops network and then either starts GPS with a fresh gpsInterval timeout, if the held fix is
 * not within 100 m and a GPS listener exists, or drops the GPS listener unregistered. The next
 * firing, with network cleared, takes the second branch and stops GPS.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.content.Context;
import android.location.LocationManager;

class ProviderSwitcher implements Runnable {
	final GeoUtils owner;

	ProviderSwitcher(GeoUtils geo) {
		owner = geo;
	}

	@Override
	public void run() {
		try {
			if (owner.networkListener != null) {
				final LocationManager locationManager = (LocationManager) AppContext
						.getContext().getSystemService(Context.LOCATION_SERVICE);

				if (owner.networkListener != null) {
					locationManager.removeUpdates(owner.networkListener);
				}
				owner.networkListener = null;

				AppContext.log("Stop getting NETWORK location: "
						+ owner.getAccuracy().toString() + " meters");

				// E.g. a 350 m network fix, or none at all since accuracy 0 fails the test, starts
				// GPS; a 60 m fix ends the request.
				if (!owner.isAccuracyWithin((long) 100)
						&& (owner.gpsListener != null)) {
					try {
						locationManager.requestLocationUpdates(
								LocationManager.GPS_PROVIDER, 5000, 0,
								owner.gpsListener);
						AppContext.log("Start getting GPS location");

					} catch (Exception ex) {
						AppContext.logException(ex);
					}

					owner.lastRequestTime = AppContext.currentTime();
					// Posting this same runnable again makes its next run take the GPS branch
					// below and stop GPS.
					owner.handler.postDelayed(owner.timeoutTask,
							owner.gpsInterval);
				} else {
					owner.gpsListener = null;
				}
			} else if (owner.gpsListener != null) {
				final LocationManager locationManager = (LocationManager) AppContext
						.getContext().getSystemService(Context.LOCATION_SERVICE);

				if (owner.gpsListener != null) {
					locationManager.removeUpdates(owner.gpsListener);
				}
				owner.gpsListener = null;
				AppContext.log("Stop getting GPS location: "
						+ owner.getAccuracy().toString() + " meters");
			}
		} catch (Exception e) {
			AppContext.logException(e);
		}
	}
}
