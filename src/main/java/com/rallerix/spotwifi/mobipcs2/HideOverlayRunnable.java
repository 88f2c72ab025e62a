/*
 * Hides the sidebar and its overlay together, and ignores any exception without logging it.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;

class HideOverlayRunnable implements Runnable {

	final SpotWiFi spotWiFi;
	HideOverlayRunnable (SpotWiFi spotWiFi) { this.spotWiFi = spotWiFi; }		
	public void run() {
		try {
			View sidebarView = spotWiFi.findViewById(R.id.sidebar_view);	                   
			View overlayView = spotWiFi.findViewById(R.id.overlay);		                    
			// The sidebar is hidden first; if it is missing, the null error stops the overlay from
			// being hidden too, and nothing is logged.
			sidebarView.setVisibility(View.INVISIBLE);
			overlayView.setVisibility(View.INVISIBLE);								
		} catch (Exception e) {}
	}
}
