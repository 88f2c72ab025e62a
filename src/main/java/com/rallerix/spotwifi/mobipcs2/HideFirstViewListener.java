/*
 * When an animation ends, hides the first-run layout of the activity.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

class HideFirstViewListener implements AnimationListener {

	final SpotWiFi spotWiFi;
	HideFirstViewListener (SpotWiFi spotWiFi) { this.spotWiFi = spotWiFi; }		
	@Override
	public void onAnimationStart(Animation animation) { }
	@Override
	public void onAnimationRepeat(Animation animation) { }
	@Override
	public void onAnimationEnd(Animation animation) {
		 try {
			 // The view is looked up again instead of being cached, and the check lets the
			 // listener run without error when the current layout has no layoutfirst view.
			 if (spotWiFi.findViewById(R.id.layoutfirst) != null) {
				 spotWiFi.findViewById(R.id.layoutfirst).setVisibility(View.INVISIBLE);
			 }
		 } catch(Exception e) { AppContext.logError(e); } 
	}
}
