package com.rallerix.spotwifi.mobipcs2;

import android.webkit.JavascriptInterface;

/**
 * Holds only its SpotWiFi reference and no other state.
 */
class SpotWiFiHolder {
  final SpotWiFi owner;

    //constructor
    SpotWiFiHolder(SpotWiFi owner) {
        this.owner = owner;
     }

    // The sign-in page's injected script reports form submits and link clicks here, on the
    // WebView's bridge thread; the text joins the log of a manual sign-in.
    @JavascriptInterface
    public void report(String text) {
        try {
            owner.appendLog(text);
        } catch (Exception e) {
            AppContext.logException(e);
        }
    }
}
