/*
 * Watches layout passes of one view and re-fits the dialog buttons each time its width changes.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;

class GlobalLayoutListener implements OnGlobalLayoutListener {

	final SpotWiFi spotWiFi;
	final View view;
	GlobalLayoutListener (SpotWiFi spotWiFi, View view) { this.spotWiFi= spotWiFi; this.view = view; }
	@SuppressLint("NewApi") @Override
	public void onGlobalLayout() {
		try {
			// adjustAttempts stores the last width handled. With widths 0, 480 and 480 in turn,
			// zero is skipped and 480 triggers a single adjustment, so repeated layouts at the
			// same width do no extra work.
			if (spotWiFi.adjustAttempts != view.getWidth() && view.getWidth() > 0) {
				spotWiFi.adjustAttempts = view.getWidth();
				spotWiFi.adjustDialogButtons(view);
			}
		}
		catch(Exception e){AppContext.logError(e);}
		
	}
}
