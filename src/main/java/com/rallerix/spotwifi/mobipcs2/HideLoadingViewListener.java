/*
 * When an animation ends, hides the activity's flbg background view.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

class HideLoadingViewListener implements AnimationListener {

	final SpotWiFi spotWiFi;
	HideLoadingViewListener (SpotWiFi spotWiFi) { this.spotWiFi = spotWiFi; }
	@Override
	public void onAnimationStart(Animation animation) { }
	@Override
	public void onAnimationRepeat(Animation animation) { }
	@Override
	public void onAnimationEnd(Animation animation) {
		 try {
			 // The lookup is done twice; the null check lets the listener run safely on a layout
			 // that has no flbg view.
			 if (spotWiFi.findViewById(R.id.flbg) != null) {
				 spotWiFi.findViewById(R.id.flbg).setVisibility(View.INVISIBLE);
			 }
		 } catch(Exception e) { AppContext.logError(e); } 
	}
}
