/*
 * Proceed button of the SSL warning: it lets this one load continue past the certificate error
 * without storing the certificate as allowed.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;
import android.webkit.SslErrorHandler;

class ProceedClickListener implements View.OnClickListener {

	final SignInWebViewClient parent;
	final SslErrorHandler handler;

	ProceedClickListener(SignInWebViewClient parent, SslErrorHandler handler) {
		this.parent = parent;
		this.handler = handler;
	}

	@Override
	public void onClick(View view) {
		try {

			handler.proceed();
		} catch(Exception ex) {

			AppContext.logError(ex);
		}
	}
}
