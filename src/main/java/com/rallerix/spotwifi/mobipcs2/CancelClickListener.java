/*
 * Cancel button of the SSL warning: it cancels the pending load through the SslErrorHandler, then
 * asks the activity to refresh its status view. Errors are logged.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;
import android.webkit.SslErrorHandler;

class CancelClickListener implements View.OnClickListener {

	final SignInWebViewClient parent;
	final SslErrorHandler handler;

	CancelClickListener(SignInWebViewClient parent, SslErrorHandler handler) {
		this.parent = parent;
		this.handler = handler;
	}

	@Override
	public void onClick(View view) {
		try {

			handler.cancel();
			parent.activity.updateStatusView();
		} catch(Exception ex) {

			AppContext.logError(ex);
		}
	}
}
