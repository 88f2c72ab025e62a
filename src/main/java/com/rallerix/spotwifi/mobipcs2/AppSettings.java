package com.rallerix.spotwifi.mobipcs2;

import java.util.ArrayList;

/**
 * The app's settings, read from and written to the central object's one SharedPreferences. The
 * central object hands it out under every settings name its callers use. Named setters commit at
 * once, since their callers reread the value; putBoolean leaves the commit to its caller.
 */
class AppSettings {
	final AppContext app;

	AppSettings(AppContext app) { this.app = app; }

	// ---- plain values

	Boolean getBoolean(String key, Boolean defaultValue) { return app.prefs().getBoolean(key, defaultValue); }
	Integer getInt(String key, Integer defaultValue) { return app.prefs().getInt(key, defaultValue); }
	// long, not Long: callers pass int literals such as 0.
	Long getLong(String key, long defaultValue) { return app.prefs().getLong(key, defaultValue); }
	String getString(String key, String defaultValue) { return app.prefs().getString(key, defaultValue); }
	void putBoolean(String key, Boolean value) { app.getSettingsEditor().putBoolean(key, value); }

	private void save(String key, Boolean value) {
		app.getSettingsEditor().putBoolean(key, value);
		app.commitSettings(false);
	}

	private void save(String key, Long value) {
		app.getSettingsEditor().putLong(key, value);
		app.commitSettings(false);
	}

	private void save(String key, Integer value) {
		app.getSettingsEditor().putInt(key, value);
		app.commitSettings(false);
	}

	private void save(String key, String value) {
		app.getSettingsEditor().putString(key, value);
		app.commitSettings(false);
	}

	// ---- account

	void setCredentials(String username, String password) {
		app.getSettingsEditor().putString("Username", username);
		save("Password", password);
	}

	String getUsername() { return getString("Username", ""); }
	String getPassword() { return getString("Password", ""); }

	// The account is named by its login, which is its email.
	String getAccountName() { return getUsername(); }
	String getAccountToken() { return getString("AccountToken", ""); }
	void setDisplayName(String value) { save("DisplayName", value); }
	String getStoredName() { return getString("DisplayName", ""); }
	void setEmail(String value) { save("Email", value); }
	String getStoredEmail() { return getString("Email", ""); }
	void setStaffAccount(Boolean value) { save("StaffAccount", value); }
	String getWelcomeUrl() { return getString("WelcomeUrl", ""); }

	// ---- service and library

	Boolean isEnabled() { return getBoolean("Enabled", true); }
	void setEnabled(Boolean value) { save("Enabled", value); }
	// Auto-connect is the engine's active state (the server's resume/monitor), applied at once.
	void setAutoConnect(Boolean value) {
		app.getApprovalManager().setActive(value);
		app.getApprovalManager().applyState();
	}
	void setShowNotifications(Boolean value) { save("ShowNotifications", value); }

	void setUsage(Long limit, Integer period) {
		app.getSettingsEditor().putLong("UsageLimit", limit);
		save("UsagePeriod", period);
	}

	void setThreshold(Integer value) { save("Threshold", value); }

	void setTimings(Long first, Long second, Long third) {
		app.getSettingsEditor().putLong("Timing1", first);
		app.getSettingsEditor().putLong("Timing2", second);
		save("Timing3", third);
	}

	void setNoSignalRange(Long from, Long to) {
		app.getSettingsEditor().putLong("NoSignalFrom", from);
		save("NoSignalTo", to);
	}

	void setKeyTime(Long value, Boolean now) {
		app.getSettingsEditor().putLong("KeyTime", value);
		app.commitSettings(!now);
	}

	Long getSuspendedAt() { return getLong("SuspendedAt", 0L); }
	void resetSleepTime() { save("SleepTime", 0L); }
	void setExperimentalHotspotDetection(Boolean value) { save("ExperimentalHotspotDetection", value); }
	void setCarrierCommunityLink(Boolean value) { save("CarrierCommunityLink", value); }

	// ---- preferences screen

	Boolean isAutoUpdate() { return getBoolean("AutoUpdate", false); }
	void setAutoUpdate(Boolean value) { save("AutoUpdate", value); }
	Boolean isDebugLog() { return getBoolean("DebugLog", false); }
	void setDebugLog(Boolean value) { save("DebugLog", value); }
	Boolean isHotspotAlert() { return getBoolean("HotspotAlerts", false); }
	void setHotspotAlert(Boolean value) { save("HotspotAlerts", value); }
	void setServer(String value) { save("Server", value); }
	void setSignInPrompt(Boolean value) { save("SignInPrompt", value); }
	Long getRefreshInterval() { return getLong("RefreshInterval", 45000L); }

	void setRefreshInterval(Long value, Integer mode) {
		app.getSettingsEditor().putInt("RefreshMode", mode);
		save("RefreshInterval", value);
	}

	void setFastScanInterval(Long value) { save("ScanInterval", value); }
	Boolean isScanDisabled() { return getBoolean("ScanDisabled", false); }
	Language getDistanceUnit() { return Language.valueOf(getString("DistanceUnit", Language.METRIC.toString())); }
	void setDistanceUnit(Language value) { save("DistanceUnit", value.toString()); }
	void setAvoid(Boolean value) { save("Avoid", value); }
	Boolean isWifiEnablingOn() { return getBoolean("WifiEnabling", true); }
	Boolean isGoodSignalOn() { return getBoolean("GoodSignal", false); }
	Boolean isTestMode() { return getBoolean("TestMode", false); }
	Boolean isLiveStatus() { return getBoolean("LiveStatus", false); }
	// The development screen's map layer box shows the recorder that MapLayerToggleListener starts.
	Boolean isLayerEnabled() { return app.getMapLayer().isActive(); }
	Boolean isReverseOrder() { return getBoolean("GraphReverseOrder", false); }

	// The connect threshold that TransactionManager keeps under ConnectRSSI.
	Integer getMinSignalStrength() { return getInt("ConnectRSSI", -75); }
	Integer getMinLevel() { return getMinSignalStrength(); }
	Integer getMinSignalLevel() { return getMinSignalStrength(); }
	ConnectionState getConnectionState() { return app.getStatus().getConnectionState(); }

	// ---- the notification options, as NotificationService keeps them

	Boolean isOfflineMode() { return app.getNotificationService().getOnGoing(); }
	Integer getPowerLevel() { return app.getNotificationService().getShowLevel(); }
	Boolean isNotificationsEnabled() { return app.getNotificationService().getShowGraph(); }

	// ---- signal and alerts

	Boolean isSignalShown() { return getBoolean("ShowSignal", true); }
	void setSignalShown(Boolean value) { save("ShowSignal", value); }
	Boolean isWifiAlerts() { return getBoolean("WifiAlerts", false); }
	void setWifiAlerts(Boolean value) { save("WifiAlerts", value); }
	void setAlertsOn(Boolean value) { save("AlertsOn", value); }

	// ---- hotspot download

	Long getDownloadInterval() { return getLong("DownloadInterval", 86400000L); }

	void setLastDownloadTime(Long value, Boolean now) {
		app.getSettingsEditor().putLong("LastDownloadTime", value);
		app.commitSettings(!now);
	}

	Double getSearchRadius() { return Double.valueOf(getString("SearchRadius", "0")); }

	void setLocation(Double latitude, Double longitude, Long time, Double radius) {
		app.getSettingsEditor().putString("DownloadLatitude", latitude.toString());
		app.getSettingsEditor().putString("DownloadLongitude", longitude.toString());
		app.getSettingsEditor().putLong("DownloadTime", time);
		save("SearchRadius", radius.toString());
	}

	Double getLatitude() { return Double.valueOf(getString("DownloadLatitude", "0")); }
	Double getLongitude() { return Double.valueOf(getString("DownloadLongitude", "0")); }
	Long getTime() { return getLong("DownloadTime", 0); }
	Boolean isLocationEnabled() { return app.getGeoUtils().getAllowLocation(); }
	Boolean isServiceEnabled() { return isEnabled(); }

	// The download location the user picks from the search results, and its due time (see
	// showDownloadHotspotsDialog).
	void setPreferredNetwork(Double latitude, Double longitude, Long time, Double radius) { setLocation(latitude, longitude, time, radius); }
	Double getDefaultPriority() { return getSearchRadius(); }
	void setLastCheckTime(Long value, Boolean now) { setLastDownloadTime(value, now); }
	Long getCheckInterval() { return getDownloadInterval(); }

	// ---- the hotspots the user edits, in the store

	/**
	 * Stores the user's hotspot under its SSID and BSSIDs and returns its id. The venue details
	 * have no place in the store.
	 */
	Long saveUserHotspot(Integer type, String name, String address, String info, String category, ArrayList bssids, String ssid, String key, Object source, Double latitude, Double longitude,
			long range, long modified, String fee, String phone, String website, String hours, String city, String region, String postalCode, String country,
			Float rating, Integer reviews, String addedBy, Long created, boolean fixed) {
		return app.getDatabase().addHotspot(type, name, address, info, true, bssids, ssid, key, "", latitude, longitude, created, range, modified, 0L, 0L, 0L, 0.0f, "", 0L, 0.0f, "", Long.MAX_VALUE, 0L, 0L, fixed);
	}

	void addSharedHotspot(ArrayList bssids, String ssid, Double latitude, Double longitude, long expires, boolean flag, int code) { app.getDatabase().addSharedHotspot(bssids, ssid, expires); }

	// A day pass is an entry among the blocks for the connected network, for a time.
	void addHotspot(String ssid, String bssid, Double latitude, Double longitude, Long expires, Boolean flag, Integer code) { app.getDatabase().addBlacklist(bssid, ssid, latitude, longitude, expires, flag, code); }
	void saveHotspots() { app.getDatabase().flush(); }
	void reloadHotspots() { app.getDatabase().reload(); }

	// The connected network, as the store's isHotspotKnown takes it.
	String getCurrentNetwork() { return app.getWifi().getBssid(); }
	String getCurrentDomain() { return app.getWifi().getSsid(); }
	void syncHotspots() { app.getSyncManager().sync(); }
}
