/*
 * When the right tutorial animation ends, hides the given web view so it stays off screen after
 * sliding out, logging any exception.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.webkit.WebView;

class TutorialRightAnimationListener implements AnimationListener {

	final SpotWiFi spotWiFi;
	final WebView webView;
	TutorialRightAnimationListener (SpotWiFi spotWiFi, WebView webView) { this.spotWiFi= spotWiFi; this.webView = webView; }
    public void onAnimationStart(Animation animation) {}
    public void onAnimationRepeat(Animation animation) {}
    public void onAnimationEnd(Animation animation) {
        try { 
        	webView.setVisibility(View.INVISIBLE);
        }
		catch(Exception e) {AppContext.logError(e);}
    }
}
