package com.rallerix.spotwifi.mobipcs2;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * The connection status the screens show. The Wi-Fi engine keeps connectionState,
 * refreshRequested and sessionEnd; association and the network's name come from WifiManager.
 */
class Status {
	final AppContext app;
	ConnectionState connectionState = ConnectionState.NONE;
	Boolean refreshRequested = false;
	Long sessionEnd = 0L;
	private Long nextScanDelay = 0L;

	Status(AppContext app) {
		this.app = app;
	}

	ConnectionState getConnectionState() { return connectionState; }
	Boolean isConnected() { return connectionState == ConnectionState.CONNECTED; }
	Boolean isRefreshRequested() { return refreshRequested; }
	Long getNextScanDelay() { return nextScanDelay; }
	void setNextScanDelay(Long value) { nextScanDelay = value; }
	Long getTimeRemaining() { return Math.max(0L, sessionEnd - AppContext.now()); }
	Boolean hasActiveSession() { return getTimeRemaining() > 0L; }
	void endSession() { sessionEnd = 0L; }

	// Set once a registration or a login has succeeded.
	Boolean isRegistered() {
		return app.prefs().getString("FirstTimeRegistered", "").length() > 0;
	}

	// Messages are shown only while the activity is in the foreground.
	Boolean canShowMessages() {
		return AppContext.isUiVisible();
	}

	Boolean isAssociated() {
		WifiInfo info = ((WifiManager) app.context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
		return info != null && info.getSupplicantState() == SupplicantState.COMPLETED;
	}

	String getNetworkName() {
		if (!isAssociated()) {
			return "";
		}
		// Android quotes an SSID that reads as text.
		return ((WifiManager) app.context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getSSID().replace("\"", "");
	}
}
