/*
 * Animation listener that makes the view it was built with invisible once the animation ends.
 * Start and repeat events are ignored.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;
import android.view.animation.Animation;

class HideGivenViewAnimationListener implements android.view.animation.Animation.AnimationListener {
    final SpotWiFi activity;
    final View view;

    HideGivenViewAnimationListener(SpotWiFi spotwifi, View view1) {
        activity = spotwifi;
        view = view1;
    }

    public void onAnimationEnd(Animation animation) {
        try {
            // INVISIBLE keeps the view's space in the layout, unlike GONE.
            view.setVisibility(View.INVISIBLE);
        } catch (Exception exception) {
            AppContext.logException(exception);
        }
    }

    public void onAnimationRepeat(Animation animation) {
    }

    public void onAnimationStart(Animation animation) {
    }
}
