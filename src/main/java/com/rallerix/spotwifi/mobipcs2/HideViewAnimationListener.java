/*
 * Animation listener that hides the activity's scan panel when the animation finishes, doing
 * nothing on start or repeat.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;
import android.view.animation.Animation;

class HideViewAnimationListener implements Animation.AnimationListener {
    final SpotWiFi activity;

    HideViewAnimationListener(SpotWiFi activity) {
        this.activity = activity;
    }

    public void onAnimationEnd(Animation animation) {
        try {
            // The panel is looked up at end time and skipped if the current layout lacks it;
            // INVISIBLE still keeps its space.
            if (activity.findViewById(R.id.pnlScan) != null) {
                activity.findViewById(R.id.pnlScan).setVisibility(View.INVISIBLE);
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
