/*
 * A background Android service that keeps the app's status notification up to date and drives its
 * periodic work. onCreate and onStartCommand fetch the shared AppContext manager and load
 * settings. onCreate also registers a BxReceiver for screen, Wi-Fi and connectivity broadcasts.
 * onStartCommand then shows or clears the notification and starts a WorkThread and a SleepThread
 * if none exists; both threads are built with this service. runPeriodicUpdate runs each pass under
 * a static lock: it rebuilds the status text, advances spot work and frequents, and shows the
 * level notification. Static fields hold the instance, the manager, the notification state and the
 * quiet period, so static helpers such as startTracking, clearNotification and restartWork can act
 * on the running service.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.text.NumberFormat;

public class BxService extends Service {
	/**
	 * Set in onCreate and onStartCommand and cleared in onDestroy; onActivityReady, restartWork
	 * and startWorkers do nothing while it is null.
	 */
	private static BxService instance = null;
	private static PendingIntent pendingIntent = null;
	private BroadcastReceiver receiver = null;
	private String label = "";
	/**
	 * Shared by the static helpers; periodicUpdate replaces it when AppContext has none or its
	 * init stamp no longer equals managerStamp.
	 */
	static AppContext manager = null;
	private static Long managerStamp = 0L;

	/**
	 * Last notification built by showNotification. It is set to null when notifications are
	 * disabled or no content class resolves, which makes refreshNotification build a fresh one
	 * through showNotification.
	 */
	private static Notification notification = null;
	private static String notificationClass = "";
	private static String notificationTitle = "";
	/**
	 * lastTicker and statusText hold the previous ticker and text, which showNotification compares
	 * with the new ones to decide whether to cancel first.
	 */
	private static String lastTicker = "";
	private static String statusText = "";
	/**
	 * One id is used for startForeground, notify and cancel, so each post replaces the previous
	 * plain notification instead of adding another.
	 */
	private static Integer notificationId = 10;

	/**
	 * Absolute time on the AppContext.now() clock until which the quiet period lasts; 0 means no
	 * quiet period.
	 */
	static Long quietUntil = 0L;
	private static Boolean busy = false;
	private static Boolean stopping = false;

	@Override
	public void onCreate() {
		try {
			// AppContext is initialised before any logging or getInstance call. managerStamp
			// records its init stamp so periodicUpdate can detect a later re-initialisation.
			AppContext.init(this);
			AppContext.setLogTag("Service");
			AppContext.log("---  SERVICE created  ---------------------");
			AppContext.log("Service package: " + getClass().getCanonicalName());
			manager = AppContext.getInstance(this);
			managerStamp = AppContext.getInitStamp();
			instance = this;
			manager.getMessaging().registerApp(manager);
			// The phone monitor registers its call listener when made; calls are recorded from here on.
			manager.getPhoneMonitor().loadPreferences();

			initDefaults();
			// initSettings reads the manager's preferences, so it has to come after getInstance
			// above.
			initSettings();

			// register for async events
			IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
			filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
			filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
			filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
			filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			receiver = new BxReceiver();
			// The receiver is kept in a field so onDestroy can unregister it; it lives only as
			// long as this service.
			registerReceiver(receiver, filter);
		} catch (Exception ex) {
			// A failure anywhere above is only logged, so the service can keep running with part
			// of this setup missing.
			AppContext.logException(ex);
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Binding is not supported, so clients can only start and stop the service.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			AppContext.setLogTag("Service");
			AppContext.log("---  SERVICE started  ---------------------");

			manager = AppContext.getInstance(this);
			instance = this;
			// Clears the flag that stopTracking set, so isStopping reports false once the service
			// is started again.
			stopping = false;

			// remember that the service has run
			manager.getEditor().putBoolean("ServiceRunAtLeastOnce", true);
			manager.commitSettings();

			initDefaults();
			initSettings();

			// restore notification
			if (manager.getMonitor().isNotificationEnabled() == true) {
				// Empty ticker and text both equal the initial lastTicker and statusText, so any
				// existing notification is cancelled before the new one is posted.
				showNotification("", "");
				// Zero makes the next refreshNotification rebuild the status text at once, because
				// 0 is never above elapsedRealtime minus the poll interval.
				lastUpdateTime = 0L;
				if (notification != null)
				{
					// notification is null when attachContentIntent found no class, and in that
					// case the service stays in the background.
					startForeground(notificationId, notification);
				}
			} else {
				// remove notification
				lastUpdateTime = 0L;
				clearNotification();
			}

			// Clearing the colours makes ensureColors extract them again from a stock
			// notification.
			titleColor = null;
			textColor = null;
			ensureColors();

			// start work threads
			if (trafficThread == null)
			{
				// Threads are started only when missing, so repeated start commands (for example
				// from refresh) don't create duplicates. startTrafficThread creates one only if
				// AppContext reports work enabled.
				startTrafficThread();
			}
			if (statsThread == null)
			{
				startStatsThread();
			}
		} catch (Exception ex) {
			AppContext.logException(ex);
		}
		// START_STICKY asks the system to recreate the service after it has been killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		try {
			// write stats one more time
			if (manager != null) {
				// Stats are saved while the manager is still open, before the threads stop and
				// manager.close runs.
				manager.getStats().save();
			}

			stopTrafficThread();
			stopStatsThread();
			instance = null;

			lastUpdateTime = 0L;
			// clearNotification cancels only while the monitor reports notifications disabled.
			clearNotification();

			if (receiver != null) {
				// The dynamic receiver is unregistered before the manager is closed.
				unregisterReceiver(receiver);
			}

			if (manager != null) {
				manager.close();
			}

			AppContext.log("---  SERVICE destroyed  --------------------------------------");
			AppContext.closeLog();
		} catch (Exception ex) {
			AppContext.logException(ex);
		}
	}

	/**
	 * Enables the BxReceiver component and then starts the service. Each step has its own try, so
	 * a failure in the first does not block the second. DONT_KILL_APP keeps the app's process
	 * alive while the component state changes.
	 */
	public static void startTracking(Context context) {
		// enable receiver
		try {
			AppContext.log("Enable receiver");
			ComponentName comp = new ComponentName(context.getApplicationContext(), BxReceiver.class);
			context.getPackageManager().setComponentEnabledSetting(comp, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		} catch (Exception ex) {
			AppContext.logException(ex);
		}
		try {
			AppContext.log("Attempt to start " + BxService.class.getCanonicalName());
			Intent i = new Intent(context, BxService.class);
			context.startService(i);
		} catch (Exception ex) {
			AppContext.logException(ex);
		}
	}

	public static void stopTracking(Context context) {
		try {
			// Set before stopService so isStopping reports true while the service is still
			// shutting down.
			stopping = true;
			AppContext.log("Attempt to stop " + BxService.class.getCanonicalName());
			Intent i = new Intent(context, BxService.class);
			context.stopService(i);
			initDefaults();
		} catch (Exception ex) {
			AppContext.logException(ex);
		}
		try {
			AppContext.log("Disable receiver");
			ComponentName comp = new ComponentName(context.getApplicationContext(), BxReceiver.class);
			// After this, the BxReceiver component stays disabled until startTracking enables it
			// again.
			context.getPackageManager().setComponentEnabledSetting(comp, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		} catch (Exception ex) {
			AppContext.logException(ex);
		}
	}

	public static void start(Context context) {
		startTracking(context);
	}

	public static void stop(Context context) {
		stopTracking(context);
	}

	/**
	 * From stopTracking until the service is started again.
	 */
	public static Boolean isStopping() {
		return stopping;
	}

	/**
	 * A running service takes a new start command, which reloads the settings and shows or
	 * removes the notification as they say.
	 */
	public static void refresh(Context context) {
		try {
			// Only a running service is sent the start command, so refresh never starts a stopped
			// one.
			if (isServiceRunning(context)) {
				context.startService(new Intent(context, BxService.class));
			}
		} catch (Exception ex) {
			AppContext.logException(ex);
		}
	}

	public static Boolean isRunning(Context context) {
		return isServiceRunning(context);
	}

	/**
	 * Scans the running services for one whose process name equals this package name and whose
	 * class name equals this class, both compared case-insensitively. Any exception, and a missing
	 * ActivityManager, gives false.
	 */
	public static Boolean isServiceRunning(Context context) {
		try {
			ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			if (manager != null) {
				for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
					if (service.process.equalsIgnoreCase(context.getPackageName())) {
						if (BxService.class.getCanonicalName().equalsIgnoreCase(service.service.getClassName())) {
							return true;
						}
					}
				}
			}
		} catch (Exception ex) {
		}
		return false;
	}

	// The refresh interval chosen in the development view paces the sleep thread's passes.
	final void initSettings() {
		// Without a stored RefreshInterval the current value, 300000 ms by default, is kept.
		fiveMinuteInterval = manager.getPreferences().getLong("RefreshInterval", fiveMinuteInterval);
	}

	static void initDefaults() {
	}

	/**
	 * Persisted under NotificationClass only when a manager exists; before that the value lives
	 * only in the static field.
	 */
	public static void setNotificationClass(String notificationClass) {
		AppContext.log("Set notification class: " + notificationClass);
		BxService.notificationClass = notificationClass;
		if (manager != null) {
			manager.getEditor().putString("NotificationClass", BxService.notificationClass);
			manager.commitSettings();
		}
	}

	/**
	 * A non-empty cached value is written back to preferences on each call. An empty one is loaded
	 * from NotificationClass if a manager exists.
	 */
	public static String getNotificationClass() {
		if (notificationClass.length() > 0) {
			setNotificationClass(notificationClass);
		} else if (manager != null) {
			notificationClass = manager.getPreferences().getString("NotificationClass", notificationClass);
		}
		return notificationClass;
	}

	public static void setActivityName(String activityName) {
		setNotificationClass(activityName);
	}

	public static void setAppTitle(String appTitle) {
		setNotificationTitle(appTitle);
	}

	public static void setNotificationTitle(String notificationTitle) {
		BxService.notificationTitle = notificationTitle;
		if (manager != null) {
			manager.getEditor().putString("NotificationTitle", BxService.notificationTitle);
			manager.commitSettings();
		}
	}

	/**
	 * Same as getNotificationClass, except that a title still empty after loading falls back to
	 * "WiFi Monitor", which is also persisted.
	 */
	public static String getNotificationTitle() {
		if (notificationTitle.length() > 0) {
			setNotificationTitle(notificationTitle);
		} else if (manager != null) {
			notificationTitle = manager.getPreferences().getString("NotificationTitle", notificationTitle);
		}
		if (notificationTitle.length() == 0) {
			setNotificationTitle("WiFi Monitor");
		}
		return notificationTitle;
	}

	Long mediumInterval = 120000L;

	/**
	 * 5 s while the notification is enabled. Otherwise 30 s at or above LEVEL_DEFAULT, else 300 s.
	 * Needs a non-null manager.
	 */
	public Long getPollInterval() {
		return manager.getMonitor().isNotificationEnabled() ? fastPollInterval : manager.getMonitor().getLevel() >= NotificationService.LEVEL_DEFAULT ? mediumPollInterval : slowPollInterval;
	}
	/**
	 * Minimum gap between level checks in updateLevel.
	 */
	private Long minGap = 3000L;
	/**
	 * Advances only when a level notification is shown, so the throttle applies only after a
	 * successful update.
	 */
	private Long lastCheckTime = 0L;
	/**
	 * Kept so clearNotification can cancel the notification that matches the last level shown.
	 */
	private static Integer lastIconLevel = 0;
	private static Integer lastIconMax = 0;

	public Boolean updateLevel() {
		// Checks are throttled by minGap: after a check at 10000 ms, nothing runs until now
		// exceeds 13000. An empty or null SSID also skips the check.
		Boolean changed = false;
		// throttle checks
		if (lastCheckTime < (AppContext.now() - minGap)) {
			String SSID = manager.getMonitor().getSsid();
			if (SSID != null && SSID.length() > 0) {
				Integer newLevel = manager.getMonitor().getIconLevel(SSID);
				Integer newMax = manager.getMonitor().getIconMax(SSID);
				// The notification is shown only when the SSID's icon max is at or below the
				// monitor's level. For example, max 2 with level 3 passes, while max 4 does not.
				if (newMax <= manager.getMonitor().getLevel()) {
					String newTicker = manager.getMonitor().getTicker(SSID);
					lastIconLevel = newLevel;
					lastIconMax = newMax;
					lastUpdateTime = SystemClock.elapsedRealtime();
					lastCheckTime = AppContext.now();
					// Level 0 shows the plain notification with the ticker as its text. Other
					// levels go to AppContext's level notification, which clearNotification later
					// cancels by the same level and max.
					if (newLevel == 0) {
						showNotification(newTicker, newTicker);
					} else {
						AppContext.showLevelNotification(newLevel, newMax, newTicker);
					}
					changed = true;
				}
			}
		}
		return changed;
	}

	public void showNotification(String ticker, String text) {
		try {
			ensureColors();

			// determine if existing notification has to be canceled first
			Boolean cancelExisting = false;
			// If the ticker or the text repeats the previous one, the old notification is
			// cancelled first and a trailing space is stored on the ticker. Two calls with "abc"
			// store "abc" and then "abc ".
			if (ticker.equals(lastTicker)) {
				cancelExisting = true;
			}
			if (text.equals(statusText)) {
				cancelExisting = true;
			}

			lastTicker = new String(ticker + (cancelExisting ? " " : ""));
			statusText = text;

			long now = AppContext.now();
			notification = new Notification(manager.getDrawableId("bx_normal_ticker"), lastTicker, now);
			if (manager.getMonitor().isNotificationEnabled() == true) {
				// While enabled, the notification is ongoing and can't be swiped away. Otherwise
				// auto-cancel removes it when tapped.
				notification.flags |= Notification.FLAG_ONGOING_EVENT;
				notification.flags |= Notification.FLAG_NO_CLEAR;
			} else {
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
			}

			if (manager.getMonitor().isCustomLayout() == true) {
				// custom layout
				RemoteViews contentView = new RemoteViews(getPackageName(), manager.getLayoutId("bx_notification"));
				// Layout, view and drawable ids are looked up by name through the manager.
				contentView.setImageViewResource(manager.getViewId("image"), manager.getDrawableId("bx_notification"));
				contentView.setTextColor(manager.getViewId("title"), titleColor);
				// Sizes come from readNotificationColors, which divided pixel sizes by
				// scaledDensity into the scaled units that TextView.setTextSize(float) takes.
				contentView.setFloat(manager.getViewId("title"), "setTextSize", titleTextSize);
				contentView.setTextViewText(manager.getViewId("title"), BxService.getNotificationTitle());
				contentView.setTextViewText(manager.getViewId("text"), statusText);
				contentView.setTextColor(manager.getViewId("text"), textColor);
				contentView.setFloat(manager.getViewId("text"), "setTextSize", textSize);

				// draw graph
				graphBitmap = BandwidthGraphView.drawGraph(graphBitmap, manager, graphWidth, graphHeight, graphStep, false);
				// The previous bitmap is handed to drawGraph and replaced by its result, using the
				// 200x30 size and step of 30 from the fields.
				contentView.setImageViewBitmap(manager.getViewId("history_graph"), graphBitmap);

				// show badge
				if (manager.getMonitor().isCustomLayout() == true) {
					// The rate badge is green with spot rates while connected, and red with total
					// rates otherwise.
					contentView.setViewVisibility(manager.getViewId("history_graph"), View.VISIBLE);
					contentView.setViewVisibility(manager.getViewId("kbps"), View.VISIBLE);
					if (manager.getConnection().isConnected()) {
						contentView.setTextViewText(manager.getViewId("kbps"), AppContext.formatRate(manager.getTraffic().getSpotTxRate() + manager.getTraffic().getSpotRxRate()));
						contentView.setTextColor(manager.getViewId("kbps"), Color.GREEN);
					} else {
						contentView.setTextViewText(manager.getViewId("kbps"), AppContext.formatRate(manager.getTraffic().getTotalTxRate() + manager.getTraffic().getTotalRxRate()));
						contentView.setTextColor(manager.getViewId("kbps"), Color.RED);
					}
				} else {
					contentView.setViewVisibility(manager.getViewId("history_graph"), View.GONE);
					contentView.setViewVisibility(manager.getViewId("kbps"), View.GONE);
				}

				notification.contentView = contentView;
			} else {
				// Without the custom layout, the stock title and text layout is used.
				notification.setLatestEventInfo(AppContext.getContext(), BxService.getNotificationTitle(), statusText, null);
			}

			// get notification manager
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

			// remove existing notification first
			if (cancelExisting) {
				// manager here is the local NotificationManager, not the AppContext field.
				manager.cancel(notificationId);
			}

			// attach content intent and activate notification
			if (attachContentIntent()) {
				// The notification is posted only when a content class resolves. Otherwise it is
				// dropped, so the next refreshNotification tries showNotification again.
				manager.notify(notificationId, notification);
			} else {
				notification = null;
			}
		} catch (Exception ex) {
			AppContext.logException(ex, false);
		}
	}
	/**
	 * elapsedRealtime of the last status-text rebuild; 0 forces a rebuild on the next
	 * refreshNotification.
	 */
	private Long lastUpdateTime = 0L;

	/**
	 * Resolves getNotificationClass by reflection and attaches an activity PendingIntent to the
	 * current notification. It returns false for an empty or unloadable class name. CLEAR_TOP with
	 * SINGLE_TOP brings an existing activity to the front instead of stacking a new copy.
	 */
	public Boolean attachContentIntent() {
		// activate only if valid class name
		Class clazz = null;
		if (getNotificationClass().length() > 0) {
			try {
				clazz = Class.forName(getNotificationClass());
			} catch (Exception ex) {
				AppContext.logError("Failed to create notification intent class \"" + getNotificationClass(), ex);
				clazz = null;
			}
		}
		// get intent
		if (clazz != null) {
			Intent intent = new Intent(this, clazz);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
			notification.contentIntent = contentIntent;
			return true;
		} else {
			AppContext.log("No notification intent class");
			return false;
		}
	}
	WorkThread trafficThread = null;
	SleepThread statsThread = null;
	/**
	 * Static, so every instance shares it. runPeriodicUpdate and periodicUpdate both take it,
	 * which works because Java monitors are reentrant.
	 */
	private static final Object lock = new Object();
	private Handler handler = new Handler();
	private Boolean workStarted = false;
	Long tickInterval = 1000L;
	Long shortInterval = 5000L;
	Long minuteInterval = 60000L;
	Long longInterval = 120000L;
	Long fiveMinuteInterval = 300000L;
	/**
	 * Static so that setPollInterval can change it without an instance.
	 */
	private static Long fastPollInterval = 5000L;
	private Long mediumPollInterval = 30000L;
	private Long slowPollInterval = 300000L;

	public void refreshNotification() {
		// The status text is rebuilt at most once per poll interval. For example, with a 5000 ms
		// interval, lastUpdateTime 20000 and elapsed 24000, the check 20000 <= 19000 fails, so the
		// old text is kept. The notification below is still re-posted with it.
		if ((lastUpdateTime <= (SystemClock.elapsedRealtime() - getPollInterval()))) {
				if (manager.getMonitor().isNotificationEnabled() == false) {
					clearNotification();
					return;
				} else {
					if (manager.getConnection().isConnected() == false) {
						// A status text id of 0 means the monitor gives none, so the default text
						// is used.
						if (manager.getMonitor().getStatusTextId() == 0) {
							statusText = "Monitoring traffic levels";
						} else {
							statusText = getApplicationContext().getString(manager.getMonitor().getStatusTextId());
						}
					} else if (manager.getSpots().isSpotConnected()) {
						SpotGroup group = null;
						String title = manager.getSpots().getSpotTitle();
						String connected = "";
						String price = "";
						group = manager.getSpots().getCurrentGroup();
						if (group != null) {
							if (group.sessions.size() > 0) {
								// Both values come from the first session. The connected time is
								// lastSeen minus startTime, and it is divided by 60000 below to
								// get whole minutes.
								Long connectedTimeUsecs = ((SessionEntry) group.sessions.get(0)).lastSeen - ((SessionEntry) group.sessions.get(0)).startTime;
								Long remainingTimeUsecs = ((SessionEntry) group.sessions.get(0)).endUsage - ((SessionEntry) group.sessions.get(0)).startUsage;

								NumberFormat intfmt = NumberFormat.getInstance();
								intfmt.setMaximumFractionDigits(0);

								Double connectedTimeMins = Math.floor(connectedTimeUsecs / 60000.0);
								// Under 1 minute gives "". 45 gives "45 min". 90 gives 90/60 =
								// 1.5, which NumberFormat with no fraction digits rounds half-even
								// to "2 hr". 3000 gives 3000/1440, about 2.08, shown as "2 days".
								price = connectedTimeMins < 1 ? ""
									: (connectedTimeMins < 2 ? intfmt.format(connectedTimeMins) + " min"
									: (connectedTimeMins < 60 ? intfmt.format(connectedTimeMins) + " min"
									: (connectedTimeMins < 120 ? intfmt.format(connectedTimeMins / 60) + " hr"
									: (connectedTimeMins < 1440 ? intfmt.format(connectedTimeMins / 60) + " hr"
									: (connectedTimeMins < 2880 ? intfmt.format(connectedTimeMins / 1440) + " day"
									: intfmt.format(connectedTimeMins / 1440) + " days")))));

								connected = AppContext.formatUsage(remainingTimeUsecs, 0);
							}
							// A group linked to stored settings shows the settings' name in place
							// of the spot title.
							if (group.settingsId > 0) {
								SpotSettings settings = manager.getSettingsStore().find(group.settingsId);
								if (settings != null) {
									title = settings.name;
								}
							}
						}
						// The parts are joined with single spaces, so empty parts leave extra
						// spaces.
						statusText = title + " " + connected + " " + price;
					} else {
						statusText = "Manually connected";
					}
					lastUpdateTime = SystemClock.elapsedRealtime();
				}
		}
			
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (manager.getMonitor().isNotificationEnabled() == true) {
			// With no notification yet, a full build through showNotification is done instead of
			// an in-place update.
			if (notification == null) {
				showNotification("", statusText);
			} else {
				if (manager.getMonitor().isCustomLayout() == true) {
				// custom layout
				RemoteViews contentView = new RemoteViews(getPackageName(), manager.getLayoutId("bx_notification"));
				// Unlike showNotification, this update sets no title colours or text sizes, and it
				// reads the notificationTitle field directly.
				contentView.setImageViewResource(manager.getViewId("image"), manager.getDrawableId("bx_notification"));
				contentView.setTextViewText(manager.getViewId("title"), notificationTitle);
				
				// draw graph
				graphBitmap = BandwidthGraphView.drawGraph(graphBitmap, manager, graphWidth, graphHeight, graphStep, false);
				contentView.setImageViewBitmap(manager.getViewId("history_graph"), graphBitmap);

				contentView.setTextViewText(manager.getViewId("text"), statusText);

				// show badge
				if (manager.getConnection().isConnected()) {
					contentView.setTextViewText(manager.getViewId("kbps"), AppContext.formatRate(manager.getTraffic().getSpotTxRate() + manager.getTraffic().getSpotRxRate()));
					contentView.setTextColor(manager.getViewId("kbps"), Color.GREEN);
				} else {
					contentView.setTextViewText(manager.getViewId("kbps"), AppContext.formatRate(manager.getTraffic().getTotalTxRate() + manager.getTraffic().getTotalRxRate()));
					contentView.setTextColor(manager.getViewId("kbps"), Color.RED);
				}

				notification.contentView = contentView;
				} else {
					notification.setLatestEventInfo(AppContext.getContext(), BxService.getNotificationTitle(), statusText, null);
				}

				// attach content intent and re-activate notification
				if (attachContentIntent()) {
					// Notifying with the same id updates the posted notification in place.
					notificationManager.notify(notificationId, notification);
				} else {
					// remove notification
					notification = null;
				}
			}
		}
	}

	public static void resetQuiet() {
		BxService.quietUntil = 0L;
	}

	/**
	 * Like setQuietPeriod, this can only lengthen an active quiet period.
	 */
	public static void postponeUpdates(Long periodMs) {
		setQuietPeriod(periodMs);
	}

	/**
	 * Ends any quiet period; the service's next pass rebuilds the status text.
	 */
	public static void onActivityReady() {
		resetQuiet();
		if (instance != null) {
			instance.lastUpdateTime = 0L;
		}
	}

	/**
	 * Sets the interval at which refreshNotification rebuilds the status text while the
	 * notification is enabled.
	 */
	public static void setPollInterval(Long interval) {
		fastPollInterval = interval;
	}

	/**
	 * True while runPeriodicUpdate runs.
	 */
	public static Boolean isBusy() {
		return busy;
	}

	/**
	 * Only lengthens the quiet period. With 10 s left, a request of 5000 ms is ignored, while a
	 * request of 20000 ms sets quietUntil to now + 20000.
	 */
	public static void setQuietPeriod(Long periodMs) {
		if (periodMs > getQuietRemaining()) {
			BxService.quietUntil = AppContext.now() + periodMs;
		}
	}

	public static Boolean isQuietPeriodActive() {
		return getQuietRemaining() > 0;
	}

	public static Long getQuietRemaining() {
		// Never negative: a past quietUntil gives 0.
		return BxService.quietUntil > AppContext.now() ? BxService.quietUntil - AppContext.now() : 0L;
	}

	/**
	 * Acts only while the monitor reports notifications disabled. It cancels the plain
	 * notification when the last level was 0, and otherwise the level notification that
	 * updateLevel showed. Any exception, including one from a null manager, is ignored.
	 */
	public static void clearNotification() {
		try {
			if (manager.getMonitor().isNotificationEnabled() == false) {
				notification = null;
				if (lastIconLevel == 0) {
					NotificationManager mNotifyMgr =        (NotificationManager) AppContext.getContext().getSystemService(NOTIFICATION_SERVICE);
					mNotifyMgr.cancel(notificationId);
				} else {
					AppContext.cancelLevelNotification(lastIconLevel, lastIconMax);
				}
				lastIconLevel = 0;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Restarts the traffic thread only when a service instance exists, work is enabled and no
	 * traffic thread is held. The settings store is reloaded first.
	 */
	public static void restartWork() {
		if (instance != null) {
			// restart traffic thread
			if ((AppContext.isWorkEnabled() == true) && (instance.trafficThread == null)) {
				AppContext.log("Restart Work");
				manager.getSettingsStore().reload();
				instance.startTrafficThread();
			}
		}
	}

	public static void startWorkers() {
		if (instance != null) {
			instance.setTrafficThreadRunning(true);
		}
	}

	public void startTrafficThread() {
		setTrafficThreadRunning(false);
	}

	/**
	 * With true, a thread is started only if none exists. With false, any existing thread is
	 * stopped and a new one is started only if work is enabled, so with work disabled no thread is
	 * left.
	 */
	public void setTrafficThreadRunning(Boolean startup) {
		if (startup == true) {
			if (trafficThread == null) {
				trafficThread = new WorkThread(this);
				if (trafficThread != null) 
				{
					trafficThread.start();
				}
			}
		} else {
			if (trafficThread != null) {
				stopTrafficThread();
			}
			if (AppContext.isWorkEnabled()) {
				trafficThread = new WorkThread(this);
				if (trafficThread != null) {
					trafficThread.start();
				}
			}
		}
	}

	/**
	 * Always replaces the stats thread: any existing one is interrupted and a new SleepThread is
	 * started.
	 */
	public void startStatsThread() {
		if (statsThread != null) {
			stopStatsThread();
		}
		statsThread = new SleepThread(this);
		if (statsThread != null) {
			statsThread.start();
		}
	}

	public void stopTrafficThread() {
		if (trafficThread != null) {
			try {
				// interrupt only asks the thread to end. The field is cleared without waiting, so
				// a new thread may start while the old one is still finishing.
				trafficThread.interrupt();
			} catch (Exception ex) {
			}
			trafficThread = null;
		}
	}

	public void stopStatsThread() {
		if (statsThread != null) {
			try {
				statsThread.interrupt();
			} catch (Exception ex) {
			}
			statsThread = null;
		}
	}
	private Long defaultInterval = 120000L;
	/**
	 * AppContext.now() of the last frequents record; starting at 0 makes the first pass record.
	 */
	private Long frequentsTicks = 0L;
	private int graphWidth = 200;
	private int graphHeight = 30;
	private int graphStep = 30;
	private Bitmap graphBitmap = null;
	private Integer titleColor = null;
	/**
	 * Placeholder strings put into a stock notification so readNotificationColors can tell the
	 * title view from the message view.
	 */
	private String titleMarker = "EXTRACT_NOTIFICATION_COLORS_TITLE";
	private float titleTextSize = 11F;
	private Integer textColor = null;
	private String messageMarker = "EXTRACT_NOTIFICATION_COLORS_MESSAGE";
	private float textSize = 11F;

	/**
	 * Walks the view tree depth-first and reads the colour and text size of the TextViews that
	 * show the marker strings. Sizes are divided by scaledDensity, so 22 px at a density of 2.0
	 * gives 11.
	 */
	private void readNotificationColors(ViewGroup p) {
		float scaleX = 1;
		int i = 0;
		while (i < p.getChildCount()) {
			if (p.getChildAt(i) instanceof TextView) {
				TextView textView = (TextView) p.getChildAt(i);
				String text = textView.getText().toString();
				if (titleMarker.equals(text)) {
					titleColor = textView.getTextColors().getDefaultColor();
					titleTextSize = textView.getTextSize();

					DisplayMetrics metrics = new DisplayMetrics();
					WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
					wm.getDefaultDisplay().getMetrics(metrics);
					scaleX = metrics.scaledDensity;
					titleTextSize = titleTextSize / scaleX;
				}
				if (messageMarker.equals(text)) {
					textColor = textView.getTextColors().getDefaultColor();
					textSize = textView.getTextSize();

					DisplayMetrics metrics = new DisplayMetrics();
					WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
					wm.getDefaultDisplay().getMetrics(metrics);
					scaleX = metrics.scaledDensity;
					textSize = textSize / scaleX;
				}
			} else {
				if (p.getChildAt(i) instanceof ViewGroup) {
					readNotificationColors((ViewGroup) p.getChildAt(i));
				}
			}
			i++;
		}
	}

	// get colours by extracting from stock notification
	private void ensureColors() {
		// Runs only while titleColor is null. The stock notification is inflated into a throwaway
		// parent to read its views. On any failure both colours fall back to black, and the sizes
		// keep their defaults of 11.
		if (titleColor == null) {
			try {
				Notification n = new Notification();
				n.setLatestEventInfo(this, titleMarker, messageMarker, null);

				LinearLayout parent = new LinearLayout(this);
				readNotificationColors((ViewGroup) n.contentView.apply(this, parent));
				parent.removeAllViews();
			} catch (Exception ex) {
				titleColor = Color.BLACK;
				textColor = Color.BLACK;
			}
		}
	}

	public void runPeriodicUpdate() {
		synchronized (lock) {
			// busy stays true for the whole pass and is reset in finally, even if periodicUpdate
			// throws.
			busy = true;
			try {
				periodicUpdate();
			} finally {
				busy = false;
			}
		}
	}

	private void periodicUpdate() {
		synchronized (lock) {
			// Each pass ends any quiet period.
			resetQuiet();
			// The manager is fetched again if AppContext has none or has been re-initialised since it
			// was stored.
			if (AppContext.getCurrent() == null) {
				AppContext.log("Manager is null");
				manager = AppContext.getInstance(this);
				managerStamp = AppContext.getInitStamp();
			}
			
			if (managerStamp != AppContext.getInitStamp()) {
				// manager is re-inited
				AppContext.log("Manager is out of sync");
				manager = AppContext.getInstance(this);
				managerStamp = AppContext.getInitStamp();
			}
			
			// startWork is called once per service instance, before the first updateWork.
			if (workStarted == false) {
				manager.getSpots().startWork();
				workStarted = true;
			}

			refreshNotification();
			manager.getSpots().updateWork();
			// The frequents' thresholds count one record each of their intervals.
			if (frequentsTicks < AppContext.now() - manager.getFrequents().getInterval()) {
				// For example, with a 60000 ms interval, a record made at 100000 is repeated only
				// once now passes 160000.
				frequentsTicks = AppContext.now();
				manager.getFrequents().recordFrequents();
				manager.getFrequents().checkFrequents();
			}
			updateLevel();
			BxLibrary.refreshDispatcher();

			// Asks SQLite to free memory it is not using, once per pass.
			SQLiteDatabase.releaseMemory();
		}
	}
}
