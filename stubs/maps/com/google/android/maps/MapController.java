// Stand-in for com.google.android.maps.MapController (Google Maps v1 add-on): a plain stand-in
// written from the app's calls. Moves are immediate; nothing is animated.
package com.google.android.maps;

import android.graphics.Point;
import android.os.Message;

public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	// The runnable stands for the end of the animation, so it runs once the centre is set.
	public void animateTo(GeoPoint point, Runnable done) {
		setCenter(point);
		if (done != null)
			done.run();
	}

	// The message stands for the end of the animation, so it is sent once the centre is set.
	public void animateTo(GeoPoint point, Message done) {
		setCenter(point);
		if (done != null && done.getTarget() != null)
			done.sendToTarget();
	}

	public void setCenter(GeoPoint point) {
		mapView.moveTo(point, mapView.getZoomLevel());
	}

	public int setZoom(int zoomLevel) {
		return mapView.moveTo(mapView.getMapCenter(), zoomLevel);
	}

	// Zooms in one level keeping the point under pixel (x, y) where it is; false at the top level.
	public boolean zoomInFixing(int x, int y) {
		GeoPoint fixed = mapView.getProjection().fromPixels(x, y);
		int zoom = mapView.getZoomLevel();
		if (setZoom(zoom + 1) == zoom)
			return false;
		Point moved = mapView.getProjection().toPixels(fixed, null);
		setCenter(mapView.getProjection().fromPixels(mapView.getWidth() / 2 + moved.x - x, mapView.getHeight() / 2 + moved.y - y));
		return true;
	}
}
