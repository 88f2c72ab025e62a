/*
 * Passes touches on a web view to the activity's gesture detector so swipes can be recognised.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

class WebViewTouchListener implements OnTouchListener {

	final SpotWiFi spotWiFi;
	WebViewTouchListener (SpotWiFi spotWiFi) { this.spotWiFi = spotWiFi; }	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// With no detector the result is false, which leaves the touch to the view's normal
		// handling.
		return spotWiFi.gestureDetector != null ? spotWiFi.gestureDetector.onTouchEvent(event) : false;
	}
}
