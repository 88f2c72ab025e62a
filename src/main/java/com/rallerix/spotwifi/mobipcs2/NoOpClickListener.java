/*
 * Click listener whose handler does nothing, so a click on its view has no effect.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class NoOpClickListener implements View.OnClickListener {

    final SpotWiFi activity;

    NoOpClickListener(SpotWiFi activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
    }
}
