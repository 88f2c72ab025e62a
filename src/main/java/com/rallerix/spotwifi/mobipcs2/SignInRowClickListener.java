/*
 * Click handler that passes the clicked row view to the activity's btnPreferencesSignIn and logs
 * any exception.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class SignInRowClickListener implements View.OnClickListener {
    final SpotWiFi owner;

    SignInRowClickListener(SpotWiFi owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        try {
            owner.btnPreferencesSignIn(view);
        } catch (Exception e) {
            AppContext.logError(e);
        }
    }
}
