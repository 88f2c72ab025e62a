/*
 * Gives a touched view focus on press or release if it lacks it, and returns false so the view
 * still handles the touch normally afterwards.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.MotionEvent;
import android.view.View;

class FocusOnTouchListener implements View.OnTouchListener {

    final SpotWiFi activity;

    FocusOnTouchListener(SpotWiFi activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                if (!v.hasFocus()) v.requestFocus();
                break;
        }
        return false;
    }

}
