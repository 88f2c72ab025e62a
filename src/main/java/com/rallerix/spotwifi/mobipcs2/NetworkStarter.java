/*
 * Posted by startUpdates to register the network listener on the main looper with a 1000 ms
 * minimum interval and no distance filter. It skips registration when the listener was cleared
 * before it ran; otherwise it restarts the timeout for networkInterval, measured from the
 * registration.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.content.Context;
import android.location.LocationManager;

class NetworkStarter implements Runnable {
	final GeoUtils owner;

	NetworkStarter(GeoUtils geo) {
		owner = geo;
	}

	@Override
	public void run() {
		try {
			final LocationManager locationManager = (LocationManager) AppContext
					.getContext().getSystemService(Context.LOCATION_SERVICE);

			if (owner.networkListener != null) {
				locationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, 1000, 0,
						owner.networkListener);
				AppContext.log("Start getting NETWORK location");
				owner.lastRequestTime = AppContext.currentTime();
				owner.handler.removeCallbacks(owner.timeoutTask);
				owner.handler
						.postDelayed(owner.timeoutTask, owner.networkInterval);
			}
		} catch (Exception e) {
			AppContext.logException(e);
		}
	}
}
