/*
 * Decides what the sign-in panel shows while waiting, and does nothing unless that panel is
 * visible. If sign-in is required, it loads the sign-in page. While a connection attempt is active
 * or a check was recent, it keeps the progress UI and re-checks after a delay; otherwise it closes
 * the dialog.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

class WaitSignInRunnable implements Runnable {

    final SpotWiFi activity;

    WaitSignInRunnable(SpotWiFi activity) {
        this.activity = activity;
    }

    @Override
    public void run() {

        try {

            AppContext.log("Wait Sign In Runnable");
            if (activity.findViewById(R.id.panelSignIn).getVisibility() == View.VISIBLE) {

                // For example, with checkIntervalMillis 10000 and a current time of 50000, a
                // lastCheckMillis of 45000 passes (45000 > 40000) and counts as recent even in an
                // idle state, while 39000 does not.
                ConnectionState cs = SpotWiFi.core.getWifiController().getConnectionState();
                if (cs == ConnectionState.SIGN_IN_REQUIRED)
                    activity.loadSignInPage("");

                else if (SpotWiFi.core.isRunning() && ((activity.lastCheckMillis > AppContext.currentTime() - activity.checkIntervalMillis)
                        || (cs == ConnectionState.SCANNING
                        || cs == ConnectionState.CONNECTING
                        || cs == ConnectionState.VERIFYING
                        || cs == ConnectionState.ATTEMPTING_SIGN_IN))) {
                    activity.updateConnectionUi(true);
                    Button sourceTextView = (Button) activity.findViewById(R.id.buttonSignInConfirmAuto);
                    TextView destTextView = (TextView) activity.findViewById(R.id.textSignInConfirmAuto);
                    // The button's text, colour and horizontal scale are copied to the text view
                    // so the two look alike.
                    destTextView.setText(sourceTextView.getText());
                    destTextView.setTextColor(sourceTextView.getCurrentTextColor());
                    destTextView.setTextScaleX(sourceTextView.getTextScaleX());
                    // notifyTask is queued to run 2 seconds later.
                    activity.handler.postDelayed(activity.notifyTask, 2000);
                } else {
                    activity.dismissDialog();
                    activity.updateStatusView();
                }
            }

        } catch (Exception ex) {
            AppContext.logException(ex);
        }
    }
}
