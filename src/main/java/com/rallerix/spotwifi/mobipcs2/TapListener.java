/*
 * Receives confirmed single taps on the map; the result is returned as handled.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.MotionEvent;

public interface TapListener {
	boolean handleTouch(MotionEvent e);
}
