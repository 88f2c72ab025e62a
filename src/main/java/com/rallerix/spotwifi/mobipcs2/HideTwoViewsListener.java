/*
 * When an animation ends, releases the drawing cache of the activity's current view and then hides
 * the two views given at construction.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

class HideTwoViewsListener implements AnimationListener {

	final SpotWiFi spotWiFi;
	final View firstView, secondView;
	HideTwoViewsListener (SpotWiFi spotWiFi, View firstView, View secondView) { this.spotWiFi = spotWiFi; this.firstView = firstView; this.secondView = secondView; }	
    public void onAnimationStart(Animation animation) {}
    public void onAnimationRepeat(Animation animation) {}
    public void onAnimationEnd(Animation animation) {
		try{ 
			// The cache is cleared before the views are hidden. A missing currentView skips only
			// this step, but a null firstView or secondView ends in the catch and leaves the other
			// view as it was.
			if (spotWiFi.currentView != null) {
				spotWiFi.currentView.setDrawingCacheEnabled(false);
				spotWiFi.currentView.destroyDrawingCache();
				spotWiFi.currentView.invalidate();
			}				
			firstView.setVisibility(View.INVISIBLE);
			secondView.setVisibility(View.INVISIBLE);								
		}
		catch(Exception e){AppContext.logError(e);}
    }
}
