/*
 * Turns single-finger horizontal flings into tutorial page changes. A leftward swipe calls
 * btnTutorialRight and a rightward swipe calls btnTutorialLeft. Each needs more than 100 px of
 * travel and more than 800 px/s of horizontal speed.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.GestureDetector;
import android.view.MotionEvent;

class TutorialGestureListener extends GestureDetector.SimpleOnGestureListener {

	final SpotWiFi activity;

	TutorialGestureListener(SpotWiFi activity) {
		this.activity = activity;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (e1 != null && e2 != null) {
			if (e1.getPointerCount() <= 1 && e2.getPointerCount() <= 1) {
				try {
					// Example: from x=400 to x=250 at -1200 px/s gives 150 px leftward, so the
					// right button action runs; 80 px at any speed does nothing.
					if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 800) {
						
						activity.btnTutorialRight(null);
					}
					else if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 800) {
						
						activity.btnTutorialLeft(null);
					}
				} catch(Exception ex) { }
			}
		}
		// Returns false even after a swipe, so the fling is not reported as consumed.
		return false;
	}
}
