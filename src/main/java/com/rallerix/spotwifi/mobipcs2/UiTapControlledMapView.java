package com.rallerix.spotwifi.mobipcs2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.android.maps.MapView;

/**
 * A MapView whose single taps go to tapListener and whose double taps zoom in at the tapped point
 * (DoubleTapHandler). Every event still reaches the map and its overlays.
 */
public class UiTapControlledMapView extends MapView {

	TapListener tapListener = null;
	private GestureDetector gestureDetector;

	public UiTapControlledMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener());
		gestureDetector.setOnDoubleTapListener(new DoubleTapHandler(this));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}
}
