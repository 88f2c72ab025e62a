/*
 * When an animation ends, turns off and discards the drawing cache of the activity's current view
 * and redraws it.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

class ClearDrawingCacheListener implements AnimationListener {

	final SpotWiFi spotWiFi;
	ClearDrawingCacheListener (SpotWiFi spotWiFi) { this.spotWiFi = spotWiFi; }	
    public void onAnimationStart(Animation animation) { }
    public void onAnimationRepeat(Animation animation) { }
    public void onAnimationEnd(Animation animation) {
        try { 
			// currentView may be unset, for example before any page is shown, so the cleanup is
			// skipped rather than raising a null error.
			if (spotWiFi.currentView != null) {
				spotWiFi.currentView.setDrawingCacheEnabled(false);
				spotWiFi.currentView.destroyDrawingCache();
				spotWiFi.currentView.invalidate();
			}
        } catch(Exception e) { AppContext.logError(e); }
    }
}
