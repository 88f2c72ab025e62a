package com.rallerix.spotwifi.mobipcs2;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Wi-Fi engine. A scout (a cycle, a manual check or a scan the screens ask for) opens a
 * window in which the approval pass (ApprovalRunnable, then RequestApprovalTask) ranks the scanned
 * networks against the stored hotspots, the blocks and the signal rule and associates the best
 * one. It keeps the approved network and the connection state, suspends auto-Wi-Fi for a time
 * (and, when suspended on a network, for as long as that network is in range), reports events to
 * the server and runs the periodic jobs of PeriodicTask. controller and app are the central
 * object.
 */
class WifiApprovalManager {
	final AppContext controller;
	final AppContext app;
	final Handler handler = new Handler(Looper.getMainLooper());
	final Runnable scanApprovalRunnable;
	final Runnable approvalRunnable;
	final Runnable pollTask;
	private final Runnable notifyRunnable;
	private final Runnable suspensionRunnable;
	private final Runnable periodicRunnable;
	private final Runnable scanTimer;
	private final Semaphore approvalLock = new Semaphore(1);

	// The approval pass, in ms: how long a scout stays fresh, and the waits of its retries
	Long scoutIntervalTicks = 60000L;
	Long scoutWaitTicks = 120000L;
	Long scoutTimeoutTicks = 20000L;
	Long scoutPollTicks = 5000L;
	Long scoutRetryTicks = 10000L;
	Long scoutLongTicks = 30000L;
	Long scoutShortTicks = 15000L;
	Long captiveWaitTicks = 2000L;
	Long captiveRetryTicks = 5000L;
	Long captiveProbeTicks = 1000L;
	Long captiveTimeoutTicks = 15000L;
	Long captiveDelayTicks = 10000L;

	// The periodic jobs, in ms (where connected and always differ, the first is while connected)
	Long checkIntervalTicks = 900000L;
	Long checkDelayTicks = 3600000L;
	Long preapprovedCheckIntervalTicks = 3600000L;
	Long weekTicks = 604800000L;
	Long frequentsIntervalTicks = 1209600000L;
	Long scansWifiIntervalTicks = 3600000L;
	Long scansIntervalTicks = 86400000L;
	Long feedbacksIntervalTicks = 3600000L;
	Long captivesIntervalTicks = 3600000L;
	Long blacklistMs = 3600000L;
	Long dataUsageIntervalTicks = 86400000L;
	Long associationTimeoutMs = 3600000L;
	Long analyticsIntervalTicks = 86400000L;
	Long updateCheckIntervalTicks = 86400000L;
	Long maintenanceIntervalTicks = 86400000L;
	Integer feedbackDays = 30;
	Integer feedbackKeepDays = 30;

	// State of the approval pass
	Long lastScoutTicks = 0L;
	Long lastCaptiveTicks = 0L;
	Long lastInterventionTicks = 0L;
	Object lastMessage = "";
	Object pendingRecord = null;
	Boolean periodicCheckRan = false;
	Boolean connectPending = false;
	Boolean forceSuspend = false;
	Boolean wifiRequested = false;
	String autoWifiSuspendedSsid = "";
	Double preapprovedLastLatitude = 0.0;
	Double preapprovedLastLongitude = 0.0;
	Long recentLocationTime = 0L;

	// State of the periodic jobs
	Boolean pluggedIn = false;
	Boolean settingsWifiFirstTime = true;
	Boolean tasksRunning = false;
	Long lastBlacklistTime = 0L;
	Long nextCheckTicks = 0L;
	Long lastUpdateCheckTicks = 0L;
	Long lastMaintenanceTicks = 0L;
	Long lastSendScansTicks = 0L;
	Long sendCaptivesTicks = 0L;
	Long sendDataUsageTicks = 0L;
	Long sendAnalyticsTicks = 0L;

	// Timed scans
	Boolean recordingScans = false;
	Runnable recordingTask = null;
	String recordingName = "";
	Long recordingLimit = 0L;

	private CheckMode state = CheckMode.NONE;
	private String approvedSsid = "";
	private String approvedBssid = "";
	private Boolean autoAssociated = false;
	private Boolean manualConnect = false;
	private Boolean approvedOverrideRssi = false;
	private Long suspendedUntil = 0L;
	private Long suspendDuration = 0L;
	private Long enabledWifiTicks = 0L;
	private Long autoOffDelay = 0L;
	private Long autoOffPeriod = 300000L;
	private Boolean reactToUserIntervention = false;
	private Long periodMs = 300000L;
	private Long scanIntervalMs = 300000L;
	private Long speed = 0L;
	private Boolean processing = false;
	private Boolean signInActive = false;
	private String scoutSsid = "";
	private String buyTitle = "";
	private Integer disconnectAttempts = 0;
	private Long connectStartTicks = 0L;
	private Long connectedTicks = 0L;
	private Long screenOnTicks = 0L;
	private Long screenMillis = 0L;

	WifiApprovalManager(AppContext app) {
		this.controller = app;
		this.app = app;
		scanApprovalRunnable = new ApprovalRunnable(this);
		pollTask = new RetryRunnable(this);
		notifyRunnable = new NotifyAssociationRunnable(this);
		// NotifyAssociationRunnable retries itself under this name until the network is recorded.
		approvalRunnable = notifyRunnable;
		suspensionRunnable = new SuspensionEndRunnable(this);
		periodicRunnable = new PeriodicCheckRunnable(this);
		scanTimer = new ScanTimerRunnable(this);

		SharedPreferences prefs = app.prefs();
		approvedSsid = prefs.getString("ApprovedSsid", "");
		approvedBssid = prefs.getString("ApprovedBssid", "");
		suspendedUntil = prefs.getLong("AutoWifiSuspendedUntil", 0L);
		suspendDuration = prefs.getLong("AutoWifiSuspendDuration", 0L);
		autoWifiSuspendedSsid = prefs.getString("AutoWifiSuspendedSsid", "");
		pluggedIn = prefs.getBoolean("PluggedIn", false);
		settingsWifiFirstTime = prefs.getBoolean("SettingsWifiFirstTime", true);
		recordingScans = prefs.getBoolean("RecordingScans", false);
		recordingName = prefs.getString("RecordingName", "");
		recordingLimit = prefs.getLong("RecordingLimit", 0L);
		reactToUserIntervention = prefs.getBoolean("ReactToUserIntervention", false);
		periodMs = prefs.getLong("PeriodMs", periodMs);
		// Stored as millionths of a degree (RequestApprovalTask).
		preapprovedLastLatitude = prefs.getLong("PreapprovedLastLatitude", 0L) / 1000000.0;
		preapprovedLastLongitude = prefs.getLong("PreapprovedLastLongitude", 0L) / 1000000.0;
		lastSendScansTicks = prefs.getLong("SendScansTicks", 0L);
		sendCaptivesTicks = prefs.getLong("SendCaptivesTicks", 0L);
		sendDataUsageTicks = prefs.getLong("SendDataUsageTicks", 0L);
		sendAnalyticsTicks = prefs.getLong("SendAnalyticsTicks", 0L);

		if (suspendedUntil > AppContext.now() && suspendedUntil != Long.MAX_VALUE) {
			handler.postDelayed(suspensionRunnable, suspendedUntil - AppContext.now());
		}
		handler.postDelayed(periodicRunnable, periodMs);
	}

	// ---- one approval pass at a time

	void acquireApproval() {
		approvalLock.acquireUninterruptibly();
	}

	Boolean tryAcquireApproval() {
		return approvalLock.tryAcquire();
	}

	void releaseApproval() {
		approvalLock.release();
	}

	private void postApproval(Long delay) {
		handler.removeCallbacks(scanApprovalRunnable);
		handler.postDelayed(scanApprovalRunnable, delay);
	}

	// ---- check mode and connection state

	CheckMode getState() { return state; }

	private void setState(CheckMode value) {
		if (state != value) {
			AppContext.log("APP Check " + state + " to " + value);
			state = value;
		}
	}

	void resetState() {
		setState(CheckMode.NONE);
		lastMessage = "";
		pendingRecord = null;
	}

	ConnectionState getConnectionState() { return app.getStatus().getConnectionState(); }

	private void setConnectionState(ConnectionState value) {
		ConnectionState old = app.getStatus().connectionState;
		if (old != value) {
			app.getStatus().connectionState = value;
			new StateChangedTask(this).execute(old, value);
		}
	}

	// Connected, and past the states that checking the connection moves through.
	private Boolean isOnlineState(ConnectionState value) {
		return value == ConnectionState.VERIFYING || value == ConnectionState.TESTING_QUALITY
				|| value.compareTo(ConnectionState.ATTEMPTING_SIGN_IN) >= 0;
	}

	private void updateConnectionState() {
		WifiHelper wifi = app.getWifi();
		if (wifi.isWifiConnected()) {
			if (!isOnlineState(getConnectionState())) {
				setConnectionState(ConnectionState.CONNECTED);
			}
		} else if (wifi.isAssociating()) {
			setConnectionState(ConnectionState.CONNECTING);
		} else if (isAutoSuspended()) {
			setConnectionState(ConnectionState.SUSPENDED);
		} else if (wifi.isScanPending()) {
			setConnectionState(ConnectionState.SCANNING);
		} else {
			setConnectionState(ConnectionState.NOT_CONNECTED);
		}
	}

	Boolean isInitializing() { return getConnectionState() == ConnectionState.INITIALIZING; }
	Boolean isSignInRequired() { return getConnectionState() == ConnectionState.SIGN_IN_REQUIRED; }
	Boolean isOffline() { return getConnectionState() == ConnectionState.NO_INTERNET; }
	Boolean isConnected() { return app.getWifi().isWifiConnected(); }
	Boolean isConnecting() { return app.getWifi().isAssociating(); }
	Boolean isEnabled() { return app.isEnabled(); }

	/**
	 * The connected network's name, or "!" and the state while not on Wi-Fi.
	 */
	String getConnectionStatus() {
		return isConnected() ? app.getWifi().getSsid() : "!" + getConnectionState();
	}

	void setStatus(Integer status) {
		// 2: a portal is shown for the network.
		if (status == 2) {
			setConnectionState(ConnectionState.SIGN_IN_REQUIRED);
		}
	}

	// false: the captive check's probe got no answer at all, neither the internet nor a portal.
	void setCaptive(Boolean captive) {
		if (isConnected()) {
			setConnectionState(captive ? ConnectionState.ATTEMPTING_SIGN_IN : ConnectionState.NO_INTERNET);
		}
	}

	void onInternetReached() { setConnectionState(ConnectionState.CONNECTED); }

	// ---- the current and the approved network

	String getSsid() { return app.getWifi().getSsid(); }
	String getBssid() { return app.getWifi().getBssid(); }
	String getCurrentSsid() { return app.getWifi().getSsid(); }
	Boolean hasScanResults() { return app.getWifi().hasScanResults(); }
	String getApprovedSsid() { return approvedSsid; }
	String getApprovedBssid() { return approvedBssid; }
	String getBuyTitle() { return buyTitle; }
	// The order a transaction records is the trader's tag bought from.
	String getOrderString() { return getBuyTitle(); }
	// What the last pass that gave up reported.
	Object getLastError() { return pendingRecord; }
	String getScoutSsid() { return scoutSsid; }
	Boolean isManualConnect() { return manualConnect; }

	SpotSettings getApprovedHotspot() {
		if (approvedSsid.length() == 0) {
			return null;
		}
		return app.getDatabase().findHotspot(approvedBssid, approvedSsid, app.getGeoUtils().getLatitude(), app.getGeoUtils().getLongitude(), 0L);
	}

	SpotSettings getApprovedNetwork() { return getApprovedHotspot(); }

	String getApprovedName() {
		SpotSettings hotspot = getApprovedHotspot();
		return hotspot != null ? hotspot.name : "";
	}

	SpotSettings getCurrentHotspot() {
		if (!app.getWifi().isAssociated()) {
			return null;
		}
		return app.getDatabase().findHotspot(getBssid(), getSsid(), app.getGeoUtils().getLatitude(), app.getGeoUtils().getLongitude(), 0L);
	}

	SpotSettings getCurrentSpot() { return getCurrentHotspot(); }
	Boolean isOnSpot() { return getCurrentSpot() != null; }
	void refreshStatus() { AppContext.refreshStatus(); }

	SpotGroup getCurrentGroup() {
		if (!app.getWifi().isAssociated()) {
			return null;
		}
		return app.getDatabase().getGroup(getSsid(), getBssid());
	}

	SpotGroup getActiveNetwork() { return getCurrentGroup(); }

	Boolean isApprovalValid() {
		return approvedSsid.length() > 0 && isConnected() && approvedSsid.equalsIgnoreCase(getSsid());
	}

	Boolean hasApproval() { return isApprovalValid(); }

	Boolean isPreapproved() {
		SpotSettings hotspot = getApprovedHotspot();
		return hotspot != null && hotspot.preapproved;
	}

	/**
	 * 0 none, 1 preapproved, 2 a trader's, 3 approved otherwise.
	 */
	Integer getApprovalMode() {
		SpotSettings hotspot = getApprovedHotspot();
		if (hotspot == null) {
			return 0;
		}
		return hotspot.recordKey.length() > 0 ? 2 : (hotspot.preapproved ? 1 : 3);
	}

	/**
	 * The connected network is the one the engine associated.
	 */
	Boolean isWifiManaged() { return autoAssociated && isApprovalValid(); }

	void applyApproval(CheckMode mode, Boolean auto, Boolean manual, Boolean overrideRssi, Object bssid, String ssid, String key) {
		AppContext.log("APP Approved \"" + ssid + "\" " + bssid + " (" + mode + ")");
		approvedBssid = String.valueOf(bssid);
		approvedSsid = ssid;
		autoAssociated = auto;
		manualConnect = manual;
		approvedOverrideRssi = overrideRssi;
		setState(mode);
		app.getSettingsEditor().putString("ApprovedSsid", approvedSsid);
		app.getSettingsEditor().putString("ApprovedBssid", approvedBssid);
		app.commitSettings(true);
	}

	void clearApproval() {
		AppContext.log("APP Approval cleared");
		approvedBssid = "";
		approvedSsid = "";
		autoAssociated = false;
		manualConnect = false;
		app.getSettingsEditor().putString("ApprovedSsid", "");
		app.getSettingsEditor().putString("ApprovedBssid", "");
		app.commitSettings(true);
	}

	void setAutoAssociated(Boolean value) { autoAssociated = value; }
	void setApprovedOverrideRssi(Boolean value) { approvedOverrideRssi = value; }

	// ---- ranking and association

	/**
	 * The scanned networks that are stored hotspots and not blocked, best first. With the signal
	 * rule on (GoodSignal) and no override, weaker ones than the minimum are left out.
	 */
	private ArrayList findCandidates() {
		ArrayList candidates = new ArrayList();
		Double latitude = app.getGeoUtils().getLatitude();
		Double longitude = app.getGeoUtils().getLongitude();
		Integer minLevel = (app.getSettings().isGoodSignalOn() && !approvedOverrideRssi) ? app.getSettings().getMinSignalStrength() : -1000;
		for (NetworkEntry entry : (ArrayList<NetworkEntry>) app.getWifi().getScanResultList(false)) {
			if (entry.level < minLevel || app.getDatabase().isBlacklisted(entry.bssid, entry.ssid, latitude, longitude)) {
				continue;
			}
			SpotSettings hotspot = app.getDatabase().findHotspot(entry.bssid, entry.ssid, latitude, longitude, 0L);
			if (hotspot != null) {
				ScanCandidate candidate = new ScanCandidate(this);
				candidate.config = entry;
				candidate.preapprovedArea = hotspot;
				candidates.add(candidate);
			}
		}
		Collections.sort(candidates, new CandidateComparator(this));
		return candidates;
	}

	/**
	 * Associates the best candidate that accepts the association. The scan's summary is kept as
	 * the pending record, which a pass that gives up reports.
	 */
	Boolean associateBest(Object message) {
		ArrayList candidates = findCandidates();
		AppContext.log("APP Associate best (" + message + "): " + candidates.size() + " candidates");
		pendingRecord = "Scanned " + app.getWifi().getScanResults().size() + ", candidates " + candidates.size();
		for (ScanCandidate candidate : (ArrayList<ScanCandidate>) candidates) {
			candidate.info = new ApprovalEntry(this);
			candidate.info.name = candidate.preapprovedArea.name;
			candidate.info.key = candidate.preapprovedArea.key.length() > 0 ? app.getDatabase().decrypt(candidate.preapprovedArea.key) : "";
			AppContext.log("APP Associate " + candidate.info.name + ": \"" + candidate.config.ssid + "\" " + candidate.config.bssid + " " + candidate.config.level + "dBm");
			connectStartTicks = AppContext.now();
			if (app.getWifi().connectToNetwork(candidate.config.bssid, candidate.config.ssid, candidate.info.key)) {
				candidate.approved = true;
				applyApproval(CheckMode.ASSOCIATED, true, false, false, candidate.config.bssid, candidate.config.ssid, candidate.info.key);
				return true;
			}
		}
		return false;
	}

	Boolean associateManually(String bssid, String ssid, String key) {
		AppContext.log("APP Associate manually: \"" + ssid + "\" " + bssid);
		connectStartTicks = AppContext.now();
		Boolean result = app.getWifi().connectToNetwork(bssid, ssid, key);
		if (result) {
			applyApproval(CheckMode.ASSOCIATED, false, true, approvedOverrideRssi, bssid, ssid, key);
		}
		return result;
	}

	// ---- the checks the receiver's broadcasts and the screens start

	/**
	 * A scout: the approval pass may associate for scoutIntervalTicks from now.
	 */
	void runCycle() {
		try {
			if (!isAutoSuspended() && !isConnected()) {
				lastScoutTicks = AppContext.getTicks();
				lastMessage = "cycle";
				// Not connected, so an association of the engine is over.
				if (state == CheckMode.NONE || state == CheckMode.ASSOCIATED) {
					setState(CheckMode.NEAR_CHECK);
				}
				postApproval(0L);
			}
		} catch (Exception e) {
			AppContext.logException(e);
		}
	}

	/**
	 * The results are read (and kept by the Wi-Fi helper) and handed to a pass, which acts on them
	 * only within a scout.
	 */
	void onScanResultsReceived() {
		try {
			AppContext.log("APP Scan results: " + app.getWifi().getScanResults().size());
			if (recordingScans) {
				app.getStore().add(app.getWifi().getScanResults());
			}
			updateConnectionState();
			if (!isConnected()) {
				postApproval(0L);
			}
		} catch (Exception e) {
			AppContext.logException(e);
		}
	}

	/**
	 * Follows the connection: a new connection is checked for a portal and reported, and one to
	 * another network than the approved goes to a pass, which approves it; the approved network's
	 * connection is announced; a lost one starts a cycle.
	 */
	void checkApproval() {
		try {
			Boolean wasOnline = isOnlineState(getConnectionState());
			updateConnectionState();
			if (isConnected()) {
				Boolean valid = isApprovalValid();
				if (!wasOnline) {
					connectedTicks = AppContext.now();
					screenMillis = 0L;
					screenOnTicks = AppContext.isScreenOn() ? connectedTicks : 0L;
					app.getCaptive().startCaptiveCheck();
					app.getSpeedTester().startCheck(app.getTransactionManager().getBytesEstimate());
					new ReportCapacityTask(this).execute();
					if (!valid) {
						postApproval(0L);
					}
				}
				if (valid && (!wasOnline || state != CheckMode.ASSOCIATED)) {
					setState(CheckMode.ASSOCIATED);
					handler.removeCallbacks(notifyRunnable);
					handler.post(notifyRunnable);
				}
			} else if (wasOnline) {
				AppContext.log("APP Connection lost");
				connectedTicks = 0L;
				app.getTransactionManager().startFinalsCheck();
				if (state == CheckMode.ASSOCIATED) {
					setState(CheckMode.NONE);
				}
				runCycle();
			}
		} catch (Exception e) {
			AppContext.logException(e);
		}
	}

	/**
	 * The radio was switched. A switch the app did not ask for is the user's intervention, which
	 * keeps the app from switching Wi-Fi on again.
	 */
	void onWifiStateChanged() {
		try {
			if (wifiRequested) {
				wifiRequested = false;
			} else if (reactToUserIntervention) {
				AppContext.log("APP Wifi switched by the user");
				lastInterventionTicks = app.getWifi().isWifiEnabled() ? 0L : AppContext.now();
			}
			if (app.getWifi().isWifiEnabled()) {
				runCycle();
			}
		} catch (Exception e) {
			AppContext.logException(e);
		}
	}

	/**
	 * With the signal rule on, a connection below the minimum signal is a poor one.
	 */
	void checkSignalStrength(Integer rssi) {
		try {
			if (isConnected() && app.getSettings().isGoodSignalOn()) {
				if (rssi < app.getSettings().getMinSignalStrength()) {
					setConnectionState(ConnectionState.POOR_CONNECTION);
				} else if (getConnectionState() == ConnectionState.POOR_CONNECTION) {
					setConnectionState(ConnectionState.CONNECTED);
				}
			}
		} catch (Exception e) {
			AppContext.logException(e);
		}
	}

	void onScreenOn() {
		screenOnTicks = AppContext.now();
		new ScreenOnTask(this).execute();
	}

	void onScreenOff() {
		if (connectedTicks > 0 && screenOnTicks > 0) {
			screenMillis += AppContext.now() - Math.max(screenOnTicks, connectedTicks);
		}
		screenOnTicks = 0L;
		new ScreenOffTask(this).execute();
	}

	/**
	 * Screen off (forceSuspend): the Wi-Fi the app switched on goes off again when it found
	 * nothing. Screen on (connectPending): Wi-Fi is switched on where allowed, and a cycle runs.
	 */
	void runWifiCheck() {
		WifiHelper wifi = app.getWifi();
		if (forceSuspend) {
			if (getEnabledWifiTicks() > 0 && !wifi.isWifiConnected() && getEnabledWifiTicks() <= AppContext.now() - autoOffDelay) {
				disableWifi();
			}
		} else if (connectPending && !isAutoSuspended() && !wifi.isWifiConnected()) {
			if (!wifi.isWifiEnabled() && getAllowWifiEnabling() && lastInterventionTicks == 0) {
				wifiRequested = true;
				if (wifi.enableWifi(false)) {
					setEnabledWifiTicks(AppContext.now());
				}
			} else if (!wifi.isWifiEnabled()) {
				AppContext.logRadioNeeded(lastInterventionTicks > 0);
			}
			runCycle();
		}
	}

	/**
	 * A manual check: a scout in MANUAL_CHECK, or a portal check when connected.
	 */
	void checkWithCaptive(Boolean manual) {
		if (isConnected()) {
			app.getCaptive().startCaptiveCheck();
			return;
		}
		if (!app.getWifi().isWifiEnabled() && getAllowWifiEnabling()) {
			wifiRequested = true;
			if (app.getWifi().enableWifi(false)) {
				setEnabledWifiTicks(AppContext.now());
			}
		}
		setState(manual ? CheckMode.MANUAL_CHECK : CheckMode.NEAR_CHECK);
		lastScoutTicks = AppContext.getTicks();
		lastMessage = "manual";
		app.getWifi().startWifiScan();
		postApproval(0L);
	}

	// A scan the screens ask for is a scout too.
	void requestScan() {
		lastScoutTicks = AppContext.getTicks();
		app.getWifi().startWifiScan();
	}

	Boolean isScanInProgress() { return app.getWifi().isScanPending(); }
	Boolean isPending() { return state != CheckMode.NONE && state != CheckMode.ASSOCIATED; }
	Boolean isPendingAuth() { return signInActive || getConnectionState() == ConnectionState.ATTEMPTING_SIGN_IN; }
	void ensureConnected() { checkApproval(); }
	void processConnected() { checkApproval(); }
	void onDisconnected() { checkApproval(); }

	void monitorConnection() {
		if (isConnected()) {
			app.getReporter().report(app.getWifi().getStatus(true), true);
			recordTransaction(true);
		}
	}

	/**
	 * The connected network's session: its record moves on to now; with send, the server is told
	 * of it too. Bytes and orders that are not known go as 0.
	 */
	void recordTransaction(Boolean send) {
		TransactionManager transactions = app.getTransactionManager();
		GeoUtils geo = app.getGeoUtils();
		Long now = AppContext.now();
		transactions.recordTransaction(getBssid(), getSsid(), now, (long) getConnectTime(), (long) getAccessTime(), geo.getLongitude(), geo.getLatitude(),
				geo.getLocationTime(), "", 0, 0, 0, Math.abs(getSpeed()), 0f, "", 0L, 0f, getBuyTitle(), 0L, "");
		if (send) {
			transactions.sendTransaction(true, connectedTicks / 1000L, connectedTicks / 1000L, now / 1000L, 0L, 0L, 0L, geo.getLongitude(), geo.getLatitude(),
					geo.getLocationTime(), 0L, 0f, getBuyTitle(), 0L, 0f, "", 0L, getOrderString());
		}
	}

	void sendWifiInfo(Object record) {
		if (record != null) {
			app.getReporter().report(record, true);
		}
		pendingRecord = null;
	}

	// ---- switching the radio

	void disableWifi() { new DisableWifiTask(this, false).execute(); }
	Long getEnabledWifiTicks() { return enabledWifiTicks; }
	void setEnabledWifiTicks(Long value) { enabledWifiTicks = value; }
	Boolean getAllowWifiEnabling() { return app.getSettings().isWifiEnablingOn(); }
	Boolean getAllowWifiEnablingScreenOn() { return getAllowWifiEnabling(); }
	Boolean getAllowWifiDisablingScreenOn() { return getAllowWifiEnabling(); }

	void setAllowWifiEnabling(Boolean value) {
		app.getSettingsEditor().putBoolean("WifiEnabling", value);
		app.commitSettings(false);
	}

	void setAutoOffSettings(Long delay, Long period) {
		autoOffDelay = delay;
		autoOffPeriod = period;
	}

	void setReactToUserIntervention(Boolean value) {
		reactToUserIntervention = value;
		app.getSettingsEditor().putBoolean("ReactToUserIntervention", value);
		app.commitSettings(false);
	}

	/**
	 * Wi-Fi found off outside the app, after the first check, is the user's intervention.
	 */
	void checkSettingsWifi(Boolean firstTime) {
		if (reactToUserIntervention && !firstTime && !wifiRequested && !app.getWifi().isWifiEnabled() && lastInterventionTicks == 0) {
			AppContext.log("APP Wifi is off in the settings");
			lastInterventionTicks = AppContext.now();
		}
	}

	// ---- suspending auto-Wi-Fi

	/**
	 * Long.MAX_VALUE suspends until resumed. Suspended while associated, the suspension also lasts
	 * while that network stays in range.
	 */
	void suspendAutoWifi(Long duration, Integer reason) {
		AppContext.log("APP Suspend auto wifi for " + duration + " ms (" + reason + ")");
		suspendDuration = duration;
		suspendedUntil = (duration == Long.MAX_VALUE ? Long.MAX_VALUE : AppContext.now() + duration);
		autoWifiSuspendedSsid = app.getWifi().isAssociated() ? app.getWifi().getSsid() : "";
		saveSuspension();
		handler.removeCallbacks(scanApprovalRunnable);
		handler.removeCallbacks(suspensionRunnable);
		if (suspendedUntil != Long.MAX_VALUE) {
			handler.postDelayed(suspensionRunnable, duration);
		}
		updateConnectionState();
		AppContext.logSuspended();
	}

	void suspend(Long duration, Integer reason) { suspendAutoWifi(duration, reason); }

	void resumeAutoWifi() {
		AppContext.log("APP Resume auto wifi");
		suspendedUntil = 0L;
		suspendDuration = 0L;
		autoWifiSuspendedSsid = "";
		saveSuspension();
		handler.removeCallbacks(suspensionRunnable);
		updateConnectionState();
		AppContext.logResumed();
		runCycle();
	}

	private void saveSuspension() {
		app.getSettingsEditor().putLong("AutoWifiSuspendedUntil", suspendedUntil);
		app.getSettingsEditor().putLong("AutoWifiSuspendDuration", suspendDuration);
		app.getSettingsEditor().putString("AutoWifiSuspendedSsid", autoWifiSuspendedSsid);
		app.commitSettings(false);
	}

	Boolean isAutoSuspended() {
		return suspendedUntil > AppContext.now() || (suspendedUntil > 0 && autoWifiSuspendedSsid.length() > 0);
	}

	Boolean isSuspended() { return isAutoSuspended(); }
	Long getSuspendDuration() { return suspendDuration; }
	String getSuspendSsid() { return autoWifiSuspendedSsid; }

	Long getAutoSuspendTicksLeft() {
		if (!isAutoSuspended()) {
			return 0L;
		}
		return suspendedUntil == Long.MAX_VALUE ? Long.MAX_VALUE : Math.max(0L, suspendedUntil - AppContext.now());
	}

	/**
	 * The network a suspension waits on ends it once it is no longer in range.
	 */
	void updateSuspendedSsidTicks() {
		if (autoWifiSuspendedSsid.length() > 0 && !app.getWifi().isNetworkVisible("", autoWifiSuspendedSsid)) {
			autoWifiSuspendedSsid = "";
			saveSuspension();
		}
	}

	/**
	 * The suspension's time is over: it ends unless its network is still in range, which is looked
	 * at again after scoutIntervalTicks.
	 */
	void checkNow() {
		updateSuspendedSsidTicks();
		if (autoWifiSuspendedSsid.length() == 0) {
			resumeAutoWifi();
		} else {
			handler.removeCallbacks(suspensionRunnable);
			handler.postDelayed(suspensionRunnable, scoutIntervalTicks);
		}
	}

	// ---- blocks and saved networks

	void addBlacklist(String bssid, String ssid, Double latitude, Double longitude, Object expires, Boolean user, Integer reason) {
		app.getDatabase().addBlacklist(bssid, ssid, latitude, longitude, (Long) expires, user, reason);
	}

	void blacklistNetwork(String ssid, String bssid, Object security, String password, Long expires, Boolean user, Integer reason) {
		addBlacklist(bssid, ssid, 0.0, 0.0, expires, user, reason);
	}

	// The scan filter of the Wi-Fi helper: a blocked network.
	Boolean matches(String bssid, String ssid, Double latitude, Double longitude) {
		return app.getDatabase().isBlacklisted(bssid, ssid, latitude, longitude);
	}

	void clearCompletedScouts() {
		scoutSsid = "";
		lastScoutTicks = 0L;
	}

	void resetScoutAttempts() { scoutSsid = ""; }
	void resetDisconnectAttempts() { disconnectAttempts = 0; }

	/**
	 * Removes the saved networks that are stored hotspots.
	 */
	void unconfigureAll() {
		WifiHelper wifi = app.getWifi();
		for (NetworkProfile profile : (ArrayList<NetworkProfile>) wifi.getConfiguredNetworks()) {
			if (app.getDatabase().findHotspot(profile.bssid, profile.ssid, 0.0, 0.0, 0L) != null) {
				wifi.removeNetwork(profile.bssid, profile.ssid);
			}
		}
	}

	// ---- ending an approval: the event goes to the server, then Wi-Fi disconnects

	/**
	 * Reports the event (code and reason) for the approved network; with disconnect, the network
	 * is left and the approval cleared.
	 */
	void finishApprovalFlow(Integer code, Long reason, Boolean disconnect) {
		try {
			AppContext.log("APP Finish approval " + code + "/" + reason + " \"" + approvedSsid + "\"");
			JSONObject fields = new JSONObject();
			fields.put("cod", code);
			fields.put("rea", reason);
			fields.put("bid", approvedBssid.length() > 0 ? approvedBssid : getBssid());
			fields.put("sid", approvedSsid.length() > 0 ? approvedSsid : getSsid());
			app.getServer().queue("Event", fields);
			if (disconnect) {
				disconnectAttempts++;
				AppContext.log("APP Disconnect, attempt " + disconnectAttempts);
				app.getWifi().disconnectWifi();
				clearApproval();
				AppContext.logDisconnected();
			}
		} catch (Exception e) {
			AppContext.logException(e);
		}
	}

	void reportEventAsync(Integer code, Long reason, Boolean disconnect) { new DisassociateTask(this, code, reason, disconnect).execute(); }
	void reportEvent(Integer code, Long reason) { reportEventAsync(code, reason, true); }
	void finishApproval(Integer code, Long reason) { reportEvent(code, reason); }
	void sendCommand(Integer code, Long reason) { reportEvent(code, reason); }
	void disconnect(Integer code, Long reason) { reportEvent(code, reason); }
	void scheduleDisconnect() { reportEvent(1010, 2L); }

	void requestDisconnect(Integer code, Long reason, Boolean async) {
		if (async) {
			reportEventAsync(code, reason, true);
		} else {
			finishApprovalFlow(code, reason, true);
		}
	}

	// ---- hotspot downloads

	Integer getRequestLongRange() { return app.prefs().getInt("RequestLongRange", 16); }
	Integer getRequestRange() { return getRequestLongRange(); }
	Integer getRange() { return getRequestRange(); }

	void setRequestLongRange(Integer value) {
		app.getSettingsEditor().putInt("RequestLongRange", value);
		app.commitSettings(false);
	}

	void sendLocation(Double latitude, Double longitude, Long since, Integer range) {
		app.getServer().sendLocation(latitude, longitude, since, range);
	}

	void requestPreapprovedWifi(Boolean full, Double latitude, Double longitude, Long timeout, Integer maxResults, Object locationTime, Integer pageSize, JSONArray preapprovals) {
		sendLocation(latitude, longitude, 0L, getRequestLongRange());
	}

	// Since 0 is the whole set.
	void requestPreapprovedWifiSince(Long since) {
		sendLocation(0.0, 0.0, since, 0);
	}

	void requestPreapproveds(Double latitude, Double longitude, Long since, Integer range) {
		app.getServer().sendLocationDetailedAsync(latitude, longitude, since, range, 1, true, false, null);
		new CheckPreapprovedResponsesTask(this).execute();
	}

	void requestPreapprovedsFor(Object location) {
		Location fix = (Location) location;
		new PreapprovalTask(this, fix != null ? fix.getLatitude() : 0.0, fix != null ? fix.getLongitude() : 0.0, 0L, 0, 0, null, false, false).execute();
	}

	/**
	 * Handles the replies that came in; true while requests are still out or replies were handled.
	 */
	Boolean processServerResponses() {
		ServerClient client = app.getServer();
		Boolean waiting;
		synchronized (ServerClient.lock) {
			waiting = client.outbox.size() > 0 || client.connectionState2 != null;
		}
		return client.processCalls() || waiting;
	}

	// ---- periodic jobs

	void setPeriodMs(Long value) {
		periodMs = value;
		app.getSettingsEditor().putLong("PeriodMs", value);
		app.commitSettings(false);
	}

	/**
	 * Starts PeriodicTask unless one runs; the Wi-Fi the app switched on goes off after
	 * autoOffPeriod without a connection.
	 */
	void runPeriodic() {
		try {
			if (!tasksRunning) {
				tasksRunning = true;
				periodicCheckRan = true;
				new PeriodicTask(this).execute();
			}
			if (getEnabledWifiTicks() > 0 && !isConnected() && getEnabledWifiTicks() < AppContext.now() - autoOffPeriod) {
				disableWifi();
			}
		} catch (Exception e) {
			AppContext.logException(e);
		}
		handler.removeCallbacks(periodicRunnable);
		handler.postDelayed(periodicRunnable, periodMs);
	}

	/**
	 * Makes every upload due on the next periodic pass, and runs it.
	 */
	void flush() {
		lastSendScansTicks = 0L;
		sendCaptivesTicks = 0L;
		sendDataUsageTicks = 0L;
		sendAnalyticsTicks = 0L;
		app.getSyncManager().setLastSyncTime(0L, true);
		runPeriodic();
	}

	private Long getTicks(String key) { return app.prefs().getLong(key, 0L); }

	private void setTicks(String key, Long value, Boolean now) {
		app.getSettingsEditor().putLong(key, value);
		app.commitSettings(!now);
	}

	Long getSendScansTicks() { return lastSendScansTicks; }
	Long getSendCaptivesTicks() { return sendCaptivesTicks; }
	Long getSendDataUsageTicks() { return sendDataUsageTicks; }
	Long getSendAnalyticsTicks() { return sendAnalyticsTicks; }
	Long getSendFrequentsTicks() { return getTicks("SendFrequentsTicks"); }
	Long getSendFeedbacksTicks() { return getTicks("SendFeedbacksTicks"); }
	Long getSendSpeedTicks() { return getTicks("SendSpeedTicks"); }
	Long getSettingsWifiTicks() { return getTicks("SettingsWifiTicks"); }
	Long getPreapprovedWifiTicks() { return getTicks("PreapprovedWifiTicks"); }
	Long getPreapprovedWifiInterval() { return 86400000L; }

	void setSendScansTicks(Long value, Boolean now) { lastSendScansTicks = value; setTicks("SendScansTicks", value, now); }
	void setSendCaptivesTicks(Long value, Boolean now) { sendCaptivesTicks = value; setTicks("SendCaptivesTicks", value, now); }
	void setSendDataUsageTicks(Long value, Boolean now) { sendDataUsageTicks = value; setTicks("SendDataUsageTicks", value, now); }
	void setSendAnalyticsTicks(Long value, Boolean now) { sendAnalyticsTicks = value; setTicks("SendAnalyticsTicks", value, now); }
	void setSendFrequentsTicks(Long value, Boolean now) { setTicks("SendFrequentsTicks", value, now); }
	void setSendFeedbacksTicks(Long value, Boolean now) { setTicks("SendFeedbacksTicks", value, now); }
	void setSendSpeedTicks(Long value, Boolean now) { setTicks("SendSpeedTicks", value, now); }
	void setSettingsWifiTicks(Long value) { setTicks("SettingsWifiTicks", value, false); }
	void setPreapprovedWifiTicks(Long value, Boolean now) { setTicks("PreapprovedWifiTicks", value, now); }
	void setPreapprovedWifiLastTicks(Long value) { setTicks("PreapprovedWifiLastTicks", value, false); }
	Long getLastPreapprovalTime() { return getTicks("PreapprovedWifiLastTicks"); }

	// ---- timed scans: the screens' scanner and the server's startscan/stopscan

	Long getScanInterval() { return app.getSettings().getLong("ScanInterval", 300000L); }
	Boolean isRecordingScans() { return recordingScans; }
	// The development view's cellular scanner is the speed recorder, which samples the cell.
	Boolean isActive() { return app.getSpeedTest().isRecording(); }
	Boolean isMobileNetworkEnabled() { return isActive(); }
	Boolean isBackgroundScan() { return app.prefs().getBoolean("BackgroundScan", true); }

	void setBackgroundScan(Boolean value) {
		app.getSettingsEditor().putBoolean("BackgroundScan", value);
		app.commitSettings(false);
	}

	void startRecording(String name, Long limit) {
		AppContext.log("APP Record scans: " + name);
		recordingName = name;
		recordingLimit = limit;
		recordingScans = true;
		app.getSettingsEditor().putBoolean("RecordingScans", true);
		app.getSettingsEditor().putString("RecordingName", name);
		app.getSettingsEditor().putLong("RecordingLimit", limit);
		app.commitSettings(false);
		recordingTask = scanTimer;
		handler.removeCallbacks(scanTimer);
		handler.post(scanTimer);
	}

	void startRecordingScans() {
		scanIntervalMs = getScanInterval();
		startRecording("Scans", Long.MAX_VALUE);
	}

	void startScan(Long duration, Long interval) {
		scanIntervalMs = interval;
		startRecording("Scan", duration == Long.MAX_VALUE ? Long.MAX_VALUE : AppContext.now() + duration);
	}

	void start(Long duration, Long interval) { app.getSpeedTest().start(duration, interval); }

	void stopRecordingScans() {
		AppContext.log("APP Stop recording scans");
		recordingScans = false;
		recordingTask = null;
		handler.removeCallbacks(scanTimer);
		app.getSettingsEditor().putBoolean("RecordingScans", false);
		app.commitSettings(false);
	}

	void stopScan() { stopRecordingScans(); }
	void stop() { app.getSpeedTest().stop(); }

	/**
	 * One timed scan (with the screen off only when background scans are on), until the limit.
	 */
	void recordScan() {
		if (recordingScans && AppContext.now() < recordingLimit) {
			if (AppContext.isScreenOn() || isBackgroundScan()) {
				app.getWifi().startWifiScan();
			}
			handler.postDelayed(scanTimer, scanIntervalMs);
		} else {
			stopRecordingScans();
		}
	}

	// ---- the connection's times, in seconds, for the session finals

	String getConnectedSsid() { return getSsid(); }

	Integer getConnectTime() {
		return (connectStartTicks > 0 && connectedTicks > connectStartTicks) ? (int) ((connectedTicks - connectStartTicks) / 1000L) : 0;
	}

	Integer getAccessTime() {
		return connectedTicks > 0 ? (int) ((AppContext.now() - connectedTicks) / 1000L) : 0;
	}

	Integer getScreenTime() {
		Long millis = screenMillis;
		if (connectedTicks > 0 && screenOnTicks > 0) {
			millis += AppContext.now() - Math.max(screenOnTicks, connectedTicks);
		}
		return (int) (millis / 1000L);
	}

	// ---- settings, account and connectivity, under the names the screens use

	void setAccessLevel(Integer value) {
		app.getSettingsEditor().putInt("AccessLevel", value);
		app.commitSettings(false);
	}

	// Sending all: the status reports carry the status and the location.
	void setSendAll(Boolean value) { app.getReporter().configure(value, value); }

	void setApprovedUseRssi(Boolean value) {
		app.getSettingsEditor().putBoolean("GoodSignal", value);
		app.commitSettings(false);
	}

	// The backup's "sig", which importAccountSettings restores into the sign-in prompt.
	Object getSignalSettings() { return app.signIn().isNotify(); }
	Language getDistanceUnits() { return app.getSettings().getDistanceUnit(); }
	void setDistanceUnits(Language value) { app.getSettings().setDistanceUnit(value); }
	String getUsername() { return app.getAccount().getUsername(); }
	void setName(String value) { app.getAccount().setUsername(value); }
	void setEmail(String value) { app.getAccount().setEmail(value); }
	void setCredentials(String username, String password) { app.getAccount().setCredentials(username, password); }
	void setDeveloper(Boolean value) { app.getAccount().setDeveloper(value); }
	void setSessionToken(String value) { app.getAccount().setSessionToken(value); }

	void setSessionKey(String value) {
		app.getSettingsEditor().putString("SessionKey", value);
		app.commitSettings(false);
	}

	// After a login: the device is the account's, and the download range is kept.
	void setAccount(Object deviceId, Object deviceModel, Long time, Object range) {
		AppContext.log("APP Account device " + deviceId + " (" + deviceModel + ")");
		setRequestLongRange((Integer) range);
	}

	/**
	 * The speed check's result (SpeedCheckThread): above its threshold the connection is good; a
	 * load result below it is slow internet, and only ambient traffic a poor connection.
	 */
	void setSpeed(Long value) {
		speed = value;
		if (!isConnected()) {
			return;
		}
		if (Math.abs(value) > app.getSpeedTester().threshold) {
			setConnectionState(ConnectionState.CONNECTED);
			app.notifications().cancel(1008);
			app.notifications().cancel(1009);
		} else if (value > 0) {
			setConnectionState(ConnectionState.SLOW_INTERNET);
			app.notifications().show(1008, "", NotificationService.TYPE_CALL);
		} else {
			setConnectionState(ConnectionState.POOR_CONNECTION);
			app.notifications().show(1009, "", NotificationService.TYPE_CALL);
		}
	}
	Long getSpeed() { return speed; }
	void setProcessing(Boolean value) { processing = value; }
	Boolean isProcessing() { return processing; }
	void setSignInActive(Boolean value) { signInActive = value; }
	String getSignInUrl() { return app.getCaptive().getSignInUrl(); }

	// Auto-Wi-Fi on (resume) or only monitoring (monitor), applied by applyState.
	void setActive(Boolean value) {
		app.getSettingsEditor().putBoolean("AutoWifiActive", value);
		app.commitSettings(false);
	}

	void applyState() {
		if (app.prefs().getBoolean("AutoWifiActive", true)) {
			resumeAutoWifi();
		} else {
			suspendAutoWifi(Long.MAX_VALUE, 0);
		}
	}

	/**
	 * The server's settings: rad allows switching Wi-Fi on, ran is the download range, wel the
	 * welcome page handed with a trader's hotspot notice.
	 */
	void applySettings(JSONObject settings, Boolean now) {
		setAllowWifiEnabling(settings.optBoolean("rad", getAllowWifiEnabling()));
		setRequestLongRange(settings.optInt("ran", getRequestLongRange()));
		app.getSettingsEditor().putString("WelcomeUrl", settings.optString("wel", app.getSettings().getWelcomeUrl()));
		app.commitSettings(!now);
	}

	Integer pingHost(String host) { return app.getSpeedTester().ping(host); }
	Boolean canReachServer() { return app.getServer().isInternetReachable(); }

	Boolean isOnline() {
		ConnectivityManager connManager = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo active = connManager.getActiveNetworkInfo();
		return active != null && active.isConnected();
	}
}
