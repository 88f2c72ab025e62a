/*
 * Location overlay that declines taps: onTap returns false, so the map view offers the tap to
 * other overlays, and dispatchTap returns false too.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.content.Context;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

public class LocationOverlay extends MyLocationOverlay {

	private Context context;
	public LocationOverlay(Context context, MapView mapView) {
		super(context, mapView);
		this.context = context;
	}

	protected boolean dispatchTap() {
		return false;
	}
	
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
	
}
