package com.rallerix.spotwifi.mobipcs2;

/**
 * Engine events for the library, set with AppContext.setEventListener; StateCallbacks turns them
 * into the events that CallbackThread hands to a StatusListener.
 */
public interface BxEventListener {
	void onSuspended();
	void onResumed();
	void onUsageUpdated(Double dataUsedMB, Double allocatedMB, Integer sessionSeconds, Integer peakAllowableMbps, Integer peakSustainedMbps, Integer peakBurstMbps);
	void onDownloaded(Integer count);
	void onFrequentsAvailable(String[] newFrequentsSsids);
	void onContactedServer();
	void onStatusChanged(ConnectionState oldStatus, ConnectionState newStatus);
	void onConnecting();
	void onConnected(String hotspotSSID);
	void onDisconnected();
	void onAttemptingSignIn();
	void onSignInRequired();
	void onRadioNeeded(Boolean enable);
	void onHotspotInfo(Integer type, Integer alpha, String beta);
	void onStatusCode(Integer code, Integer level);
}
