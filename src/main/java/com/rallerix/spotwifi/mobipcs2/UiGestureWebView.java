/*
 * Lets a caller-supplied GestureDetector inspect each touch before the web view's own handling.
 * Either one consuming the event marks it handled, and with no detector set the view behaves as a
 * plain WebView.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

public class UiGestureWebView extends WebView {

	public UiGestureWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public UiGestureWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Stays null until setGestureDetector is called, and a null detector is simply skipped in
	 * onTouchEvent.
	 */
	private GestureDetector m_gestureDetector = null;
	
	public UiGestureWebView(Context context) {
		super(context);
	}
	
	@Override
	protected void onScrollChanged(int x, int y, int oX, int oY){
	    super.onScrollChanged(x, y, oX, oY);
    }  

	@Override
	public boolean onTouchEvent(MotionEvent ev){
		// The gesture detector gets the event first; otherwise the web view handles it
		if((null != m_gestureDetector && m_gestureDetector.onTouchEvent(ev)) || super.onTouchEvent(ev)){
			// When the detector consumes an event, the web view never sees it, so that touch
			// neither scrolls nor clicks.
			return true;			
		}
		return false;
	}
	
	
	public void setGestureDetector(GestureDetector gestureDetector){
		this.m_gestureDetector = gestureDetector;
	}

}
