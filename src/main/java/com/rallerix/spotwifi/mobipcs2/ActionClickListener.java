/*
 * Click handler that passes the held task's registered value to the activity's account-state
 * handler. Any exception is logged and does not reach the click dispatcher.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class ActionClickListener implements View.OnClickListener {
    final RegistrationTask2 holder;

    ActionClickListener(RegistrationTask2 registrationTask2) {
        holder = registrationTask2;
    }

    public void onClick(View view) {
        try {
            RegistrationTask2 registrationTask2 = holder;
            SpotWiFi spotwifi = registrationTask2.spotWiFi;
            spotwifi.handleAccountState(holder.registered);
        } catch (Exception e) {
            AppContext.logException(e);
        }
    }
}
