/*
 * Feeds each passive fix to GeoUtils.updateLocation with a label naming the underlying provider,
 * e.g. "PASSIVE GPS". It then unregisters the passive listener, clears the field and posts
 * passiveStarter after passiveInterval, so after each accepted fix passive updates pause for
 * 600000 ms before they are registered again.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

class PassiveLocationListener implements LocationListener {
	final GeoUtils owner;

	PassiveLocationListener(GeoUtils geo) {
		owner = geo;
	}

	@Override
	public void onLocationChanged(Location location) {
		try {
			owner.updateLocation("PASSIVE " + location.getProvider().toUpperCase(), location);
			final LocationManager locationManager = (LocationManager) AppContext
					.getContext().getSystemService(Context.LOCATION_SERVICE);

			if (owner.passiveListener != null) {
				locationManager.removeUpdates(owner.passiveListener);
			}
			owner.passiveListener = null;
			owner.handler.removeCallbacks(owner.passiveStarter);
			owner.handler.postDelayed(owner.passiveStarter,
					owner.passiveInterval);
		} catch (Exception e) {
			AppContext.logException(e);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

}
