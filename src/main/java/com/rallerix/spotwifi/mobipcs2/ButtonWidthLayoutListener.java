/*
 * Global-layout callback that re-fits the text of the login view and of the given button whenever
 * the button's measured width differs from the width last recorded on the activity.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

class ButtonWidthLayoutListener implements android.view.ViewTreeObserver.OnGlobalLayoutListener {
    final SpotWiFi activity;
    final Button button;

    ButtonWidthLayoutListener(SpotWiFi spotwifi, Button button1) {
        activity = spotwifi;
        button = button1;
    }

    public void onGlobalLayout() {
        try {
            Integer integer = activity.buttonWidth;
            int i = integer.intValue();
            integer = button.getWidth();
            // Only a new, positive width triggers work, so a width of 0 before layout is ignored.
            // The width is stored before fitting, so later layout passes at the same width do
            // nothing.
            if (i != integer) {
                integer = button.getWidth();
                if (integer > 0) {
                    activity.buttonWidth = Integer.valueOf(button.getWidth());
                    TextView textview = (TextView) activity.findViewById(R.id.btnLogin);
                    activity.shrinkTextToFit(textview, Integer.valueOf(20));
                    activity.shrinkTextToFit(button, Integer.valueOf(20));
                }
            }
        } catch (Exception exception) {
            AppContext.logException(exception);
        }
    }
}
