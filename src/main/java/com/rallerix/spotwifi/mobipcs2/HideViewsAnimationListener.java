/*
 * Animation listener that, when the animation ends, hides the chat panel and the toast panel of
 * the activity, ignoring start and repeat events.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;
import android.view.animation.Animation;

class HideViewsAnimationListener implements Animation.AnimationListener {
    final SpotWiFi activity;

    HideViewsAnimationListener(SpotWiFi spotwifi) {
        activity = spotwifi;
    }

    public void onAnimationEnd(Animation animation) {
        try {
            // Each panel is looked up and null-checked on its own, so a layout lacking one panel
            // still hides the other.
            if (activity.findViewById(R.id.pnlChat) != null) {
                activity.findViewById(R.id.pnlChat).setVisibility(View.INVISIBLE);
            }
            if (activity.findViewById(R.id.pnlToast) != null) {
                activity.findViewById(R.id.pnlToast).setVisibility(View.INVISIBLE);
            }
        } catch (Exception exception) {
            AppContext.logException(exception);
        }
    }

    public void onAnimationRepeat(Animation animation) {
    }

    public void onAnimationStart(Animation animation) {
    }
}
