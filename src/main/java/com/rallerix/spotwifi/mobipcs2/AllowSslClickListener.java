/*
 * Click handler for the "always allow" choice on the SSL warning dialog. It appends the
 * certificate's entry to the AllowedSSLErrors preference string, so later onReceivedSslError calls
 * for the same certificate proceed without asking, and then lets the current load continue.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;

class AllowSslClickListener implements View.OnClickListener {

	final SignInWebViewClient parent;
	final SslError sslError;
	final SslErrorHandler handler;

	AllowSslClickListener(SignInWebViewClient parent, SslError sslError, SslErrorHandler handler) {
		this.parent = parent;
		this.sslError = sslError;
		this.handler = handler;
	}

	@Override
	public void onClick(View view) {
		try {
			String allowedSSL = SpotWiFi.core.getPrefs().getString("AllowedSSLErrors", "");

			allowedSSL = allowedSSL + SignInWebViewClient.allowedEntry(sslError);

			SpotWiFi.core.getEditor().putString("AllowedSSLErrors", allowedSSL);

			SpotWiFi.core.save();

			// proceed is reached only after the preference is saved; if any earlier step throws,
			// the handler gets no answer and the error is only logged.
			handler.proceed();
		} catch(Exception ex) {

			AppContext.logError(ex);
		}
	}
}
