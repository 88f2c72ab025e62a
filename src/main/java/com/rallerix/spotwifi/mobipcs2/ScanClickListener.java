/*
 * Click handler that shows the loading dialog, then starts a RemoveBlacklistTask owned by this
 * listener, and logs any failure.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class ScanClickListener implements View.OnClickListener {
	final SpotWiFi owner;

	ScanClickListener(SpotWiFi owner) {
		this.owner = owner;
	}

	public void onClick(View view) {
		try {
			owner.showLoadingDialog();
	    	new RemoveBlacklistTask(this).execute();
		} catch(Exception e) {
			AppContext.logException(e);
		}
    }
}
