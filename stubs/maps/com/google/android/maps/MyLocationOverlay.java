// Stand-in for com.google.android.maps.MyLocationOverlay (Google Maps v1 add-on): a plain
// stand-in written from the app's calls. Follows the enabled location providers and draws a dot
// at the last fix.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class MyLocationOverlay extends Overlay implements LocationListener {

	private final Context context;
	private final MapView mapView;
	private Location location = null;

	public MyLocationOverlay(Context context, MapView mapView) {
		this.context = context;
		this.mapView = mapView;
	}

	// Without the location permission no updates come, and the overlay draws nothing.
	public boolean enableMyLocation() {
		try {
			LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			for (String provider : manager.getProviders(true))
				manager.requestLocationUpdates(provider, 1000L, 0f, this);
		} catch (Exception e) {
		}
		return true;
	}

	public void disableMyLocation() {
		try {
			((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
		} catch (Exception e) {
		}
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow || location == null)
			return;
		Point pt = mapView.getProjection().toPixels(new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6)), null);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLUE);
		canvas.drawCircle(pt.x, pt.y, 6 * mapView.getResources().getDisplayMetrics().density, paint);
	}

	public void onLocationChanged(Location location) {
		this.location = location;
		mapView.postInvalidate();
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onProviderDisabled(String provider) {
	}
}
