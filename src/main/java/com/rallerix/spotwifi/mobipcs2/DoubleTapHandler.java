/*
 * Handles map gestures: a confirmed single tap goes to the map view's tapListener, returning false
 * when there is none. A double tap zooms in with the tapped pixel kept fixed.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.GestureDetector;
import android.view.MotionEvent;

class DoubleTapHandler implements GestureDetector.OnDoubleTapListener {
	final UiTapControlledMapView mapView;

	DoubleTapHandler(UiTapControlledMapView owner) {
		this.mapView = owner;
	}

	public boolean onSingleTapConfirmed(MotionEvent e) {
		return mapView.tapListener != null ? mapView.tapListener.handleTouch(e) : false;
	}

	public boolean onDoubleTap(MotionEvent e) {
		mapView.getController().zoomInFixing((int) e.getX(), (int) e.getY());
		return false;
	}

	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}
}
