/*
 * Receives fixes from the GPS registration and passes each one to GeoUtils.updateLocation with the
 * label GPS. After each fix it checks whether GeoUtils still holds this listener; if stopUpdates
 * or ProviderSwitcher has cleared or replaced it, the listener unregisters itself, so a
 * registration that outlives its request stops. Provider and status events are ignored.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

class GpsLocationListener implements LocationListener {
	final GeoUtils owner;

	GpsLocationListener(GeoUtils geo) {
		owner = geo;
	}

	@Override
	public void onLocationChanged(Location location) {
		try {
			owner.updateLocation("GPS", location);

			if (owner.gpsListener != this) {
				final LocationManager locationManager = (LocationManager) AppContext
						.getContext().getSystemService(Context.LOCATION_SERVICE);
				locationManager.removeUpdates(this);
				AppContext.log("Force stop getting GPS location");
			}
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
