// Stand-in for com.google.android.maps.Overlay (Google Maps v1 add-on): a plain stand-in
// written from the app's calls.
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	// True consumes the event, so the overlays below and the map do not see it.
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		return false;
	}

	// True consumes the tap, so the overlays below do not see it.
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
