package com.rallerix.spotwifi.mobipcs2;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

/**
 * Once the register screen has faded in, the terms screen beneath it is hidden.
 */
class RegisterFadeListener implements AnimationListener {

	final SpotWiFi spotWiFi;
	RegisterFadeListener (SpotWiFi spotWiFi) { this.spotWiFi = spotWiFi; }		
	@Override
	public void onAnimationStart(Animation animation) { }
	@Override
	public void onAnimationRepeat(Animation animation) { }
	@Override
	public void onAnimationEnd(Animation animation) {
		 try {
			 // The terms screen is only there when the terms were shown in this run.
			 if (spotWiFi.findViewById(R.id.layoutAcceptTerms) != null) {
				 spotWiFi.findViewById(R.id.layoutAcceptTerms).setVisibility(View.INVISIBLE);
			 }
		 } catch(Exception e) { AppContext.logError(e); } 
	}
}
