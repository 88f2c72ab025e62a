/*
 * WebViewClient for the sign-in page shown by SpotWiFi. It keeps every navigation inside the
 * WebView and shows a toast on load errors. SSL errors proceed silently when the certificate's
 * entry is in the AllowedSSLErrors preference; otherwise the user chooses between
 * ProceedClickListener, AllowSslClickListener and CancelClickListener. Page start and finish
 * toggle the spinner, and a fully loaded page gets a script that reports form submits and link
 * clicks. On first run, PageFinishedTask starts after that.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.graphics.Bitmap;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.security.MessageDigest;

class SignInWebViewClient extends WebViewClient {

	final SpotWiFi activity;

	SignInWebViewClient(SpotWiFi activity) {
		this.activity = activity;
	}

	/** The always-allowed entry of the error's certificate: its text and the SHA-256 fingerprint of its encoding. */
	static String allowedEntry(SslError error) throws Exception {
		// Reads the DER encoding from the bundle saved by SslCertificate; when it is absent, the
		// entry holds only the certificate text.
		byte[] encoded = SslCertificate.saveState(error.getCertificate()).getByteArray("x509-certificate");

		// The [[ ]] wrapper separates entries inside the single concatenated preference string.
		return "[[" + error.getCertificate().toString() + (encoded == null ? "" : AesCipher.bytesToHex(MessageDigest.getInstance("SHA-256").digest(encoded))) + "]]";
	}

	// Force links and redirects to open in the WebView instead of in a browser
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		try {

			AppContext.logInfo(">>> BROWSE TO " + url);

			activity.findViewById(R.id.spinnerLayout).setVisibility(View.VISIBLE);
			view.loadUrl(url);
		} catch(Exception ex) {

			AppContext.logError(ex);
		}
		// Returning true tells the WebView the URL was handled here, and loadUrl loads it into
		// this same view.
		return true; 
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		try {

			Toast.makeText(view.getContext(), description, Toast.LENGTH_SHORT).show();
		} catch(Exception ex) {

			AppContext.logError(ex);
		}
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		try {
			String allowedSSL = SpotWiFi.core.getPrefs().getString("AllowedSSLErrors", "");

			AppContext.logInfo("SSL error: " + Integer.toString(error.getPrimaryError()) + "\n" + error.getCertificate().toString());

			activity.appendLog("SSL error: " + Integer.toString(error.getPrimaryError()) + "\n" + error.getCertificate().toString());

			// A plain substring test on the concatenated preference string.
			if (allowedSSL.contains(allowedEntry(error))) {

				AppContext.logInfo("SSL error always allowed");

				handler.proceed();
			} else {
				// The dialog offers Proceed, Always allow and Cancel, with the unused second
				// button given 0 and a null listener. The handler is answered only when the user
				// picks a button.
				activity.showMessage(activity.getString(R.string.title_ssl_warning), activity.getString(R.string.msg_ssl_warning), R.string.btn_proceed, 0, R.string.btn_always_allow, R.string.btn_cancel, new ProceedClickListener(this, handler), null, new AllowSslClickListener(this, error, handler), new CancelClickListener(this, handler));
			}
		} catch(Exception ex) {

			AppContext.logError(ex);
		}
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		try {
			// javascript: and data: URLs are skipped, including the script that onPageFinished
			// injects, so they neither log nor show the spinner.
			if (!url.startsWith("javascript") && !url.startsWith("data")) {

				AppContext.logInfo("Sign in page started: " + url);

				// Elapsed time uses integer division: 12500 ms since lastCheckMillis is logged as
				// "+12s".
				activity.appendLog("Load (+" + Long.toString((AppContext.now() - activity.lastCheckMillis) / 1000) + "s): " + url);
				activity.findViewById(R.id.spinnerLayout).setVisibility(View.VISIBLE);
			}
		} catch(Exception ex) {

			AppContext.logError(ex);
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		try {
			if (!url.startsWith("javascript") && !url.startsWith("data")) {

				// Below 100% progress the page is only logged as partial; injection and hiding the
				// spinner wait for a later call at 100%.
				AppContext.logInfo("Sign in page" + ((view.getProgress() < 100) ? " " + Integer.toString(view.getProgress()) + "% partially" : "") + " loaded: " + url);

				if (view.getProgress() >= 100) {

					// The script adds a script element defining bxFormSubmit and bxLinkClick, then
					// hooks every form's submit and every link's click. It uses addEventListener
					// and falls back to attachEvent. Reports go to a global JavaScript object
					// named spotwifi. Form reports list each input's name, type and value, but a
					// non-empty password field is shown as [unknown].
					String js = "javascript:( function() " +
							" { " +
							" var script = document.createElement('script'); " +
							" script.setAttribute('type', 'text/javascript'); " +
							" script.innerHTML = \"" +
							" function bxFormSubmit() " +
							" { " +
							"   var message = ''; " +
							"   try { " +
							"     var inputs = document.getElementsByTagName('input'); " +
							"     for (var i = 0; i < inputs.length; i++) " +
							"     { " +
							"       if (i > 0) message += ' & '; " +
							"       try { " +
							"         if (inputs[i].type.toLowerCase() == 'password' && inputs[i].value.length > 0) message += inputs[i].name + '[' + inputs[i].type.toLowerCase() + ']=[unknown]'; " +
							"         else message += inputs[i].name + '[' + inputs[i].type.toLowerCase() + ']=' + inputs[i].value; " +
							"       } catch (err) { message += err; } " +
							"     } " +
							"   } catch (err) { message = err; } " +
							"   if (message.length > 0) spotwifi.report('Form - ' + message); " +
							"   else spotwifi.report('Form'); " +
							" } " +

							" function bxLinkClick(e) " +
							" { " +
							"   try { " +
							"     if (e) link = e.target; " +
							"     else link = window.event.srcElement; " +
							"     spotwifi.report('Link - ' + link.href); " +
							"   } catch (err) { spotwifi.report('Link - ' + err); } " +
							" } " +
							"\"; " +

							" document.body.appendChild(script); " +

							" try { " +
							"   var forms = document.getElementsByTagName('form'); " +
							"   for (var i = 0; i < forms.length; i++) " +
							"   { " +
							"     if (forms[i].addEventListener) forms[i].addEventListener('submit', bxFormSubmit, false); " +
							"     else if (forms[i].attachEvent) forms[i].attachEvent('onsubmit', bxFormSubmit); " +
							"   } " +
							" } catch (err) { spotwifi.report('FormListener - ' + err); } " +

							" try { " +
							"   var links = document.links; " +
							"   for (var i = 0; i < links.length; i++) " +
							"   { " +
							"     if (links[i].addEventListener) links[i].addEventListener('click', bxLinkClick, false); " +
							"     else if (links[i].attachEvent) links[i].attachEvent('onclick', bxLinkClick); " +
							"   } " +
							" } catch (err) { spotwifi.report('LinkListener - ' + err); } " +

							" }" +
							")()";

					AppContext.logInfo("Injection");

					view.loadUrl(js);

					activity.findViewById(R.id.spinnerLayout).setVisibility(View.INVISIBLE);

					// Only the first run starts PageFinishedTask, which clears the processing flag
					// and triggers the activity's save.
					if (activity.isFirstRun) {

						PageFinishedTask task = new PageFinishedTask(this);
						task.execute();
					}
				}
			}
		} catch(Exception ex) {

			AppContext.logError(ex);
		}
	}
}
