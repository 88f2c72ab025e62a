package com.rallerix.spotwifi.mobipcs2;

import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

class SpotWebViewClient extends WebViewClient {

  final SpotWiFi owner;

    //constructor
    SpotWebViewClient(SpotWiFi owner){
        this.owner = owner;
    }
  
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url){
        try { 
            AppContext.logMessage(">>> BROWSE TO " + url);

            // The check ignores case, and https also starts with http, so both schemes load in the
            // WebView itself.
            if (!url.toLowerCase().startsWith("http")) {
                String resString = "file:///android_res/raw/";

                url = url.replace(resString, "raw/");
                // getIdentifier returns 0 when no resource matches, and that 0 is passed to
                // loadResourceHtml unchanged.
                int resID = this.owner.context.getResources().getIdentifier(url, null, this.owner.context.getPackageName());
                this.owner.loadResourceHtml(view, resID, false);
                return true;
            }
        } catch (Exception ex) {
            AppContext.logException(ex);
        }
        // Returning false lets the WebView load the URL itself, including after an exception
        // above.
        return false;
    }

    @Override
    public void onPageFinished(WebView view, final String url) {
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        try {
            Toast.makeText(view.getContext(), description, Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            AppContext.logException(ex);
        }
    }
}
