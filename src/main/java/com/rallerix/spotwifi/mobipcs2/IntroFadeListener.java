package com.rallerix.spotwifi.mobipcs2;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

/**
 * Once the intro screen has faded in, the register screen beneath it is hidden.
 */
class IntroFadeListener implements AnimationListener {

	final SpotWiFi spotWiFi;
	IntroFadeListener (SpotWiFi spotWiFi) { this.spotWiFi = spotWiFi; }		
	@Override
	public void onAnimationStart(Animation animation) { }
	@Override
	public void onAnimationRepeat(Animation animation) { }
	@Override
	public void onAnimationEnd(Animation animation) {
		 try {
			 // The register screen is only there when registration was asked for in this run.
			 if (spotWiFi.findViewById(R.id.layoutRegisterFirstTime) != null) {
				 spotWiFi.findViewById(R.id.layoutRegisterFirstTime).setVisibility(View.INVISIBLE);
			 }
		 } catch(Exception e) { AppContext.logError(e); } 
	}
}
