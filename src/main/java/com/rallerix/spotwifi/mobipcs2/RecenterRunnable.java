/*
 * Posted by BalloonOverlay.scheduleRecenter. If an item is focused, it picks a map point above the
 * item, stores it as pendingCenter, and animates the map there through centerMapOn.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.graphics.Point;

import com.google.android.maps.Projection;

class RecenterRunnable implements Runnable {

	final BalloonOverlay owner;

	RecenterRunnable(BalloonOverlay owner) {
		this.owner = owner;
	}

	public void run() {
		try {
			if (owner.focusItem != null) {
				Integer yOffset = 0;
				if (owner.balloon != null)
					yOffset += owner.balloon.getHeight();

				Projection projection = owner.mapView.getProjection();

				Point center = projection.toPixels(owner.focusItem.getPoint(), null);

				// The target moves up by half the balloon height. With the item at pixel (200,300)
				// and a 120 px balloon, the map centres on (200,240), so the marker sits below
				// centre and the balloon above it is centred.
				owner.pendingCenter = projection.fromPixels(center.x, center.y - (yOffset / 2));

				owner.centerMapOn(owner.recenterIndex, owner.pendingCenter);
			}
		} catch(Exception ex) {

			AppContext.logError(ex);
		}
	}
}
