package com.rallerix.spotwifi.mobipcs2;

/**
 * Engine events for the app's own screen, set with AppContext.setCallbacks; SpotWiFiCallbacks
 * implements them.
 */
public interface SpotEventListener
{
	void onSuspended();
	void onResumed();
	void onContactedServer();
	void onConnectedStateChanged(ConnectionState oldState, ConnectionState newState);
	void onConnecting();
	void onConnected(String message);
	void onDisconnected();
	void onAttemptingSignIn();
	void onSignInRequired();
	void onDownloading(Double latitude, Double longitude, Integer totalSpots, Integer phase, Integer currentRoute, Integer totalRoutes);
	void onDownloaded(Integer totalSpots);
	void onFrequentsAvailable(String[] frequents);
	void onShowNotification(Integer id, Integer ui, String message);
	void onCancelNotification(Integer id, Integer ui);
	void onHasNotification(Boolean sound);
}
