/*
 * Gesture listener that opens the owner's full sidebar on a fast single-finger fling to the right:
 * more than 20 pixels of travel, with horizontal speed above 800 pixels per second.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.GestureDetector;
import android.view.MotionEvent;

class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
	final SpotWiFi owner;

	SwipeGestureListener(SpotWiFi owner) {
		this.owner = owner;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        try {
    		// Flings with missing events or with more than one pointer are ignored.
    		if ( e1 == null || e2 == null ) return false;
    		if ( e1.getPointerCount() > 1 || e2.getPointerCount() > 1 ) return false;
    		else {
    			float dX = e2.getX() - e1.getX();
                // A fast fling to the right opens the full sidebar.
                if (dX > 20 && Math.abs(velocityX) > 800) {
                    this.owner.btnShowFullSidebar(null);
                }
            }
        } catch (Exception e) {
        }
        // Returning false leaves the fling unconsumed, even when the sidebar opens.
        return false;
    }    
}
