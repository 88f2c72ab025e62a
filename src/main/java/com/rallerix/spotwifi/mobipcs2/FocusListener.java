/*
 * Focus listener that hides the soft keyboard for the message view when the watched view loses
 * focus, logging any failure.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class FocusListener implements View.OnFocusChangeListener {
	final SpotWiFi owner;

	FocusListener(SpotWiFi owner) {
		this.owner = owner;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (!hasFocus) {
	        try {
				owner.hideKeyboardById(R.id.message);
    		} catch (Exception e) {
    			AppContext.logException(e);
    		}
		}
	}
}
