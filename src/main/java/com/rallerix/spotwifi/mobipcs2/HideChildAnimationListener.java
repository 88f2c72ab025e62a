/*
 * When an animation ends, makes the view given at construction invisible so it stays hidden after
 * the animation, logging any exception.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

class HideChildAnimationListener implements AnimationListener {

	final SpotWiFi spotWiFi;
	final View view;
	HideChildAnimationListener (SpotWiFi spotWiFi, View view) { this.spotWiFi = spotWiFi; this.view = view; }	
    public void onAnimationStart(Animation animation) {}
    public void onAnimationRepeat(Animation animation) {}
    public void onAnimationEnd(Animation animation) {
		try{ view.setVisibility(View.INVISIBLE); }
		catch(Exception e){AppContext.logError(e);}
    }
}
