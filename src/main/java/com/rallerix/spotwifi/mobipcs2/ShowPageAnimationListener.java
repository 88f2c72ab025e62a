/*
 * When a page animation ends, makes the view given at construction invisible.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

class ShowPageAnimationListener implements AnimationListener {

	final SpotWiFi spotWiFi;
	final View view;
	ShowPageAnimationListener (SpotWiFi spotWiFi, View view) { this.spotWiFi = spotWiFi; this.view = view; }
	@Override
	public void onAnimationStart(Animation anim) {}
	@Override
	public void onAnimationRepeat(Animation anim) {}
	@Override
	public void onAnimationEnd(Animation anim) {
		try{ 
			// The view is optional; with null the listener does nothing instead of raising a null
			// error.
			if(view != null){
				view.setVisibility(View.INVISIBLE);
			}
		}
		catch(Exception e){AppContext.logError(e);}
	}
}
