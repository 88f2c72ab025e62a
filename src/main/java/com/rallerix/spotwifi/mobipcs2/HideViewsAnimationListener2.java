/*
 * When its animation finishes, makes the image and two views invisible. Start and repeat events
 * are ignored.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

class HideViewsAnimationListener2 implements Animation.AnimationListener {

    final SpotWiFi activity;
    final ImageView image;
    final View firstView;
    final View secondView;

    HideViewsAnimationListener2(SpotWiFi activity, ImageView image, View firstView, View secondView) {
        this.activity = activity;
        this.image = image;
        this.firstView = firstView;
        this.secondView = secondView;
    }

    @Override
    public void onAnimationEnd(Animation arg0) {
        try {
            // INVISIBLE rather than GONE keeps the three views' layout space, so surrounding views
            // do not shift when the hide animation ends.
            image.setVisibility(View.INVISIBLE);
            firstView.setVisibility(View.INVISIBLE);
            secondView.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            AppContext.logException(e);
        }
    }

    @Override
    public void onAnimationRepeat(Animation arg0) {
    }

    @Override
    public void onAnimationStart(Animation arg0) {
    }
}
