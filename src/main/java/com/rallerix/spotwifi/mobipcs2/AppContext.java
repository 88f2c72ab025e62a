package com.rallerix.spotwifi.mobipcs2;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

/**
 * The central object: one instance per process, holding the app's preferences and the objects
 * handed out by its accessors. The static side is the log, the thread registry, time, formatting,
 * screen state and version.
 */
public class AppContext {
	private static AppContext instance = null;
	private static Long initStamp = 0L;
	private static Context appContext = null;
	private static SpotWiFi activity = null;
	private static String tag = "UI";
	private static Boolean uiVisible = false;
	private static Long screenOffTime = 0L;
	private static PowerManager.WakeLock wakeLock = null;
	private static ThreadLocal threadNames = new ThreadLocal();
	private static final Object logLock = new Object();
	private static Long watchdogTime = 0L;
	private static Boolean hotspotChanges = false;
	// The map's centre and zoom when its hotspots were last drawn.
	private static String mapArea = "";
	private static BxEventListener eventListener = null;
	private static SpotEventListener callbacks = null;

	static ConcurrentLinkedQueue<String> logQueue = new ConcurrentLinkedQueue<String>();
	static Boolean logFlushPending = false;
	// Entries queued and entries taken to the file; a reader waits until the file has what was queued.
	private static Long logQueued = 0L;
	private static Long logWritten = 0L;

	final Context context;
	final Handler handler = new Handler(Looper.getMainLooper());
	final Semaphore commitLock = new Semaphore(1);
	final Runnable commitRunnable = new CommitRunnable(this);

	private SharedPreferences preferences = null;
	private SharedPreferences.Editor editor = null;
	private AppSettings settings = null;
	private Status status = null;
	private DeviceInfo deviceInfo = null;
	private Boolean serviceShouldRun = true;
	private Boolean busy = false;
	private GeoUtils geoUtils = null;
	private PhoneMonitor phoneMonitor = null;
	private NotificationService notificationService = null;
	private WifiHelper wifiHelper = null;
	private GcmMessageHandler messaging = null;
	private ServerClient serverClient = null;
	private Account account = null;
	private AccountBackup accountBackup = null;
	private SyncManager syncManager = null;
	private Reporter reporter = null;
	private AssetUpdater assetUpdater = null;
	private AppUpdater appUpdater = null;
	private ActionProcessor actionProcessor = null;
	private TrafficMonitor trafficMonitor = null;
	private DataUsageTracker dataUsageTracker = null;
	private SpeedTester speedTester = null;

	AppContext(Context context) {
		this.context = context.getApplicationContext();
		appContext = this.context;
		initStamp = Long.valueOf(System.currentTimeMillis());

		String name = this.context.getPackageName();
		// The same file BxReceiver opens directly before the central object exists.
		if (name.equals("com.rallerix.spotwifi")) {
			name = "RalleRix";
		}
		preferences = this.context.getSharedPreferences(name, 0);
		editor = preferences.edit();
	}

	// ---- creation and lifecycle

	static void initialize(SpotWiFi spotWiFi) {
		activity = spotWiFi;
		appContext = spotWiFi.getApplicationContext();
	}

	static void init(BxService service) { appContext = service.getApplicationContext(); }

	/**
	 * Lets a new process or a new activity write its log again after an earlier write error left
	 * logFlushPending set.
	 */
	static void prepare() { logFlushPending = false; }

	static synchronized AppContext getInstance(Object context) {
		if (instance == null) {
			instance = new AppContext((Context) context);
		}
		return instance;
	}

	static AppContext getInstance() { return getInstance(appContext); }
	static AppContext create(Context context) { return getInstance(context); }
	static AppContext attach(Context context) { return getInstance(context); }
	static AppContext current() { return instance; }
	static AppContext getCurrent() { return instance; }

	/**
	 * The same Long object until the instance is created anew, since BxService compares it with !=.
	 */
	static Long getInitStamp() { return initStamp; }
	static Context getContext() { return appContext; }
	static Context context() { return getContext(); }

	/**
	 * Commits what is pending and drops the instance; the next getInstance creates it anew with a
	 * new init stamp.
	 */
	void destroy() {
		try {
			commitSettings(false);
		} catch (Exception e) {
			AppContext.logException(e);
		}
		synchronized (AppContext.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}

	void close() { destroy(); }
	void pause() { uiVisible = false; }
	void onResumed() { uiVisible = true; }
	static Boolean isUiVisible() { return uiVisible; }
	static Boolean isRunning() { return uiVisible; }
	static Boolean isPaused() { return !uiVisible; }
	static Boolean isStopRequested() { return !uiVisible; }

	// ---- the log

	static void setTag(String value) { tag = value; }
	static void setLogTag(String value) { setTag(value); }
	static void log(String message) { write("[", "]", message); }

	static void log(String message, Boolean toFile) {
		if (toFile) {
			log(message);
		} else {
			logToConsole(message);
		}
	}

	static void logInfo(String message) { log(message); }
	static void info(String message) { log(message); }
	static void logMessage(String message) { log(message); }
	static void debug(String message) { write("(", ")", message); }
	static void logDebug(String message) { debug(message); }
	static void trace(String message) { write("<", ">", message); }

	// ---- the engine's events: logged, and handed to the library's listener (setEventListener)

	static void setEventListener(BxEventListener listener) { eventListener = listener; }

	static void logStateChange(ConnectionState from, ConnectionState to) {
		log("State " + from + " to " + to);
		if (eventListener != null) {
			eventListener.onStatusChanged(from, to);
		}
	}

	static void logConnecting() {
		log("Connecting");
		if (eventListener != null) {
			eventListener.onConnecting();
		}
	}

	static void logAttemptingSignIn() {
		log("Attempting sign in");
		if (eventListener != null) {
			eventListener.onAttemptingSignIn();
		}
	}

	static void logSignInRequired() {
		log("Sign in required");
		if (eventListener != null) {
			eventListener.onSignInRequired();
		}
	}

	static void logConnected(Object lastError) {
		log("Connected, last error: " + lastError);
		if (eventListener != null) {
			eventListener.onConnected(getInstance().getStatus().getNetworkName());
		}
	}

	static void logSuspended() {
		if (eventListener != null) {
			eventListener.onSuspended();
		}
	}

	static void logResumed() {
		if (eventListener != null) {
			eventListener.onResumed();
		}
	}

	static void logDisconnected() {
		if (eventListener != null) {
			eventListener.onDisconnected();
		}
	}

	// Wi-Fi is off where the engine needs it and does not switch it on itself.
	static void logRadioNeeded(Boolean disabledByUser) {
		if (eventListener != null) {
			eventListener.onRadioNeeded(disabledByUser);
		}
	}

	// Every notification the engine queues; the library's listener forwards the hotspot notice (1003).
	static void logHotspotInfo(Integer id, Integer level, String message) {
		if (eventListener != null) {
			eventListener.onHotspotInfo(id, level, message);
		}
	}

	static void setFrequentSsids(String[] ssids) {
		if (eventListener != null) {
			eventListener.onFrequentsAvailable(ssids);
		}
		if (callbacks != null) {
			callbacks.onFrequentsAvailable(ssids);
		}
	}

	/**
	 * A download's reply, for the screen: the count found for the request's place and range, then
	 * the end of the download.
	 */
	static void onDownloaded(Double latitude, Double longitude, Integer range, Integer count) {
		if (eventListener != null) {
			eventListener.onDownloaded(count);
		}
		if (callbacks != null) {
			callbacks.onDownloading(latitude, longitude, range, 1, 0, count);
			callbacks.onDownloaded(count);
		}
	}

	/**
	 * The screen's callbacks; NotificationService hands them the queued notifications.
	 */
	static void setCallbacks(SpotWiFiCallbacks value) {
		callbacks = value;
		NotificationService.setCallbacks(value);
	}

	/**
	 * The log's error entry: "UNEXPECTED" and then, when stack is set, one "\tat" entry per frame,
	 * the lines that the diagnostics upload keeps under mask bit 1.
	 */
	static void logException(Throwable e, Boolean stack) {
		write("{", "}", "UNEXPECTED " + e.toString());
		if (stack) {
			for (StackTraceElement element : e.getStackTrace()) {
				queue("\tat " + element.toString());
			}
		}
	}

	static void logException(Throwable e) { logException(e, true); }
	static void logError(Throwable e) { logException(e, true); }
	static void logError(Throwable e, Boolean stack) { logException(e, stack); }

	static void logError(String message, Throwable e) {
		write("{", "}", "UNEXPECTED " + message + ": " + e.toString());
		for (StackTraceElement element : e.getStackTrace()) {
			queue("\tat " + element.toString());
		}
	}

	static void error(Throwable e) { logException(e, true); }
	static void reportError(Throwable e) { logException(e, true); }
	static void reportError(Throwable e, Boolean stack) { logException(e, stack); }
	static void reportException(Throwable e) { logException(e, true); }
	static void reportOutOfMemory(OutOfMemoryError e, Boolean stack) { logException(e, stack); }
	static void handleException(Throwable e, Boolean stack) { logException(e, stack); }

	static String describeException(Throwable e) {
		StackTraceElement[] frames = e.getStackTrace();
		return e.toString() + (frames.length > 0 ? " at " + frames[0].toString() : "");
	}

	static String describe(Object e) { return describeException((Throwable) e); }
	static void logToConsole(String message) { Log.i(tag, message); }

	private static void write(String open, String close, String message) {
		String name = "";
		LinkedList names = (LinkedList) threadNames.get();
		if (names != null && names.size() > 0) {
			name = " " + names.getLast();
		}
		SimpleDateFormat sdf = new SimpleDateFormat("M/d H:mm:ss", Locale.US);
		String entry = open + sdf.format(new Date(now())) + close + " " + tag + name + " :: " + message;
		logToConsole(entry);
		queue(entry);
	}

	private static void queue(String entry) {
		synchronized (logQueue) {
			logQueue.add(entry);
			logQueued++;
		}
		// Entries logged before any context is known wait in the queue for the next flush.
		if (!logFlushPending && appContext != null) {
			logFlushPending = true;
			new LogFlushTask().execute();
		}
	}

	private static File getLogFile() { return new File(getContext().getFilesDir(), "spotwifi.log"); }

	/**
	 * Appends one entry; entries are separated by a blank CRLF line, which readers split on.
	 */
	static void writeLogFile(String message) throws Exception {
		synchronized (logLock) {
			logWritten++;
			logLock.notifyAll();
			FileOutputStream out = new FileOutputStream(getLogFile(), true);
			try {
				out.write((message + "\r\n\r\n").getBytes("UTF-8"));
			} finally {
				out.close();
			}
		}
	}

	/**
	 * Writes what is still queued, so that a reader sees every entry logged so far.
	 */
	static void closeLog() {
		try {
			String message;
			Long queued;
			synchronized (logQueue) {
				queued = logQueued;
				message = logQueue.poll();
			}
			while (message != null) {
				writeLogFile(message);
				synchronized (logQueue) {
					message = logQueue.poll();
				}
			}
			// LogFlushTask may have taken an entry off the queue and not yet written it.
			synchronized (logLock) {
				for (int i = 0; logWritten < queued && i < 10; i++) {
					logLock.wait(100);
				}
				// An entry whose write failed is not waited for again.
				logWritten = Math.max(logWritten, queued);
			}
		} catch (Exception e) {
			logToConsole("Unable to write the message to the log file: " + e.toString());
		}
	}

	static String readLog() throws Exception {
		closeLog();
		synchronized (logLock) {
			File file = getLogFile();
			if (!file.exists()) {
				return "";
			}
			byte[] data = new byte[(int) file.length()];
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			try {
				in.readFully(data);
			} finally {
				in.close();
			}
			return new String(data, "UTF-8");
		}
	}

	/**
	 * The entries that contain the filter, ignoring case; an empty filter gives the whole log.
	 */
	static String readLog(String filter) throws Exception {
		String log = readLog();
		if (filter == null || filter.length() == 0) {
			return log;
		}
		String find = filter.toLowerCase(Locale.US);
		StringBuilder result = new StringBuilder();
		for (String entry : log.split("\r\n\r\n")) {
			if (entry.toLowerCase(Locale.US).contains(find)) {
				result.append(entry).append("\r\n\r\n");
			}
		}
		return result.toString();
	}

	static String filterLog(String filter) throws Exception { return readLog(filter); }

	/**
	 * The time between the entry's opening bracket and its match, or "" for an entry without one.
	 */
	static String getLogTime(String entry) {
		if (entry.length() == 0) {
			return "";
		}
		Integer kind = "[(<{".indexOf(entry.charAt(0));
		if (kind < 0) {
			return "";
		}
		Integer end = entry.indexOf("])>}".charAt(kind));
		return end > 0 ? entry.substring(1, end) : "";
	}

	static String formatEntryTime(String entry) { return getLogTime(entry); }

	static String getDeviceSummary(Boolean oneLine) {
		DeviceInfo device = getInstance().getDeviceInfo();
		String separator = oneLine ? ", " : "\r\n";
		return "Device: " + device.getDeviceModel() + separator + "OS: " + device.getOs()
				+ separator + "App: " + versionName() + "." + getBuildNumber() + " " + getBuildLabel();
	}

	static String getDiagnostics(Boolean oneLine) { return getDeviceSummary(oneLine); }

	/**
	 * Hides secrets in log and diagnostic text; the first two characters are kept so that entries
	 * can still be told apart.
	 */
	static String mask(String value) {
		if (value == null || value.length() <= 2) {
			return "**";
		}
		return value.substring(0, 2) + "****";
	}

	static String maskForLog(String value) { return mask(value); }
	static String sanitize(String value) { return mask(value); }

	/**
	 * Keeps a text on one log entry: readers split entries on blank lines.
	 */
	static String formatLogText(String text) { return text.replace("\r", "").replace("\n", " "); }

	// ---- the thread and task registry: the innermost name is shown in each log entry

	static void beginThread(String name) {
		LinkedList names = (LinkedList) threadNames.get();
		if (names == null) {
			names = new LinkedList();
			threadNames.set(names);
		}
		names.add(name);
	}

	static void endThread() {
		LinkedList names = (LinkedList) threadNames.get();
		if (names != null && names.size() > 0) {
			names.removeLast();
		}
	}

	static void threadStart(String name) { beginThread(name); }
	static void threadEnd() { endThread(); }
	static void threadStarted(String name) { beginThread(name); }
	static void threadFinished() { endThread(); }
	static void enterThread(String name) { beginThread(name); }
	static void exitThread() { endThread(); }
	static void registerThread(String name) { beginThread(name); }
	static void unregisterThread() { endThread(); }
	static void beginTask(String name) { beginThread(name); }
	static void endTask() { endThread(); }
	static void beginBackgroundTask(String name) { beginThread(name); }
	static void endBackgroundTask() { endThread(); }
	static void traceEnter(String name) { beginThread(name); }
	static void traceExit() { endThread(); }
	static void traceStart(String name) { beginThread(name); }
	static void traceEnd() { endThread(); }
	static void startTrace(String name) { beginThread(name); }
	static void stopTrace() { endThread(); }
	static void beginTrace(String name) { beginThread(name); }
	static void endTrace() { endThread(); }
	static void logStart(String name) { beginThread(name); }
	static void logEnd() { endThread(); }

	// ---- time, in milliseconds of the wall clock

	static Long now() { return System.currentTimeMillis(); }
	static Long nowMillis() { return now(); }
	static Long nowTicks() { return now(); }
	static Long currentTime() { return now(); }
	static Long currentTimeMillis() { return now(); }
	static Long currentTicks() { return now(); }
	static Long getCurrentTime() { return now(); }
	static Long getTime() { return now(); }
	static Long getTicks() { return now(); }
	static Long getZuluTime() { return now(); }

	/**
	 * True while the screen has been off for at least the given time.
	 */
	static Boolean isIdleFor(Long millis) { return !isScreenOn() && now() - screenOffTime >= millis; }

	// ---- formatting

	static String formatNumber(Double value, Integer decimals) { return String.format(Locale.US, "%." + decimals + "f", value); }
	static String formatNumber(Long value) { return Long.toString(value); }
	static Long roundToLong(Double value) { return value.longValue(); }
	static String formatId(Long value) { return Long.toString(value); }

	/**
	 * The value with a prefix per power of ten^digits (k, M, G, T) and the given decimals.
	 */
	static String formatValue(Long value, Integer digits, Integer decimals) {
		String[] prefixes = { "", "k", "M", "G", "T" };
		Double scaled = value.doubleValue();
		Double step = Math.pow(10, digits);
		Integer index = 0;
		while (Math.abs(scaled) >= step && index < prefixes.length - 1) {
			scaled = scaled / step;
			index++;
		}
		return (formatNumber(scaled, (index == 0 ? 0 : decimals)) + " " + prefixes[index]).trim();
	}

	static String formatBytes(Long bytes, Integer decimals) {
		String value = formatValue(bytes, 3, decimals);
		return value + (value.indexOf(" ") < 0 ? " B" : "B");
	}

	static String formatBytes(Long bytes) { return formatBytes(bytes, 1); }
	// Usage comes in kilobytes, as the span readers work it out: value * 1000 + bytes / 1000.
	static String formatDataSize(Long kilobytes, Integer decimals) { return formatBytes(kilobytes * 1000L, decimals); }
	static String formatUsage(Long kilobytes) { return formatBytes(kilobytes * 1000L, 1); }
	static String formatUsage(Long kilobytes, Integer decimals) { return formatBytes(kilobytes * 1000L, decimals); }

	/**
	 * Bytes per second, shown in bits per second.
	 */
	static String formatSpeed(Long bytesPerSecond, Integer decimals) {
		String value = formatValue(bytesPerSecond * 8L, 3, decimals);
		return value + (value.indexOf(" ") < 0 ? " bps" : "bps");
	}

	static String formatRate(Long bytesPerSecond) { return formatSpeed(bytesPerSecond, 0); }
	static String formatBandwidth(Long bytesPerSecond) { return formatSpeed(bytesPerSecond, 0); }

	/**
	 * A number and a unit separated by one space ("5 min"); callers split on it.
	 */
	static String formatDuration(Long millis, Integer decimals) {
		Double seconds = millis / 1000.0;
		if (seconds < 60) {
			return formatNumber(seconds, decimals) + " sec";
		}
		if (seconds < 3600) {
			return formatNumber(seconds / 60, decimals) + " min";
		}
		if (seconds < 86400) {
			return formatNumber(seconds / 3600, decimals) + " hr";
		}
		return formatNumber(seconds / 86400, decimals) + " days";
	}

	static String formatDuration(Long millis) { return formatDuration(millis, 0); }
	static String formatDuration(Long millis, Boolean precise) { return formatDuration(millis, precise ? 1 : 0); }

	private static String formatClock(Long millis, Boolean utc, String pattern) {
		SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
		if (utc) {
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		return sdf.format(new Date(millis));
	}

	static String formatTime(Long millis, Boolean utc) { return formatClock(millis, utc, "H:mm:ss"); }
	static String formatTime(Long millis) { return formatTime(millis, false); }
	static String formatDate(Long millis, Boolean utc) { return formatClock(millis, utc, "M/d/yyyy"); }
	static String formatTimestamp(Long seconds) { return formatDate(seconds * 1000L, false) + " " + formatTime(seconds * 1000L, false); }
	// PhoneMonitor names the current network type; another code shows as its number.
	static String formatNetworkType(Object type) {
		PhoneMonitor phone = getInstance().getPhoneMonitor();
		return type.equals(phone.getNetworkType()) ? phone.getNetworkTypeName() : type.toString();
	}

	static Integer dpToPx(Integer dp) { return Math.round(dp * getContext().getResources().getDisplayMetrics().density); }
	static Integer toPx(Integer dp) { return dpToPx(dp); }

	// ---- screen and wake lock

	static Boolean isScreenOn() { return ((PowerManager) getContext().getSystemService(Context.POWER_SERVICE)).isInteractive(); }
	static Boolean isScreenOff() { return !isScreenOn(); }
	void prepareScreenOn() { screenOffTime = 0L; }
	void prepareScreenOff() { screenOffTime = now(); }
	PowerManager getDisplayState() { return (PowerManager) context.getSystemService(Context.POWER_SERVICE); }

	static void acquireWakeLock() {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SpotWiFi:captive");
			wakeLock.setReferenceCounted(false);
		}
		wakeLock.acquire();
	}

	static void releaseWakeLock() {
		if (wakeLock != null) {
			wakeLock.release();
		}
	}

	// The service's work thread runs while the screen is on; its sleep thread updates while it is off.
	static Boolean isWorkEnabled() { return isScreenOn(); }
	Boolean isSleepEnabled() { return isScreenOff(); }

	static Boolean isPluggedIn() {
		Intent battery = getContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		return battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
	}

	/**
	 * Arms a deadline that the next checkpoint past it reports; 0 disarms it.
	 */
	static void setWatchdog(Long millis) { watchdogTime = millis > 0 ? now() + millis : 0L; }

	static void checkpoint() {
		if (watchdogTime > 0 && now() > watchdogTime) {
			log("Watchdog expired");
			watchdogTime = 0L;
		}
	}

	// ---- version, from the package's PackageInfo

	private static PackageInfo getPackageInfo() throws Exception { return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0); }

	static String versionName() {
		try {
			return getPackageInfo().versionName;
		} catch (Exception e) {
			AppContext.logException(e);
		}
		return "";
	}

	static String getVersionName() { return versionName(); }
	static String getVersion() { return versionName(); }
	static String getBuildVersion() { return versionName(); }

	static Integer buildCode() {
		try {
			return getPackageInfo().versionCode;
		} catch (Exception e) {
			AppContext.logException(e);
		}
		return 0;
	}

	static String getBuildNumber() { return buildCode().toString(); }
	static Boolean isDebug() { return (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0; }
	static String getBuildLabel() { return isDebug() ? "debug" : ""; }
	static String getBuildName() { return getBuildLabel(); }

	static CharSequence getBuildDate() {
		try {
			return formatDate(getPackageInfo().lastUpdateTime, false);
		} catch (Exception e) {
			AppContext.logException(e);
		}
		return "";
	}

	// ---- preferences: one SharedPreferences and one editor under all their names

	SharedPreferences prefs() { return preferences; }
	SharedPreferences getPrefs() { return preferences; }
	String getPref(String key, String defaultValue) { return preferences.getString(key, defaultValue); }
	SharedPreferences.Editor getSettingsEditor() { return editor; }
	SharedPreferences.Editor prefsEditor() { return editor; }
	SharedPreferences.Editor getEditor() { return editor; }
	SharedPreferences.Editor editor() { return editor; }
	SharedPreferences.Editor getPreferenceEditor() { return editor; }
	SharedPreferences.Editor getPreferencesEditor() { return editor; }
	SharedPreferences.Editor getPrefsEditor() { return editor; }

	/**
	 * Later: CommitRunnable commits in a background task, once for any number of calls queued
	 * before it runs. Otherwise the editor is committed now.
	 */
	void commitSettings(Boolean later) {
		if (later) {
			handler.post(commitRunnable);
		} else {
			editor.commit();
		}
	}

	void commitSettings() { commitSettings(true); }
	void commitPrefs(Boolean later) { commitSettings(later); }
	void setSaveNeeded(Boolean later) { commitSettings(later); }
	void setPrefsChanged(Boolean later) { commitSettings(later); }
	void applySettings(Boolean later) { commitSettings(later); }

	// Callers that reread a value right after saving it need it committed at once.
	void commitPrefs() { commitSettings(false); }
	void commitEditor() { commitSettings(false); }
	void commitPreferences() { commitSettings(false); }
	void savePreferences() { commitSettings(false); }
	void saveSettings() { commitSettings(false); }
	void save() { commitSettings(false); }

	// ---- flags: the stored ones commit at once, with what their callers put in the editor before

	private void saveFlag(String key, Boolean value) {
		editor.putBoolean(key, value);
		commitSettings(false);
	}

	void setSetupComplete(Boolean value) { saveFlag("SetupComplete", value); }
	void setAccountPending(Boolean value) { saveFlag("AccountPending", value); }
	void setRegistrationPending(Boolean value) { saveFlag("RegistrationPending", value); }
	void setShowHelpOverlay(Boolean value) { saveFlag("ShowHelpOverlay", value); }
	static Boolean isFlagSet(Long mask) { return (getInstance().prefs().getLong("Flags", 0L) & mask) != 0; }
	static Boolean isMessagingDisabled() { return getInstance().prefs().getBoolean("MessagingDisabled", false); }
	static Boolean isWifiAllowed() { return getInstance().getSettings().isWifiEnablingOn(); }

	// The service's run flag is this process's state: a new process starts with it set.
	void setServiceShouldRun(Boolean value) { serviceShouldRun = value; }
	void setActive(Boolean value) { setServiceShouldRun(value); }
	Boolean isServiceEnabled() { return serviceShouldRun; }
	Boolean isMonitoringEnabled() { return isServiceEnabled(); }
	Boolean serviceState() { return isServiceEnabled(); }
	void setBusy(Boolean value) { busy = value; }

	// After an approval pass gives up: no scan countdown on the screen, and its connect prompt
	// may show again.
	static void resetScan() { getInstance().getStatus().setNextScanDelay(0L); }

	static void resetConnect() {
		if (activity != null) {
			activity.connectAttempted = false;
		}
	}

	static void onPreapprovedsAdded(Integer count) {
		log("Preapproveds added: " + count);
		hotspotChanges = true;
	}

	/**
	 * True once after hotspots were added in the background or the map moved or zoomed, so that
	 * the screen draws the hotspots of its area anew.
	 */
	static Boolean hasHotspotChanges() {
		Boolean changed = hotspotChanges;
		hotspotChanges = false;
		com.google.android.maps.MapView map = activity != null ? activity.getMapView() : null;
		String area = map == null ? "" : map.getMapCenter().getLatitudeE6() + "," + map.getMapCenter().getLongitudeE6() + "," + map.getZoomLevel();
		changed = changed || !area.equals(mapArea);
		mapArea = area;
		return changed;
	}

	// ---- resources by name

	private Integer getIdentifier(String name, String type) { return context.getResources().getIdentifier(name, type, context.getPackageName()); }
	Integer getViewId(String name) { return getIdentifier(name, "id"); }
	Integer getDrawableId(String name) { return getIdentifier(name, "drawable"); }
	Integer getLayoutId(String name) { return getIdentifier(name, "layout"); }

	String getString(String name, String defaultValue) {
		Integer id = getIdentifier(name, "string");
		return id == 0 ? defaultValue : context.getString(id);
	}

	String getString(String name) { return getString(name, ""); }
	String getResourceString(String name, String defaultValue) { return getString(name, defaultValue); }

	// The notification path passes its icons' names (normal_ticker …), which are drawables.
	Object getResourceString(String name) { return getDrawableId(name); }

	String readRawResource(Integer id) {
		String text = "";
		try {
			text = new String(readAll(context.getResources().openRawResource(id)), "UTF-8");
		} catch (Exception e) {
			AppContext.logException(e);
		}
		return text;
	}

	/** All that is left of the stream, which is then closed. */
	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n = in.read(buffer); n >= 0; n = in.read(buffer))
			out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}

	String readResource(Integer id) { return readRawResource(id); }
	static String getStorageDir() { return Environment.getExternalStorageDirectory().getPath(); }
	static String getStorageDirectory() { return getStorageDir(); }
	static String getStoragePath() { return getStorageDir(); }

	// ---- notifications, through NotificationService, and the screen and service refreshes

	// "none" (TYPE_NONE) turns queueing off except TYPE_CALL; "critical" (TYPE_CALL) shows only TYPE_CALL.
	static Boolean isNotificationsEnabled() { return getInstance().getNotificationService().getShowLevel() > NotificationService.TYPE_NONE; }
	static Boolean isHighPriorityOnly() { return getInstance().getNotificationService().getShowLevel() <= NotificationService.TYPE_CALL; }
	static void queueNotification(Integer id, Integer level, String message) { getInstance().getNotificationService().queueNotification(id, message, level); }
	static void removeNotification(Integer id, Integer level) { getInstance().getNotificationService().removeNotification(id, level); }
	void showNotification(Integer id, Integer level, String message) { queueNotification(id, level, message); }
	void cancelNotification(Integer id, Integer level) { removeNotification(id, level); }

	/**
	 * The signal-level notification has an id of its own, so that BxService's status notification
	 * (id 10) stays beside it.
	 */
	static final Integer levelNotificationId = 11;

	static void showLevelNotification(Integer level, Integer max, String ticker) {
		AppContext app = getInstance();
		app.getNotificationService().showNotification(levelNotificationId, app.getDrawableId("bx_normal_ticker"), ticker, BxService.getNotificationTitle(), ticker + " " + level + "/" + max, "NOTIFICATION");
	}

	static void cancelLevelNotification(Integer level, Integer max) { getInstance().getNotificationService().cancelNotification(levelNotificationId); }

	static void refreshStatus() {
		if (activity != null) {
			activity.handler.post(new UpdateStatusRunnable(activity));
		}
	}

	static void refreshNotification() { BxService.refresh(getContext()); }

	// The push client's intents; others pass through.
	void handleIntent(Intent intent) { getMessaging().handleGcmIntent(intent); }

	// ---- settings, status and device: one object each, under the names their callers use

	AppSettings getSettings() {
		if (settings == null) {
			settings = new AppSettings(this);
		}
		return settings;
	}

	AppSettings settings() { return getSettings(); }
	AppSettings getPreferences() { return getSettings(); }
	AppSettings getAppSettings() { return getSettings(); }
	AppSettings getOptions() { return getSettings(); }
	AppSettings signalSettings() { return getSettings(); }
	AppSettings getMapSettings() { return getSettings(); }
	AppSettings getFastScanSettings() { return getSettings(); }
	AppSettings getGraphOptions() { return getSettings(); }
	Boolean isEnabled() { return getSettings().isEnabled(); }
	void setEnabled(Boolean value) { getSettings().setEnabled(value); }

	Status getStatus() {
		if (status == null) {
			status = new Status(this);
		}
		return status;
	}

	Status status() { return getStatus(); }
	Status getState() { return getStatus(); }

	DeviceInfo getDeviceInfo() {
		if (deviceInfo == null) {
			deviceInfo = new DeviceInfo(this);
		}
		return deviceInfo;
	}

	DeviceInfo getSystemInfo() { return getDeviceInfo(); }
	DeviceInfo getAppInfo() { return getDeviceInfo(); }

	// ---- the parts that exist in the tree, each created once

	GeoUtils getGeoUtils() {
		if (geoUtils == null) {
			geoUtils = new GeoUtils(this);
		}
		return geoUtils;
	}

	GeoUtils locationUpdater() { return getGeoUtils(); }
	GeoUtils getLocation() { return getGeoUtils(); }
	GeoUtils getLocationMonitor() { return getGeoUtils(); }
	GeoUtils getLocationTracker() { return getGeoUtils(); }
	GeoUtils getLocator() { return getGeoUtils(); }
	GeoUtils location() { return getGeoUtils(); }
	GeoUtils geo() { return getGeoUtils(); }
	GeoUtils getGeocoder() { return getGeoUtils(); }
	GeoUtils getSearchService() { return getGeoUtils(); }
	GeoUtils getLocationService() { return getGeoUtils(); }

	// SpeedTester compares the cell id with 0: GeoUtils' numeric one, not PhoneMonitor's "mcc:cid" text.
	GeoUtils getCellMonitor() { return getGeoUtils(); }

	PhoneMonitor getPhoneMonitor() {
		if (phoneMonitor == null) {
			phoneMonitor = new PhoneMonitor(this);
		}
		return phoneMonitor;
	}

	PhoneMonitor getMobileNetwork() { return getPhoneMonitor(); }

	NotificationService getNotificationService() {
		if (notificationService == null) {
			notificationService = new NotificationService(this);
		}
		return notificationService;
	}

	NotificationService notifications() { return getNotificationService(); }
	NotificationService getNotifications() { return getNotificationService(); }
	NotificationService getNotifier() { return getNotificationService(); }
	NotificationService getMonitor() { return getNotificationService(); }
	NotificationService getEventLog() { return getNotificationService(); }

	WifiHelper getWifiHelper() {
		if (wifiHelper == null) {
			wifiHelper = new WifiHelper(this);
		}
		return wifiHelper;
	}

	WifiHelper getConnectionMonitor() { return getWifiHelper(); }

	GcmMessageHandler getMessaging() {
		if (messaging == null) {
			messaging = new GcmMessageHandler(this);
		}
		return messaging;
	}

	// ---- the server client and its account, backup, sync, report, asset, update and action parts

	synchronized ServerClient getServer() {
		if (serverClient == null) {
			serverClient = new ServerClient(this);
		}
		return serverClient;
	}

	ServerClient server() { return getServer(); }
	ServerClient getServerClient() { return getServer(); }
	ServerClient getServerApi() { return getServer(); }
	ServerClient api() { return getServer(); }
	ServerClient getWebService() { return getServer(); }
	ServerClient getWebClient() { return getServer(); }
	ServerClient getAccountService() { return getServer(); }

	synchronized Account getAccount() {
		if (account == null) {
			account = new Account(this);
		}
		return account;
	}

	Account account() { return getAccount(); }
	Account getProvisioning() { return getAccount(); }
	Account getSubscriptionManager() { return getAccount(); }

	synchronized AccountBackup backups() {
		if (accountBackup == null) {
			accountBackup = new AccountBackup(this);
		}
		return accountBackup;
	}

	// restore(JSONObject) is the backup's other half; RestoreTask2 is the task that runs it.
	AccountBackup accountBackup() { return backups(); }

	synchronized SyncManager getSyncManager() {
		if (syncManager == null) {
			syncManager = new SyncManager(this);
		}
		return syncManager;
	}

	synchronized Reporter getReporter() {
		if (reporter == null) {
			reporter = new Reporter(this);
		}
		return reporter;
	}

	synchronized AssetUpdater getAssetUpdater() {
		if (assetUpdater == null) {
			assetUpdater = new AssetUpdater(this);
		}
		return assetUpdater;
	}

	AssetUpdater getAssetLoader() { return getAssetUpdater(); }

	synchronized AppUpdater getAppUpdater() {
		if (appUpdater == null) {
			appUpdater = new AppUpdater(this);
		}
		return appUpdater;
	}

	AppUpdater getUpdateChecker() { return getAppUpdater(); }

	synchronized ActionProcessor processor() {
		if (actionProcessor == null) {
			actionProcessor = new ActionProcessor(this);
		}
		return actionProcessor;
	}

	ActionProcessor actionQueue() { return processor(); }
	ActionProcessor scheduler() { return processor(); }

	// ---- usage, traffic and speed

	TrafficMonitor getTrafficMonitor() {
		if (trafficMonitor == null) {
			trafficMonitor = new TrafficMonitor(this);
		}
		return trafficMonitor;
	}

	TrafficMonitor getTraffic() { return getTrafficMonitor(); }
	TrafficMonitor getTrafficState() { return getTrafficMonitor(); }
	TrafficMonitor getUsageMonitor() { return getTrafficMonitor(); }
	TrafficMonitor getTracker() { return getTrafficMonitor(); }
	TrafficMonitor getStats() { return getTrafficMonitor(); }
	TrafficMonitor getAnalyzer() { return getTrafficMonitor(); }
	TrafficMonitor getConnectionInfo() { return getTrafficMonitor(); }

	DataUsageTracker getDataUsage() {
		if (dataUsageTracker == null) {
			dataUsageTracker = new DataUsageTracker(this);
		}
		return dataUsageTracker;
	}

	DataUsageTracker getUsageManager() { return getDataUsage(); }

	// MapLayerToggleListener's start(duration, coarse, fine, speed) / stop() / isActive() are the
	// data-usage recorder's.
	DataUsageTracker getMapLayer() { return getDataUsage(); }

	SpeedTester getSpeedTest() {
		if (speedTester == null) {
			speedTester = new SpeedTester(this);
		}
		return speedTester;
	}

	SpeedTester getSpeedTester() { return getSpeedTest(); }
	SpeedTester pinger() { return getSpeedTest(); }

	// ---- the store: one HotspotType under every name its callers use

	private HotspotType database = null;

	HotspotType getDatabase() {
		if (database == null) {
			database = new HotspotType(this);
		}
		return database;
	}

	HotspotType getDatabaseManager() { return getDatabase(); }
	HotspotType getSpots() { return getDatabase(); }
	HotspotType spots() { return getDatabase(); }
	HotspotType hotspots() { return getDatabase(); }
	HotspotType getHotspots() { return getDatabase(); }
	HotspotType getHotspotStore() { return getDatabase(); }
	HotspotType getHotspotDatabase() { return getDatabase(); }
	HotspotType getHotspotManager() { return getDatabase(); }
	HotspotType getSpotStore() { return getDatabase(); }
	HotspotType store() { return getDatabase(); }
	HotspotType dataStore() { return getDatabase(); }
	HotspotType getSettingsStore() { return getDatabase(); }
	HotspotType getShareStore() { return getDatabase(); }
	HotspotType getTransactionStore() { return getDatabase(); }
	HotspotType getSpotEditor() { return getDatabase(); }
	HotspotType getSettingsDb() { return getDatabase(); }


	private TransactionManager transactionManager = null;

	// The sessions of the networks the engine connects to.
	TransactionManager getTransactionManager() {
		if (transactionManager == null) {
			transactionManager = new TransactionManager(this);
			transactionManager.loadSettings();
		}
		return transactionManager;
	}

	private FrequentsManager frequentsManager = null;

	FrequentsManager getFrequentsManager() {
		if (frequentsManager == null) {
			frequentsManager = new FrequentsManager(this);
			frequentsManager.loadPreferences();
		}
		return frequentsManager;
	}

	FrequentsManager getFrequents() { return getFrequentsManager(); }
	FrequentsManager getFrequentSpots() { return getFrequentsManager(); }

	private CaptiveManager captiveManager = null;
	private PortalClient portalClient = null;

	synchronized CaptiveManager getCaptivePortalManager() {
		if (captiveManager == null) {
			captiveManager = new CaptiveManager(this);
		}
		return captiveManager;
	}

	// RequestApprovalTask (isActive/isPresent/clearCaptive/resetCaptive), SpeedCheckThread
	// (isCaptive/isCheckComplete), the sign-in page (getPageUrl/getDefaultUrl/reset), the
	// preferences (isNotify/setNotify), CheckSignInRunnable (isPending/report), the status view.
	CaptiveManager getCaptive() { return getCaptivePortalManager(); }
	CaptiveManager getPortalMonitor() { return getCaptivePortalManager(); }
	CaptiveManager getSignIn() { return getCaptivePortalManager(); }
	CaptiveManager signIn() { return getCaptivePortalManager(); }
	CaptiveManager getSignInTracker() { return getCaptivePortalManager(); }
	CaptiveManager getProbes() { return getCaptivePortalManager(); }

	synchronized PortalClient http() {
		if (portalClient == null) {
			portalClient = new PortalClient(this);
		}
		return portalClient;
	}

	// CaptiveCheckThread: cellular().signalLevel() > 0 means a cell signal (see B).
	PhoneMonitor cellular() { return getPhoneMonitor(); }

	// CaptiveCheckThread: blacklist().contains(bssid, ssid, 0.0, 0.0) (see B).
	HotspotType blacklist() { return getDatabase(); }

	// CaptiveCheckThread's controller(): the Wi-Fi engine.
	WifiApprovalManager controller() { return getApprovalManager(); }

	// CheckMapThread: getNetworkProbe().probe(host) is the ping (see B).
	SpeedTester getNetworkProbe() { return pinger(); }

	// ---- the Wi-Fi engine, created once (creating it posts its periodic pass on the main looper);
	// the Wi-Fi helper is the WifiHelper that getWifiHelper() creates.

	private WifiApprovalManager approvalManager = null;

	synchronized WifiApprovalManager getApprovalManager() {
		if (approvalManager == null) {
			approvalManager = new WifiApprovalManager(this);
		}
		return approvalManager;
	}

	WifiApprovalManager approvalManager() { return getApprovalManager(); }
	WifiApprovalManager getWifiController() { return getApprovalManager(); }
	WifiApprovalManager wifiApproval() { return getApprovalManager(); }
	WifiApprovalManager getManager() { return getApprovalManager(); }
	WifiApprovalManager getConnection() { return getApprovalManager(); }
	WifiApprovalManager getNetwork() { return getApprovalManager(); }
	WifiApprovalManager network() { return getApprovalManager(); }
	WifiApprovalManager getNetworks() { return getApprovalManager(); }
	WifiApprovalManager getScanController() { return getApprovalManager(); }
	WifiApprovalManager getNetworkMonitor() { return getApprovalManager(); }
	WifiApprovalManager getScanner() { return getApprovalManager(); }
	WifiApprovalManager getConnectivity() { return getApprovalManager(); }
	WifiApprovalManager connectivity() { return getApprovalManager(); }
	WifiApprovalManager networkState() { return getApprovalManager(); }
	WifiApprovalManager timers() { return getApprovalManager(); }
	// WifiHelper.getNetworks(true) leaves out the networks this filter matches: the blocked ones.
	WifiApprovalManager getNetworkFilter() { return getApprovalManager(); }

	WifiHelper getWifi() { return getWifiHelper(); }
	WifiHelper wifi() { return getWifiHelper(); }
	WifiHelper getWifiMonitor() { return getWifiHelper(); }
	WifiHelper getWifiScanner() { return getWifiHelper(); }
	WifiHelper getWifiManager() { return getWifiHelper(); }
	WifiHelper getConnector() { return getWifiHelper(); }
	WifiHelper getScanTracker() { return getWifiHelper(); }
	WifiHelper getNetworkState() { return getWifiHelper(); }
	WifiHelper scanner() { return getWifiHelper(); }
	// The EAP keys' composition (compose, isComposite, getIdentity, getPassword) is the Wi-Fi
	// helper's network key.
	WifiHelper credentials() { return getWifiHelper(); }

	// The Wi-Fi network's NetworkInfo (ConnectivityManager.TYPE_WIFI), read anew on each call.
	NetworkInfo getNetworkStatus() { return getWifiHelper().getNetworkInfo(); }
	NetworkInfo wifiState() { return getNetworkStatus(); }
	NetworkInfo getConnectionManager() { return getNetworkStatus(); }

	// getConnectionInfo() stays TrafficMonitor's (h9): its only callers (BandwidthGraphView) read
	// getUploadSamples()/getDownloadSamples(), the traffic samples.

	// The connected network is the one the engine associated.
	Boolean isWifiManaged() { return getApprovalManager().isWifiManaged(); }

	// The engine's other names: its spot, order, preapproval-time and status sides.
	WifiApprovalManager getSpotManager() { return getApprovalManager(); }
	WifiApprovalManager getOrderManager() { return getApprovalManager(); }
	WifiApprovalManager getStorage() { return getApprovalManager(); }
	WifiApprovalManager getStatusMonitor() { return getApprovalManager(); }

	// The day pass, the chosen download location and its due time are the settings' (and, through
	// them, the store's).
	AppSettings getCredentialManager() { return getSettings(); }

	// The Wi-Fi location lookup: a key from scanned networks, and the server's answer to it.
	GeoUtils getHelper() { return getGeoUtils(); }

	// The controller and the supervisor that the engine and the frequents call are this object.
	AppContext getController() { return this; }
	AppContext getSupervisor() { return this; }

	// The frequents are the store's spots; a forced update reads them again.
	void refreshSpots() { getDatabase().refresh(); }

	// The connection changed on a network the engine did not pick: the screen and the service's
	// notification show it.
	void notifyChanged() {
		refreshStatus();
		refreshNotification();
	}

	void applyPrefs() { commitSettings(); }

	// PeriodicTask has put the new plug state in the editor.
	void onPowerStateChanged() { commitSettings(); }

	/**
	 * The package of the first process in the foreground, or "".
	 */
	String getForegroundPackage() {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
			if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return process.processName;
			}
		}
		return "";
	}

	private History history = null;
	private ErrorLog errorLog = null;
	private ScanStore scanStore = null;

	synchronized History getHistory() {
		if (history == null) {
			history = new History(this);
		}
		return history;
	}

	synchronized ErrorLog getErrorLog() {
		if (errorLog == null) {
			errorLog = new ErrorLog(this);
		}
		return errorLog;
	}

	synchronized ScanStore getStore() {
		if (scanStore == null) {
			scanStore = new ScanStore();
		}
		return scanStore;
	}
}
