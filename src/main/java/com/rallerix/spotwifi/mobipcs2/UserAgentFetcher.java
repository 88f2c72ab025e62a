/*
 * Creates a throwaway WebView on the application context, copies its default user-agent string
 * into client.userAgent and logs it. Any failure is logged and leaves the field unchanged.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.content.Context;
import android.webkit.WebView;

class UserAgentFetcher implements Runnable
{
  final ServerClient client;

  UserAgentFetcher(ServerClient client)
  {
    this.client = client;
  }

  public void run()
  {
    try {
      AppContext appContext = client.context;
      Context applicationContext = AppContext.getContext();

      // Android requires a WebView to be created on the main thread, so this runnable has to run
      // there.
      WebView webView = new WebView(applicationContext);

      client.userAgent = webView.getSettings().getUserAgentString();
      AppContext.log("User agent: " + client.userAgent);
    } catch (Exception e) {
      AppContext.logException(e, false);
    }
  }
}
