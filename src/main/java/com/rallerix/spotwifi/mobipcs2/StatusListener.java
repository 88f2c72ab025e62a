/*
 * Calls arrive on CallbackThread's thread, not the caller's, and are made only when the listener
 * is set. The arguments come straight from the event's JSON fields.
 */
package com.rallerix.spotwifi.mobipcs2;

/**
 * Receives the events dispatched by {@link CallbackThread}.
 */
public interface StatusListener {
    void onSuspended();

	void onStatus(ConnectionStatus status);
	void onCredentialsCheck(Boolean result);
	void onRadioNeeded(Boolean disabledByUser);
	void onDownloaded(Integer hotspotCount);
    void onConnected(String hotspotSessionId);
	/**
	 * Receives the event's "inf" and "url" values, in that order.
	 */
	void onHotspotInfo(String hotspotName, String hotspotDescription);
	void onFrequentsAvailable(String[] hotspotSessionIds);

	void onConnecting();
	void onDisconnected();
	void onAttemptingSignIn();
	void onSignInRequired();
	void onResumed();
}
