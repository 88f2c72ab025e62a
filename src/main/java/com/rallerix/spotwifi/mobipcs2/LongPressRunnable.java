/*
 * Posted by BalloonOverlay 750 ms after a touch-down. It sets longPressFired, converts the press
 * position to a map point and passes it to the overlay's onTap(GeoPoint, MapView), so the item's
 * tap then clicks the balloon button.
 */
package com.rallerix.spotwifi.mobipcs2;

import com.google.android.maps.GeoPoint;

class LongPressRunnable implements Runnable {

	final BalloonOverlay owner;

	LongPressRunnable(BalloonOverlay owner) {
		this.owner = owner;
	}

	public void run() {

		try {
			AppContext.logInfo("LONG PRESS MAP");

			owner.longPressFired = true;
			GeoPoint geo = owner.mapView.getProjection().fromPixels((int)owner.downX, (int)owner.downY);
			owner.onTap(geo, owner.mapView);
		} catch(Exception ex) {

			AppContext.logError(ex);
		}
	}
}
