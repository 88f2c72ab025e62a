package com.rallerix.spotwifi.mobipcs2;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.AvoidXfermode;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View.OnClickListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import com.flurry.android.FlurryAgent;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.google.zxing.BarcodeFormat;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Initial class
 */
// Map activity: hotspot connect dialog and the home screen button handlers.
/**
 * Main map screen. Dialog button handlers read their fields through getMessageView(), so each
 * handler expects the matching dialog layout to be the one currently shown.
 */
/**
 * Map screen that hosts the home, settings, help and development panels. The btn* methods take a
 * View so they match the layout onClick handler signature.
 */
/**
 * Map-based activity whose screens are child views swapped in and out of one container;
 * currentView always holds the screen last shown, and the show and hide helpers below update it.
 */
public class SpotWiFi extends MapActivity {

    /**
     * Shared by every instance in the process and stays null until initialize creates it, so the
     * lifecycle callbacks below check it before use.
     */
	/** App data access and storage */
    /**
     * Static, so every instance of this activity shares one AppContext.
     */
	/**
	 * core is static, so every instance of this activity shares it.
	 */
    /**
     * The static fields belong to the class, so they outlive a single activity instance and are
     * shared if the activity is recreated.
     */
    static AppContext core = null;
    private static ViewGroup mapContainer = null;
    private static MapView mapView = null;
    static final Object LOCK = new Object();
    private static final Object lock = new Object();
    private static HashMap cacheMap = new HashMap();
    static HashMap bitmapCache = new HashMap();
    /**
     * Static, so a loaded hotspot cache outlives recreation of this activity within the same
     * process; initialize only reloads the map while it is null.
     */
    /**
     * Static, so the cache is shared by every instance of this activity.
     */
    private static HashMap hotspotCache = null;
	// Tinted drawables, keyed by drawable id and then by tint color
    private static HashMap imageCache = null;
	/** Reference to current activity */
    Activity activity = this;
	/** Reference to app context */
    Context context = this;
    private Intent pendingIntent = null;
	/** General purpose handler */
    // handlers
    Handler handler = new Handler();
    private Boolean busy = false;
	/** Set while the activity is paused */
    Boolean isBusy = false;
    Boolean busy2 = false;
	/**
	 * Marks a StartServiceTask as started; see startLoadingTask.
	 */
    private Boolean cancelled = false;
	/** How long to fade on and off */
	/**
	 * Fade-in length in milliseconds for showParentView; with its 200 ms start offset a fade ends
	 * about 600 ms after it starts.
	 */
    Long fadeDuration = 400L;
	/** Duration of slide-in animation */
	/**
	 * Slide length in milliseconds for tutorial pages and for showing a child view.
	 */
    private Long shortDelayMs = 600L;
    private Long animDuration = 600L;
    private Long shortDelay = 200L;
    private Long hideDurationMs = 200L;
    View currentView = null;
    ConnectionHelper navigator = null;
    /** Overlay to display our location */
    private MyLocationOverlay locationOverlay = null;
    /** Loading dialog */
    private Dialog dialog = null;
    private View helpView = null;
    Dialog dialog2 = null;
    /** Content of the loading dialog */
    private View contentView = null;
    Integer adjustAttempts = 0;
	// ===== MESSAGE DISPLAY DATA MEMBERS =====
    Dialog dialog3 = null;
    String dialogTag = "";
    String dialogKey = "";
    private Boolean allowMessage = true;
	// ===== BUTTON CLICK DATA MEMBERS =====
    private View.OnClickListener positiveListener = null;
    private View.OnClickListener clickListener = null;
    private View.OnClickListener closeClickListener = null;
    private View.OnClickListener cancelListener = null;
	// ===== DIALOG UTILITY DATA MEMBERS =====
    DialogInterface.OnClickListener dialogClickListener = null;
	// home menu
    private View homeView = null;
    private ArrayList dialogStack = new ArrayList();
    private ArrayList hotspots = new ArrayList();
    private ArrayList actionList = new ArrayList();
    private ArrayList favoriteList = new ArrayList();
    private ArrayList nearby = new ArrayList();
    private ArrayList cancelStack = new ArrayList();
    private ArrayList layoutStack = new ArrayList();
    private ArrayList pendingList = new ArrayList();
    private ArrayList keyStack = new ArrayList();
    private String tempText = "";
	// ===== DROP-DOWN MENU DATA MEMBERS =====
    ArrayList alerts = null;
    private String dropdownSelection = "";
    private Boolean dropdownChecked = false;
    private Integer iconResId = Integer.valueOf(R.drawable.wait_please_loading);
    private Boolean isMapMode = false;
    AppSettings prefs = null;
    CheckHomeThread dataModel = null;
    CheckMapThread refreshThread = null;
    SearchThread wifiScanner = null;
    ArrayList scanResults2 = null;
    ArrayList overlayItems = null;
    Boolean mapReady = true;
    Boolean locationFixed = false;
    private LinkedHashMap networkMap = null;
    /** Last known connection state */
    private ConnectionState connectionState = ConnectionState.NONE;
    Integer buttonWidth = 0;
    Boolean fetching = false;
    private Long fetchStartTime = 0L;
	/**
	 * Intervals are in milliseconds: 45 s refresh, 20 s scan, 5 s retry, and 200 ms for the short
	 * delay.
	 */
    /**
     * The 45000 ms value is a 45 s interval.
     */
    private Long refreshIntervalMs = Long.valueOf(45000L);
    private Long lastChangeTime = 0L;
    private String networkName = "";
    private String bssidFilter = "";
    private CharSequence detailText = "";
    private String footerText = "";
    private String accountName = "";
    private String accountEmail = "";
    private Boolean autoConnect = false;
    // connect
    String bssid = "";
    String lastDetail = "";
    private String deviceId = "";
    private String deviceModel = "";
    private String eapPhase2 = "";
    private String carrier = "";
    String eapPassword = "";
    SpotSettings currentSpot = null;
    SpotGroup currentHotspot = null;
    ScanHotspotsThread networkState = null;
    String activeScreen = "";
    ArrayList scanResults = null;
    private Long connectStartMillis = 0L;
    /**
     * The 20000 ms value is a 20 s interval.
     */
    private Long scanIntervalMs = 20000L;
    private String pendingMessage = "";
    private Long lastMinutes = -1L;
    private Integer maxRetries = 5;
    private Integer retryCount = 0;
    Integer currentIndex = 0;
    private Integer scanCount = 0;
    ResultAction mapMode = ResultAction.JUMP;
	// ===== HTML MESSAGE DISPLAY DATA MEMBERS =====
    private String lastMessage = "";
    GeoPoint mapCenter = null;
    GeoPoint pendingCenter = null;
    private Integer lowZoomThreshold = 12;
    private Integer detailZoom = 14;
    private Integer maxZoom = 19;
    private Integer closeZoom = 21;
    Boolean autoCenter = true;
    Integer selectedIndex = 0;
    Integer overlayCount = 0;
    private Integer minClusterSize = 10;
    Integer batchSize = 20;
    private Long retryDelay = 5000L;
    SpotSettings currentNetwork = null;
    private SpotGroup activeShare = null;
    Long locationInterval = 2000L;
    Long debounceMillis = 800L;
    private Long blinkSlowMs = 10000L;
    private Long blinkFastMs = 2000L;
    /**
     * The 30000 ms value is 30 s.
     */
    Long longDelayMillis = 30000L;
    ArrayList markers = null;
    private Long lastUpdateTime = 0L;
    GestureDetector gestureDetector = null;
    Long touchDownMillis = 0L;
    Long touchUpMillis = 0L;
    Long lastTapMillis = 0L;
    Boolean clustersVisible = false;
    Boolean allowSidebarAnim = true;
    private SessionInfo mapLayer = null;
	/** Version of the terms text to accept */
    private String cacheDirPath = "";
	/** Checksum of the terms page */
    private Long termsChecksum = 0L;
    private Integer tutorialPage = 1;
    private Integer tileCount = 0;
    private Double lowSignalThreshold = 4.25;
    private Double highSignalThreshold = 5.0;
    String bannerUrl = "";
    String forgotEmail = "";
    Double latitude = 0.0;
    Double longitude = 0.0;
    Integer totalSpots = 0;
    Integer totalRoutes = 0;
    Long demoFrequentCount = 0L;
	/**
	 * Minimum gap in ms between home-view refreshes in runMainLoop; 300000 is five minutes.
	 */
    /**
     * The 300000 ms value is 5 minutes.
     */
    private Long pollInterval = 300000L;
    private ArrayList hotspotsFound = null;
    Boolean isSyncing = false;
    Boolean connectAttempted = false;
    Boolean captiveShown = false;
    Boolean isEnabled = false;
    private Boolean forceUpdate = false;
    private Boolean homeMenuEnabled = true;
    private Boolean isGpsEnabled = true;
    private Boolean isWifiEnabled = true;
    private Boolean isSoundOn = true;
    private ArrayList captiveInputs = null;
    private Boolean forceReload = false;
    private String prefixKey = "SH4R";
    private String shareSuffix = "R4HS";
    private String shareKey = "SHARE_KEY_000000";
    private SpotSettings currentHotspot2 = null;
    private SpotGroup currentShare = null;
    Long currentExpiration = 0L;
    private HashMap shareParams = new HashMap();
    String currentTitle = "";
    String currentBody = "";
    Long lastCheckMillis = 0L;
    /**
     * The 15000 ms value is 15 s.
     */
    Long checkIntervalMillis = 15000L;
    Boolean isFirstRun = false;
    Integer columnCount = 4;
    private HashMap iconMap = new HashMap();
    /**
     * Each runnable is built with a reference to this activity, so a runnable still queued on the
     * handler keeps the activity alive until it runs or is removed.
     */
    private Runnable splashTask = new SplashTask(this);
    private Runnable refreshTask2 = new RefreshTask(this);
    Runnable connectWatchdog = new FrequentsRunnable(this);
    Runnable connectTask2 = new ConnectTask(this);
    Runnable refreshTask3 = new ShowMessageRunnable(this);
    private Runnable cleanupTask = new PeriodicUpdateRunnable(this);
    private Runnable pollTask = new PeriodicUpdateRunnable(this);
    private Runnable connectRunnable = new UpdateStatusRunnable(this);
    private Runnable blinkRunnable = new LoadDataRunnable(this);
	/**
	 * These Runnables are built with this activity during field setup and keep a reference to it.
	 */
    private Runnable hideTask = new HomeScanRunnable(this);
    Runnable connectDialogRunnable = new UpdateAvailablesRunnable(this);
    private Runnable reloadTask = new UseRssiRunnable(this);
    Runnable connectTask = new ConnectOkRunnable(this);
    private Runnable expireTask = new ConnectHotspotRunnable(this);
    Runnable notifyTask = new WaitSignInRunnable(this);
    Runnable saveTask = new CheckSignInRunnable(this);
    private Runnable loadTask = new MoveToCurrentLocationRunnable(this);
    Runnable checkTask = new MoveToMyLocationRunnable(this);
    Runnable stopTask2 = new RequestHotspotsRunnable(this);
    public Runnable startTask = new ShowHotspotCountRunnable(this);
    Runnable resumeTask = new HideProgressBarRunnable(this);
    public Runnable refreshTask = new CheckMapInternetRunnable(this);
    /**
     * Despite its name, this runs an UpdateHotspotsRunnable; saveHotspot posts it after a save.
     */
    public Runnable stopTask = new UpdateHotspotsRunnable(this);
    Runnable flushTask = new SetHotspotsRunnable(this);
    Runnable mapTask = new RefreshMapRunnable(this);
    Runnable panTask = new ShowSearchListRunnable(this);
    private Runnable autoHideTask = new HideOverlayRunnable(this);
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);

	    try
	    {
		// Installed first so that failures in the logging setup below also reach the handler. It
		// is the process-wide default, so it applies to every thread that has no handler of its
		// own.
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		// The logger is initialized and prepared before any log call, and the tag is set before
		// the first message so the banner is written under "UI".
		AppContext.initialize(this);
		AppContext.prepare();
		AppContext.setTag("UI");
		// trim() drops the trailing space when the build label is empty.
		AppContext.log("===  SPOTWIFI ui created (" + (AppContext.getVersionName() + "." + AppContext.getBuildNumber() + " " + AppContext.getBuildLabel()).trim() + ")  ================================================");   

		this.busy = false; 

		this.pendingIntent = getIntent();
		// Some launches have no intent action, so both the intent and its action are checked
		// before use.
		if ((this.pendingIntent != null) && (this.pendingIntent.getAction() != null))
		{
		    AppContext.log("LAUNCH INTENT: " + this.pendingIntent.getAction());
		    // This runs for any launch that has an action, including SHOW_MAP, and it runs before
		    // the splash-or-map decision.
		    onNoInternet(this.pendingIntent);
		}

		// A SHOW_MAP launch skips the splash screen
		if ((this.pendingIntent != null) && (this.pendingIntent.getAction() != null) && (this.pendingIntent.getAction().endsWith("SHOW_MAP"))) {
		    // A SHOW_MAP launch calls initialize() directly, and no splash task is posted.
		    // The window's views are made here first: the status thread that initialize starts
		    // looks views up from its own thread, which would otherwise make them as well,
		    // racing setContentView.
		    getWindow().getDecorView();
		    initialize();
		} else {
		    // The splash task is posted on this activity's main-thread handler, so it runs only
		    // after onCreate returns. The splash layout set below is therefore always in place
		    // first, even though it is set after the post.
		    this.handler.postDelayed(this.splashTask, 1000L);

		    setContentView(R.layout.sw2_splash);

		    // The splash bitmap is optional. When it is null, the layout's own image stays.
		    Bitmap splashBitmap = AssetUtil.loadBitmap("splash");
		    if (splashBitmap != null) {
			ImageView splashView = (ImageView)findViewById(R.id.imgSplash);
			if (splashView != null) {
			    splashView.setImageBitmap(splashBitmap);
			}
		    }
		}

		getMainLooper().getThread();
		Thread.yield();
	    } catch (Exception e) {
		// Any Exception during setup is logged and swallowed, and the activity keeps whatever
		// content was set before the failure. Errors are not caught here and go to the default
		// handler.
		AppContext.logError(e);
	    }
	}

    private String lastQuery = "";
    
    final void initialize() {
        try {
            AppContext.log("START initialize");
            Long now = AppContext.nowMillis();
            Boolean showLogin = false;
            Boolean showMapView = false;
            Boolean captiveSignInMode = false;
            Boolean captiveTermsMode = false;
            Boolean frequentsMode = false;
            Boolean linkMode = false;
            // Actions are matched by suffix, so any package prefix on the action string is
            // accepted.
            if (this.pendingIntent != null && this.pendingIntent.getAction() != null) {
                if (this.pendingIntent.getAction().endsWith("LOGIN")) {
                    showLogin = true;
                }
                if (this.pendingIntent.getAction().endsWith("SHOW_MAP")) {
                    showMapView = true;
                }
                if (this.pendingIntent.getAction().endsWith("CAPTIVE_SIGNIN")) {
                    captiveSignInMode = true;
                }
                if (this.pendingIntent.getAction().endsWith("CAPTIVE_TERMS")) {
                    captiveTermsMode = true;
                }
                if (this.pendingIntent.getAction().endsWith("FREQUENTS")) {
                    frequentsMode = true;
                }
                if (this.pendingIntent.getAction().endsWith("android.intent.action.VIEW")) {
                    linkMode = true;
                }
            }
            // A 30 s poll interval applies while start-up work runs; it drops to 5 s once the
            // activity reports ready further down.
            BxService.setPollInterval(Long.valueOf(30000L));
            core = AppContext.create(this.context);
            appContext = core;
            // onResume ran before the splash created core, so the foreground state is handed on here.
            core.onResumed();
            startStatusThread();
            AppContext.log("Initialize create manager: " + Long.toString(AppContext.nowMillis() - now) + " ms");
            AppContext.log("Initialize tests: " + Long.toString(AppContext.nowMillis() - now) + " ms");
            // Set only when the FirstTime preference is still empty, i.e. the first launch after
            // install or after preferences are cleared.
            Boolean firstLaunch = false;
            // Cut the version name to its first two dot-separated parts for the server URL:
            // "2.3.1" becomes "2.3"; "2.3" and "2" stay as they are.
            String version = AppContext.versionName();
            Integer idx = version.indexOf(".");
            if (idx >= 0 && idx < version.length()) {
                idx = version.indexOf(".", idx + 1);
                if (idx >= 0) {
                    version = version.substring(0, idx);
                }
            }
            // Read before the version check below stores the current build code, so it still holds
            // the previous value for the notification reset later on.
            Integer previousCode = core.prefs().getInt("BuildCode", 0);
            // Compares the full version name, not the shortened one, so a patch release also
            // counts as a new version.
            if (!core.prefs().getString("Version", "").equals(AppContext.versionName())) {
                AppContext.log("New version launched " + AppContext.versionName());
                core.prefsEditor().putString("Version", AppContext.versionName());
                core.prefsEditor().putInt("BuildCode", AppContext.buildCode());
                core.server().setBaseUrl("https://api.service.example/spotwifi." + version + ".php");
                core.prefsEditor().putString("FeedbackDisabled", "resume");
            }
            if (core.prefs().getString("FirstTime", "").length() == 0) {
                AppContext.log("First time launched");
                Boolean firstLaunch2 = true;
                core.prefsEditor().putString("FirstTime", "Started");
                firstLaunch = firstLaunch2;
            }
            core.setSaveNeeded(false);
            AppContext.log("Initialize version check: " + Long.toString(AppContext.nowMillis() - now) + " ms");
            Boolean firstLaunch3 = false;
            // On a first launch outside map mode, the setup markers are cleared so that the
            // first-time check below reports setup as incomplete.
            if (firstLaunch && !showMapView) {
                core.prefsEditor().putString("FirstTimeAcceptedTerms", "");
                core.prefsEditor().putString("FirstTimeRegistered", "");
                core.prefsEditor().putString("FirstTimeIntro", "");
                core.setSaveNeeded(false);
                core.server().resetTerms();
                core.dataStore().setAutoSave(false);
            }
            // The terms check further down reads cacheDirPath and termsChecksum only after this
            // call has run.
            loadTermsState();
            if (showMapView) {
                loadTermsState2();
            } else {
                // Setup counts as incomplete if any of the three setup markers is empty, or if the
                // accepted-terms value differs from cacheDirPath and the stored checksum also
                // differs from termsChecksum; a mismatch in only one of these two does not trigger
                // it.
                if (firstLaunch || core.prefs().getString("FirstTimeAcceptedTerms", "").length() == 0
                    || (!core.prefs().getString("FirstTimeAcceptedTerms", "").equalsIgnoreCase(this.cacheDirPath) && core.prefs().getLong("FirstTimeAcceptedTermsCheckSum", 0) != this.termsChecksum)
                    || core.prefs().getString("FirstTimeRegistered", "").length() == 0
                    || core.prefs().getString("FirstTimeIntro", "").length() == 0) {
                    firstLaunch3 = true;
                }
                AppContext.log("First time accepted terms: " + core.prefs().getString("FirstTimeAcceptedTerms", ""));
                AppContext.log("First time registered: " + core.prefs().getString("FirstTimeRegistered", "") + " " + core.approvalManager().getUsername());
                AppContext.log("First time intro: " + core.prefs().getString("FirstTimeIntro", ""));
            }
            AppContext.log("Initialize first time: " + Long.toString(AppContext.nowMillis() - now) + " ms");
            AppContext.log("Service should be running: " + core.serviceState().toString());
            // While setup is incomplete the background service is stopped and flagged not to run;
            // otherwise the refresh state is switched on.
            if (firstLaunch3) {
                core.setServiceShouldRun(false);
                BxService.stop(this.context);
                AppContext.log("Initialize stop service: " + Long.toString(AppContext.nowMillis() - now) + " ms");
            } else {
                setRefreshState(false, false);
                AppContext.log("Initialize start service: " + Long.toString(AppContext.nowMillis() - now) + " ms");
            }
            if (!showMapView) {
                BxService.setActivityName(this.context.getPackageName() + ".SpotWiFi");
                BxService.setAppTitle(getString(R.string.loading));
                core.notifications().setTextResource(Integer.valueOf(R.string.notification_default_text));
                // The notification level is forced back to TYPE_CALL on an upgrade from a build
                // below 15 to 15 or later, on a first launch, or when the level is LEVEL_HIGH or
                // TYPE_NONE; it is then marked as not user-customized.
                if ((previousCode < 15 && AppContext.buildCode() >= 15) || firstLaunch || core.notifications().getShowLevel() == NotificationService.LEVEL_HIGH || core.notifications().getShowLevel() == NotificationService.TYPE_NONE) {
                    AppContext.log("Reset notification setting to LEVEL_CRITICAL");
                    core.notifications().setShowLevel(NotificationService.TYPE_CALL);
                    core.notifications().setLevelCustomized(false);
                }
                core.notifications().setMuted(false);
                core.signalSettings().setAlertsOn(true);
                core.signalSettings().setWifiAlerts(true);
                core.timers().setPeriodMs(Long.valueOf(300000L));
                core.approvalManager().setAccessLevel(16);
                core.approvalManager().setAutoOffSettings(0L, 300000L);
                core.networkState().setSendAll(true);
                core.approvalManager().setReactToUserIntervention(true);
                
                // String resources give the feature defaults; the "settings" asset read below can
                // override each of them.
                if (getString(R.string.db_wifi_enabled).equals("false")) {
                    this.homeMenuEnabled = false;
                    
                }
                if (getString(R.string.wifi_enabled).equals("false")) {
                    this.isGpsEnabled = false;
                    
                }
                if (getString(R.string.activation_enabled).equals("false")) {
                    this.isSoundOn = false;
                    
                }
                if (getString(R.string.registration_enabled).equals("false")) {
                    this.isWifiEnabled = false;
                    
                }
                // Resource defaults for Wi-Fi enabling, notification level and signal display
                // apply only on a first launch, so later launches keep the user's choices.
                if (firstLaunch) {
                    core.approvalManager().setAllowWifiEnabling(Boolean.valueOf(!getString(R.string.allow_wifi).equals("false")));
                    String level = getString(R.string.notifications);
                    // A value that matches none of these names leaves the notification level
                    // unchanged.
                    if (level.equalsIgnoreCase("none")) {
                        core.notifications().setShowLevel(NotificationService.TYPE_NONE);
                        
                    }
                    else if (level.equalsIgnoreCase("critical")) {
                        core.notifications().setShowLevel(NotificationService.TYPE_CALL);
                        
                    }
                    else if (level.equalsIgnoreCase("minimal")) {
                        core.notifications().setShowLevel(NotificationService.LEVEL_DEFAULT);
                        
                    }
                    else if (level.equalsIgnoreCase("full")) {
                        core.notifications().setShowLevel(NotificationService.LEVEL_HIGH);
                    }
                    core.signalSettings().setSignalShown(Boolean.valueOf(!getString(R.string.show_signal).equals("false")));
                }
                try {
                    core.dataStore();
                    // The asset is applied after the resource defaults. Each optBoolean falls back
                    // to the current value, so a key missing from the JSON keeps whatever was
                    // already set.
                    String settings = AssetUtil.loadText("settings");
                    if (settings.length() > 0) {
                        AppContext.log("Settings: " + settings);
                        JSONObject json = new JSONObject(settings);
                        JSONObject featuresObject = json.optJSONObject("fea");
                        if (featuresObject != null) {
                            this.homeMenuEnabled = featuresObject.optBoolean("sus", this.homeMenuEnabled);
                            this.isGpsEnabled = featuresObject.optBoolean("rad", this.isGpsEnabled);
                            this.isWifiEnabled = featuresObject.optBoolean("not", this.isWifiEnabled);
                            this.isSoundOn = featuresObject.optBoolean("sig", this.isSoundOn);
                        }
                        JSONObject settingsObject = json.optJSONObject("set");
                        if (settingsObject != null) {
                            core.approvalManager().setAllowWifiEnabling(Boolean.valueOf(settingsObject.optBoolean("rad", core.approvalManager().getAllowWifiEnabling())));
                            String level = settingsObject.optString("not", "");
                            // As with the resource value, an empty or unknown level leaves the
                            // current level alone.
                            if (level.equalsIgnoreCase("none")) {
                                core.notifications().setShowLevel(NotificationService.TYPE_NONE);
                                
                            }
                            else {
                                if (level.equalsIgnoreCase("critical")) {
                                    core.notifications().setShowLevel(NotificationService.TYPE_CALL);
                                    
                                }
                                else if (level.equalsIgnoreCase("minimal")) {
                                    core.notifications().setShowLevel(NotificationService.LEVEL_DEFAULT);
                                    
                                }
                                else if (level.equalsIgnoreCase("full")) {
                                    core.notifications().setShowLevel(NotificationService.LEVEL_HIGH);
                                }
                            }
                            core.signalSettings().setSignalShown(Boolean.valueOf(settingsObject.optBoolean("sig", core.signalSettings().isSignalShown())));
                        }
                    }
                } catch (JSONException e2) {
                    // A malformed settings asset is only logged; any values applied before the
                    // parse error stay in effect.
                    AppContext.log("Provisioning: " + e2.toString());
                }
                core.setSaveNeeded(Boolean.valueOf(false));
                AppContext.log("Initialize settings: " + Long.toString(AppContext.nowMillis() - now) + " ms");
            }
            core.locationUpdater().startUpdates(true, true);
            setupLocationOverlay();
            AppContext.log("Initialize update location: " + Long.toString(AppContext.nowMillis() - now) + " ms");
            ArrayList actions = core.actionQueue().pendingActions();
            AppContext.log("Pending actions " + Integer.toString(actions.size()) + " " + core.actionQueue().describeActions(actions));
            AppContext.log("Initialize database: " + Long.toString(AppContext.nowMillis() - now) + " ms");
            // Map mode inflates a different layout without the splash image or tab setup, so
            // lookups below that depend on main_view are guarded by !showMapView.
            if (showMapView) {
                setContentView(R.layout.map_view);
                
            }
            else {
                setContentView(R.layout.main_view);
                Bitmap splashBitmap = AssetUtil.loadBitmap("splash");
                if (splashBitmap != null) {
                    ImageView splashView = (ImageView) findViewById(R.id.splash_image);
                    
                    if (splashView != null) {
                        splashView.setImageBitmap(splashBitmap);
                        
                    }
                }
            }
            this.currentView = findViewById(R.id.status_view);
            View rootBackground = findViewById(R.id.main_background);
            ViewHintUtils.attachHints(rootBackground);
            if (!showMapView) {
                // On a first launch every help overlay is marked as not yet shown.
                if (firstLaunch) {
                    core.prefsEditor().putBoolean("HomeHelpOverlay", false);
                    core.prefsEditor().putBoolean("MapHelpOverlay", false);
                    core.prefsEditor().putBoolean("SettingsHelpOverlay", false);
                    core.prefsEditor().putBoolean("HelpHelpOverlay", false);
                    core.setSaveNeeded(Boolean.valueOf(false));
                }
                selectFirstTab();
                deselectSecondTab();
                deselectFirstButton();
                deselectSecondButton();
                findViewById(R.id.home_tab).setOnLongClickListener(new HomeHelpLongClickListener(this));
                findViewById(R.id.map_tab).setOnLongClickListener(new MapHelpLongClickListener(this));
                findViewById(R.id.setup_tab).setOnLongClickListener(new SettingsHelpLongClickListener(this));
                findViewById(R.id.help_tab).setOnLongClickListener(new HelpOverlayLongClickListener(this));
                ((ImageView) findViewById(R.id.db_info_icon)).setOnClickListener(new NoOpClickListener(this));
            }
            AppContext.log("Initialize main view: " + Long.toString(AppContext.nowMillis() - now) + " ms");
            if (showMapView) {
                // In map mode the main tab bar is hidden but still inflated.
                findViewById(R.id.main_tab).setVisibility(View.INVISIBLE);
            }
            initSearchBar();
            EditText searchText = (EditText) findViewById(R.id.search_bar);
            // The search bar always starts empty, with the clear button and spinner hidden and the
            // label visible.
            searchText.setText("");
            ImageButton searchClearButton = (ImageButton) findViewById(R.id.search_clear);
            searchClearButton.setVisibility(View.INVISIBLE);
            ImageView searchLabel = (ImageView) findViewById(R.id.search_label);
            ProgressBar searchProgress = (ProgressBar) findViewById(R.id.search_progress);
            searchLabel.setVisibility(View.VISIBLE);
            searchProgress.setVisibility(View.INVISIBLE);
            searchText.addTextChangedListener(new SearchTextWatcher(this));
            searchText.setOnKeyListener(new EnterKeyListener(this));
            searchText.setOnFocusChangeListener(new FocusListener(this));
            ((ListView) findViewById(R.id.search_list)).setOnItemClickListener(new SuggestionItemClickListener(this));
            try {
                if (hasMapView()) {
                    MapView map = getMapView();
                    // A map center kept from earlier in this instance is not overwritten by the
                    // map's default.
                    if (this.mapCenter == null) {
                        this.mapCenter = map.getMapCenter();
                    }
                    map.setOnTouchListener(new MapTouchListener(this, map));
                    if (hotspotCache == null) {
                        // While setup is incomplete the hotspot update time is zeroed; otherwise
                        // it comes from the action queue's next run time.
                        if (firstLaunch3) {
                            this.lastUpdateTime = 0L;
                        }
                        else {
                            this.lastUpdateTime = core.actionQueue().nextRunTime();
                        }
                        reloadHotspotMap();
                    }
                    refreshHotspots2();
                }
            }
            catch (Exception e3) {
                AppContext.log(e3.toString());
            }
            AppContext.log("Initialize map view: " + Long.toString(AppContext.nowMillis() - now) + " ms");
            if (!showMapView) {
                populateMenuList();
                AppContext.log("Initialize settings view: " + Long.toString(AppContext.nowMillis() - now) + " ms");
            }
            AppContext.setCallbacks(new SpotWiFiCallbacks(this));
            AppContext.log("Initialize callbacks: " + Long.toString(AppContext.nowMillis() - now) + " ms");
            BxService.onActivityReady();
            BxService.setPollInterval(5000L);
            // A FREQUENTS launch shows the loading dialog, arms a 10 s watchdog and resets the
            // counter before the scan starts.
            if (frequentsMode) {
                showLoadingDialog();
                this.handler.postDelayed(this.connectWatchdog, 10000L);
                this.demoFrequentCount = 0L;
                startScan();
                showMessage(getString(R.string.notify_frequents_text), getString(R.string.notify_frequents_title), new AllowFrequentsClickListener(this), new DisallowFrequentsClickListener(this));
            }
            // While setup is incomplete only the server access check runs; the login, map, link
            // and sign-in paths are skipped.
            if (firstLaunch3) {
                if (showLogin) {
                    // A LOGIN action during setup clears the registered marker so that
                    // registration is asked for again.
                    core.prefsEditor().putString("FirstTimeRegistered", "");
                    core.setSaveNeeded(Boolean.valueOf(false));
                }
                checkServerAccess();
            }
            else {
                showMainView();
                if (showLogin) {
                    showLoginDialog();
                }
                else if (showMapView) {
                    showMap();
                    centerOnMyLocation();
                }
                else if (linkMode) {
                    AppContext.log("Received share via intent");
                    handleShareLink(this.pendingIntent.getData().toString());
                }
                else {
                    this.connectAttempted = false;
                    this.captiveShown = false;
                    this.isEnabled = false;
                    // On a connected Wi-Fi network, sign-in starts when Wi-Fi alerts are on and
                    // the connection state is not CONNECTED, whatever the action. CAPTIVE_TERMS
                    // signs in only with a saved approved name.
                    if (core.wifiState().isConnected()) {
                        if (core.signalSettings().isWifiAlerts() && core.approvalManager().getConnectionState() != ConnectionState.CONNECTED) {
                            startSignIn(false, "");
                        }
                        else if (captiveSignInMode) {
                            startSignIn(false, "");
                        }
                        else if (captiveTermsMode) {
                            String savedName = core.approvalManager().getApprovedName();
                            if (savedName.length() > 0) {
                                startSignIn(false, savedName);
                            }
                        }
                    }
                    else if (captiveSignInMode) {
                        startSignIn(false, "");
                    }
                    runMainLoop();
                }
            }
            // Set only after initialize finishes without an exception; onNewIntent and onResume
            // react to actions and start sign-in only once this is true.
            this.busy = true;
            AppContext.log("END initialize " + Long.toString(AppContext.nowMillis() - now) + " ms");
        }
        catch (Exception e) {
            try {
                // In a debug build an inflation failure just finishes the activity, without the
                // error dialog.
                if ((e instanceof InflateException) && AppContext.isDebug()) {
                    this.activity.finish();
                    return;
                }
            }
            catch (Exception exception) {
            }
            try {
                AppContext.logError(e);
                try {
                    // core is null when the failure happened before AppContext.create, so there is
                    // no session to pause or clear.
                    if (core != null) {
                        core.server().pauseAll();
                        core.server().clearSession();
                    }
                }
                catch (Exception exception) {
                }
                new AlertDialog.Builder(this.context)
                    .setTitle(R.string.app_error_title)
                    .setMessage(R.string.app_error_prompt)
                    .setCancelable(false)
                    .setPositiveButton(R.string.app_error_ok, new FatalDialogClickListener(this))
                    .create().show();
                AppContext.log(">>> Show fatal dialog");
            }
            catch (Exception exception2) {
            }
        }
    }
    
    /**
     * Reads the stored pendingIntent, not the argument, and cancels notification 1007 only for a
     * NO_INTERNET action; any exception is swallowed.
     */
    public void onNoInternet(Intent intent) {
        try {
            if (this.pendingIntent != null && this.pendingIntent.getAction().endsWith("NO_INTERNET")) {
                core.notifications().cancelNotification(Integer.valueOf(1007));
            }
        }
        catch (Exception e) {
        }
    }
    
    @Override
    public void onNewIntent(Intent intent) {
        try {
            // Intents that arrive before initialize has created core are dropped without being
            // stored.
            if (core == null)
                return;
            // Stored so that onResume and onNoInternet see the latest intent.
            this.pendingIntent = intent;
            AppContext.log("NEW INTENT: " + ((this.pendingIntent == null || this.pendingIntent.getAction() == null) ? "Unknown" : this.pendingIntent.getAction()));
            core.handleIntent(intent);
            if (this.busy) {
                // An unfinished sign-in on a connected network takes priority over the intent's
                // own action.
                if (core.signalSettings().isWifiAlerts() && core.wifiState().isConnected() && core.approvalManager().getConnectionState() != ConnectionState.CONNECTED) {
                    startSignIn(false, "");
                }
                else if (this.pendingIntent != null && this.pendingIntent.getAction() != null) {
                    if (this.pendingIntent.getAction().endsWith("CAPTIVE_SIGNIN")) {
                        startSignIn(false, "");
                    }
                    else if (this.pendingIntent.getAction().endsWith("CAPTIVE_TERMS") && core.wifiState().isConnected()) {
                        String savedName = core.approvalManager().getApprovedName();
                        if (savedName.length() > 0) {
                            startSignIn(false, savedName);
                        }
                        else {
                            showMainOrHotspots();
                        }
                    }
                    else {
                        showMainOrHotspots();
                    }
                }
                else {
                    showMainOrHotspots();
                }
                // Checked separately from the branch above, so a FREQUENTS scan also starts after
                // a sign-in was triggered.
                if (this.pendingIntent != null && this.pendingIntent.getAction() != null && this.pendingIntent.getAction().endsWith("FREQUENTS")) {
                    showLoadingDialog();
                    this.handler.postDelayed(this.connectWatchdog, 10000L);
                    this.demoFrequentCount = 0L;
                    startScan();
                    showMessage(getString(R.string.notify_frequents_text), getString(R.string.notify_frequents_title), new AllowFrequentsClickListener(this), new DisallowFrequentsClickListener(this));
                }
            }
            onNoInternet(this.pendingIntent);
        }
        catch (Exception e) {
            AppContext.logError(e);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            View overlay = findViewById(R.id.status_view);
            // The connection UI is redrawn for the new configuration only while the status view is
            // visible.
            if (overlay != null && overlay.getVisibility() == View.VISIBLE) {
                updateConnectionUi(true);
            }
            AppContext.log(">>> Orientation changed");
        } catch (Exception e) {
            AppContext.logError(e);
        }
    }
    
    @Override
    protected void onResume() {
        // Cleared before anything else, even if the rest of onResume throws.
        this.isBusy = false;
        handler.removeCallbacks(pollTask);
        handler.postDelayed(pollTask, checkIntervalMillis);
        try {
            AppContext.log(">>> Resumed");
            startAnalytics();
            if (core != null) {
                core.onResumed();
                // Despite the name, this stays true only when all four setup markers are non-empty
                // and the action is not SHOW_MAP; only then is refresh turned on.
                Boolean firstTime = true;
                if (core.prefs().getString("FirstTime", "").length() == 0 || core.prefs().getString("FirstTimeAcceptedTerms", "").length() == 0 || core.prefs().getString("FirstTimeRegistered", "").length() == 0 || core.prefs().getString("FirstTimeIntro", "").length() == 0) {
                    firstTime = false;
                }
                if (this.pendingIntent != null && this.pendingIntent.getAction() != null && this.pendingIntent.getAction().endsWith("SHOW_MAP")) {
                    firstTime = false;
                }
                if (firstTime) {
                    setRefreshState(true, true);
                }
                setupLocationOverlay();
                startStatusThread();
                View statusView = findViewById(R.id.status_view);
                if (statusView != null) {
                    if (statusView.getVisibility() == 0) {
                        startRefreshThread();
                    }
                    try {
                        // A failure in any of these refresh steps is logged and does not stop the
                        // search, terms and sign-in handling below.
                        resetState();
                        refreshStatusText();
                        refreshSessionInfo();
                        if (currentView == findViewById(R.id.preferencesContainer))
                            refreshPreferencesView();
                        updateConnectionUi(true);
                    }
                    catch (Exception e) {
                        AppContext.logError(e);
                    }
                }
                View searchView = findViewById(R.id.search_view);
                if (searchView != null && searchView.getVisibility() == 0) {
                    startRefreshThread2();
                }
                View termsView = findViewById(R.id.terms_view);
                if (termsView != null && termsView.getVisibility() == 0) {
                    showHomePanel();
                }
                View popupView = findViewById(R.id.popup_window);
                // Same priority as in onNewIntent: an unfinished sign-in on a connected network
                // comes first, then CAPTIVE_SIGNIN or CAPTIVE_TERMS, and only without either does
                // a visible popup restart sign-in.
                if (this.busy && core.signalSettings().isWifiAlerts() && core.wifiState().isConnected() && core.approvalManager().getConnectionState() != ConnectionState.CONNECTED) {
                    startSignIn(false, "");
                }
                else if (this.busy && this.pendingIntent != null && this.pendingIntent.getAction() != null) {
                    if (this.pendingIntent.getAction().endsWith("CAPTIVE_SIGNIN")) {
                        startSignIn(false, "");
                    }
                    else if (this.pendingIntent.getAction().endsWith("CAPTIVE_TERMS")) {
                        if (core.wifiState().isConnected()) {
                            String savedName = core.approvalManager().getApprovedName();
                            if (savedName.length() > 0) {
                                startSignIn(false, savedName);
                            }
                        }
                    }
                }
                else if (popupView != null && popupView.getVisibility() == 0) {
                    startSignIn(false, "");
                }
                
            }
        }
        catch (Exception e) {
            AppContext.logError(e);
        }
        // Called last and outside the try block, so the superclass always runs even when the code
        // above throws.
        super.onResume();
    }

    String statusText = "";

	@Override
	protected void onPause() {
		try {
			AppContext.log(">>> Paused");
			this.pendingIntent = null;
			if (core != null) {
				core.pause();
				saveMapState();
				if (locationOverlay != null)
					locationOverlay.disableMyLocation();
				// Stop the background service when it is not scheduled to run
				if (core.settings().getRefreshInterval().longValue() == Long.MAX_VALUE)
					BxService.stop(this);
				// Drop queued runnables so none of them touch the UI after the activity is paused.
				handler.removeCallbacks(blinkRunnable);
				handler.removeCallbacks(checkTask);
				handler.removeCallbacks(flushTask);
				handler.removeCallbacks(stopTask);
				handler.removeCallbacks(pollTask);
				pauseScanning();
				pauseOverlays();
				pauseMessages();
				pauseSidebar();
			}
			stopAnalytics();
		} catch (Exception ex) {
			AppContext.logException(ex);
		}
		// Set even when the pause steps above throw, so runMainLoop stops doing work while paused.
		isBusy = true;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		try {
			if (core != null) {
				saveMapState();
				if (locationOverlay != null)
					locationOverlay.disableMyLocation();
				if (core.settings().getRefreshInterval().longValue() == Long.MAX_VALUE)
					BxService.stop(this);
				// Map state is saved and location updates stopped before core is torn down, since
				// both depend on it.
				core.destroy();
			}
			AppContext.log("===  SPOTWIFI ui destroyed  ===========================================================================");
			// Closed last so the destroy message above still reaches the log.
			AppContext.closeLog();
		} catch (Exception ex) {
			AppContext.logException(ex);
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				AppContext.log(">>> GO BACK");
				// Back is consumed only when handleBackPressed returns true; otherwise it falls
				// through to the default handling.
				if (handleBackPressed())
					return true;
			}
			// The menu key opens the full sidebar and is still passed on to the superclass.
			if (keyCode == KeyEvent.KEYCODE_MENU)
				btnShowFullSidebar(null);
		} catch (Exception ex) {
			AppContext.logException(ex);
		}
		return super.onKeyDown(keyCode, event);
	}

	public void startAnalytics() {
		try {
			AppContext.log("Start analytics");
			FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
			FlurryAgent.setVersionName(getPackageName());
		} catch (Exception ex) {
			AppContext.logException(ex);
		}
	}

	public void stopAnalytics() {
		try {
			AppContext.log("Stop analytics");
			FlurryAgent.onEndSession(this);
		} catch (Exception ex) {
			AppContext.logException(ex);
		}
	}

	public void logAnalyticsEvent(String event) {
		try {
			FlurryAgent.logEvent(event);
		} catch (Exception ex) {
			AppContext.logException(ex);
		}
	}

	public void setRefreshState(Boolean stop, Boolean delay) {
		// Only a stop request clears the in-flight guard; a plain refresh leaves it set, so no
		// second StartServiceTask starts while one is marked running.
		if (stop)
			cancelled = false;
		// Removing first keeps at most one delayed refresh queued, however often this is called.
		handler.removeCallbacks(refreshTask2);
		if (delay)
			handler.postDelayed(refreshTask2, 1000L);
		else
			startLoadingTask();
	}

	public void startLoadingTask() {
		// cancelled doubles as the in-flight flag: it is set before the task starts and, in this
		// class, cleared only by setRefreshState(true, ...). Requires core to be non-null.
		if (!cancelled) {
			core.setBusy(true);
			cancelled = true;
			new StartServiceTask(this).execute();
		}
	}

	public Boolean isNotLargeScreen(Double inches) {
		return !isScreenAtLeast(inches);
	}

	/**
	 * Test for large screen
	 */
	public Boolean isScreenAtLeast(Double inches) {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Double division avoids integer truncation. A 480x800 screen at 240 dpi gives 2.0 by 3.33
		// inches, a diagonal of about 3.89.
		Double x = (double)dm.widthPixels/dm.densityDpi;
		Double y = (double)dm.heightPixels/dm.densityDpi;
		Double screenInches = Math.sqrt(x*x+y*y);
		return screenInches >= inches;
	}

	public Boolean isLandscape() {
		return !isPortrait();
	}

    public Boolean isPortrait() {
    	Display getOrient = getWindowManager().getDefaultDisplay();
    	Boolean isPortrait = false;
    	// A square screen counts as portrait, so isLandscape is false for it.
    	if (getOrient.getWidth() <= getOrient.getHeight())
    		isPortrait = true;
    	return isPortrait;
    }

    public void showLoadingDialog() {
    	try {
    		BxService.setQuietPeriod(1000L);
    		// A dialog that is no longer showing is dropped and rebuilt; a showing one is reused,
    		// so repeated calls never stack dialogs.
    		if (dialog != null) {
    			if (dialog.isShowing() == false)
    				dialog = null;
    		}
    		if (dialog == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
				// Its own view: contentView is the open dialog's form, which the buttons read after loading.
				View loadingView = inflater.inflate(R.layout.loading, null);
		        dialog.setContentView(loadingView);
	            dialog.show();
    		}
    	} catch (Exception ex) {}
    }

    public void hideLoadingDialog() {
    	try {
    		if (dialog != null) {
    			// The watchdog is removed with the dialog so it cannot fire after loading has
    			// ended.
    			handler.removeCallbacks(connectWatchdog);
				dialog.dismiss();
    			// Cleared so the next showLoadingDialog builds a fresh dialog.
    			dialog = null;
    		}
    	} catch (Exception ex) {}
    }

    public void checkServerAccess() {
    	// Both a network connection and a reachable server are needed to skip the no-internet
    	// view.
    	if (core.connectivity().isOnline() && core.connectivity().canReachServer()) {
	    	AppContext.log(">>> Access to server is verified");
	    	proceedAfterVerify();
    	} else {
    		BxService.setQuietPeriod(3000L);
   	    	AppContext.log(">>> Show no internet view");
   	    	findOrInflateView(R.id.layoutNoInternet, R.layout.no_internet, R.id.layoutHome);
   	    	locationFixed = false;
   	    	selectedIndex = 0;
   	    	new InternetCheckTask(this).execute();

   	    	// Remove before posting so only one delayed check is pending.
   	    	handler.removeCallbacks(connectTask2);
   	    	handler.postDelayed(connectTask2, 2000L);
    	}
    }

    public void btnNoInternetTryAgain(View v) {
    	try {
    		ProgressBar pi = (ProgressBar) findViewById(R.id.pbNoInternet);
    		pi.setVisibility(View.VISIBLE);
    		checkServerAccess();
    	} catch (Exception ex) {
    		AppContext.logException(ex);
    	}
    }

    public void btnNoInternetOk(View v) {
    	try {
    		AppContext.log(">>> Continue without verifying access to ping");
    		// Continues the first-run flow without a verified connection.
    		proceedAfterVerify();
    	} catch (Exception ex) {
    		AppContext.logException(ex);
    	}
    }

    public void proceedAfterVerify() {
    	showTermsIfNeeded();
    }

    /** Show the terms view unless the current terms have already been accepted */
    public void showTermsIfNeeded() {
		// Terms count as accepted only if a name is stored and either the name matches
		// case-insensitively or the stored checksum equals the current one. A missing checksum
		// reads as -1.
		if (core.prefs().getString("FirstTimeAcceptedTerms", "").length() > 0 &&
			(core.prefs().getString("FirstTimeAcceptedTerms", "").equalsIgnoreCase(cacheDirPath) ||
			 core.prefs().getLong("FirstTimeAcceptedTermsCheckSum", -1L) == termsChecksum.longValue())) {
	    	proceedToRegister();
		} else {
			BxService.setQuietPeriod(3000L);
			AppContext.log(">>> Show accept terms view");
			findOrInflateView(R.id.layoutAcceptTerms, R.layout.accept_terms, R.id.layoutHome);
			View mapView = findViewById(R.id.layoutAcceptTerms);

			// Previously accepted terms differ from the current ones
			if (core.prefs().getString("FirstTimeAcceptedTerms", "").length() > 0 &&
				!core.prefs().getString("FirstTimeAcceptedTerms", "").equalsIgnoreCase(cacheDirPath)) {
				TextView tv1 = (TextView) findViewById(R.id.txtAcceptIntro);
				tv1.setTextColor(getResources().getColor(R.color.menu_devider));
				tv1.setText(R.string.terms_have_changed);
			}

			mapView.setVisibility(View.VISIBLE);
			logAnalyticsEvent("first_accept_terms");

			// Fade in this view by transparency
			Animation animation = new AlphaAnimation(0.f, 1.f);
			animation.setDuration(fadeDuration);
			animation.setStartOffset(300L);
			animation.setAnimationListener(new HideFirstViewListener(this));
			mapView.startAnimation(animation);
		}
    }

    public void loadTermsState() {
    	mapLayer = null;
    	cacheDirPath = getString(R.string.terms_of_service);
	    termsChecksum = AssetUtil.checksum(core.readResource(R.raw.tos));

	    // Stored values replace the computed name and checksum when present; the checksum is only
	    // taken if positive. With nothing stored, the defaults make each read return the computed
	    // value.
	    if (core.prefs().getString("FirstTimeAcceptedTerms", cacheDirPath).length() > 0)
	    	cacheDirPath = core.prefs().getString("FirstTimeAcceptedTerms", cacheDirPath);
	    if (core.prefs().getLong("FirstTimeAcceptedTermsCheckSum", termsChecksum) > 0)
	    	termsChecksum = core.prefs().getLong("FirstTimeAcceptedTermsCheckSum", termsChecksum);
    }

    public void btnAcceptTermsFull(View v) {
    	try {
    		AppContext.log(">>> Show full terms");
    		if ("".length() > 0)
    			loadHtmlByResId(R.id.wvTermsTop, "", false);
    		else
    			loadPageByResId(R.id.wvTermsTop, R.raw.tos, false);
    		final View mapView = findViewById(R.id.layoutAcceptTermsTop);
        	mapView.setVisibility(View.VISIBLE);
			logAnalyticsEvent("first_full_terms");

			// Slide the full terms in from the right
			TranslateAnimation translate = new TranslateAnimation(mapView.getWidth(), 0, mapView.getTop(), mapView.getTop());
			translate.setInterpolator(new DecelerateInterpolator());
			translate.setDuration(shortDelayMs);
			mapView.startAnimation(translate);
    	} catch (Exception ex) {
    		AppContext.logException(ex);
    	}
    }

    public void saveTermsAccepted() {
    	try {
	        core.editor().putString("FirstTimeAcceptedTerms", cacheDirPath);
	        // Both the name and the checksum are written so the next showTermsIfNeeded matches on
	        // either one.
	        core.editor().putLong("FirstTimeAcceptedTermsCheckSum", termsChecksum);
	        core.commitPrefs(false);
	    	AppContext.log(">>> Accepted terms " + cacheDirPath.toString() + " " + termsChecksum.toString());
    	} catch (Exception ex) {
    		AppContext.logException(ex);
    	}
    }

    public void btnAcceptTerms(View v) {
    	try {
    		saveTermsAccepted();
	        proceedToRegister();
    	} catch (Exception ex) {
    		AppContext.logException(ex);
    	}
    }

    public void btnAcceptQuit(View v) {
	   try {
   		showMessage2(getString(R.string.exit_message), getString(R.string.exit_message_body),
   				new RejectTermsListener(this));
	   } catch (Exception ex) {
		   AppContext.logException(ex);
	   }
    }

    public void proceedToRegister() {
    	showRegisterIfNeeded();
    }

    /**
     * Show register view unless it has been suppressed by configuration variable or
     * registration has already been done or skipped.
     */
    public void showRegisterIfNeeded() {
    	// The configuration value is compared case-sensitively with "false".
    	if (getString(R.string.auto_create_account).equals("false") || core.prefs().getString("FirstTimeRegistered", "").length() > 0) {
    		if (getString(R.string.auto_create_account).equals("false") && core.prefs().getString("FirstTimeRegistered", "").length() == 0) {
    	        // Marking the account as NotAllowed makes the non-empty check above skip this view
    	        // on later runs.
    	        core.editor().putString("FirstTimeRegistered", "NotAllowed");
    	        core.commitPrefs(false);
    		}
    		continueToIntro();
    	} else {
			BxService.setQuietPeriod(3000L);
			AppContext.log(">>> Show register view");
			findOrInflateView(R.id.layoutRegisterFirstTime, R.layout.register_first_time, R.id.layoutHome);
			View mapView = findViewById(R.id.layoutRegisterFirstTime);

			TextView nt = (TextView) findViewById(R.id.txtFirstRegName);
			EditText et = (EditText) findViewById(R.id.txtFirstRegEmail);
			TextView pt = (TextView) findViewById(R.id.txtFirstRegPassword);
			ToggleButton tb = (ToggleButton) findViewById(R.id.tbFirstRegistration);
			tb.setChecked(false);
            tb.setOnClickListener(new FirstRegisterToggleListener(this));

			nt.setText(getUserName());
			et.setText(getAccountEmail());
			bindTextWatcher(et);

			pt.setText(core.settings().getPassword());

			mapView.setVisibility(View.VISIBLE);
			logAnalyticsEvent("first_register");

			// Fade in this view by transparency
			Animation animation = new AlphaAnimation(0.f, 1.f);
			animation.setDuration(fadeDuration);
			animation.setStartOffset(300L);
			animation.setAnimationListener(new RegisterFadeListener(this));
			mapView.startAnimation(animation);

			Intent intent = this.getIntent();
			if (intent != null) {
				// An intent action ending in LOGIN opens the login dialog on top of the register
				// view.
				if (intent.getAction() != null && intent.getAction().endsWith("LOGIN"))
					showLoginDialog();
			}
    	}
    }

    public void btnRegister(View v) {
    	try {
    		TextView nt = (TextView) findViewById(R.id.txtFirstRegName);
    		TextView et = (TextView) findViewById(R.id.txtFirstRegEmail);
    		TextView pt = (TextView) findViewById(R.id.txtFirstRegPassword);

    		String name = nt.getText().toString().trim();
    		String email = et.getText().toString().trim();
    		String password = pt.getText().toString().trim();

    		// Checks run in order and only the first failure is shown. Values are trimmed, so
    		// whitespace alone counts as empty.
    		if (name.length() == 0)
    			Toast.makeText(this, getString(R.string.invalidname), Toast.LENGTH_SHORT).show();
    		else if (email.length() == 0)
    			Toast.makeText(this, getString(R.string.invalidemail), Toast.LENGTH_SHORT).show();
    		else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches())
    			Toast.makeText(this, getString(R.string.invalidemail2), Toast.LENGTH_SHORT).show();
    		else if (password.length() == 0)
    			Toast.makeText(this, getString(R.string.invalidpassword), Toast.LENGTH_SHORT).show();
    		else {
        		View view = inflateView(R.layout.register);

        		TextView nt1 = (TextView)view.findViewById(R.id.txtFirstRegName);
        		TextView et1 = (TextView)view.findViewById(R.id.txtFirstRegEmail);
        		TextView pt1 = (TextView)view.findViewById(R.id.txtFirstRegPassword);

        		// The confirmation copy is disabled and greyed so the user can only confirm or go
        		// back, not edit.
        		nt1.setEnabled(false);
        		nt1.setTextColor(Color.parseColor("#808080"));

        		et1.setEnabled(false);
        		et1.setTextColor(Color.parseColor("#808080"));

        		pt1.setEnabled(false);
        		pt1.setTextColor(Color.parseColor("#808080"));

        		ToggleButton tb = (ToggleButton) view.findViewById(R.id.tbFirstRegistration);
        		tb.setChecked(false);
        		tb.setOnClickListener(new RegisterToggleListener(this));

        		nt1.setText(name);
        		et1.setText(email);
        		pt1.setText(password);

        		showDialog(getString(R.string.confirm_registration_header), view);
    		}

    	} catch (Exception ex) {
    		AppContext.logException(ex);
    	}
    }

    public void btnRegisterFirstTime(View v) {
    	try {
    		TextView nt = (TextView) findViewById(R.id.txtFirstRegName);
    		TextView et = (TextView) findViewById(R.id.txtFirstRegEmail);
    		TextView pt = (TextView) findViewById(R.id.txtFirstRegPassword);

    		String name = nt.getText().toString().trim();
    		String email = et.getText().toString().trim();
    		String password = pt.getText().toString().trim();

    		if (name.length() == 0)
    			Toast.makeText(this, getString(R.string.invalidname), Toast.LENGTH_SHORT).show();
    		else if (email.length() == 0)
    			Toast.makeText(this, getString(R.string.invalidemail), Toast.LENGTH_SHORT).show();
    		else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches())
    			Toast.makeText(this, getString(R.string.invalidemail2), Toast.LENGTH_SHORT).show();
    		else if (password.length() == 0)
    			Toast.makeText(this, getString(R.string.invalidpassword), Toast.LENGTH_SHORT).show();
    		else {
                // The loading dialog is shown before the task starts so the user cannot submit
                // twice while it runs.
                showLoadingDialog();
                new RegistrationTask2(this, name, email, password).execute();
    		}

    	} catch (Exception ex) {
    		AppContext.logException(ex);
    	}
    }

    public void btnSkipRegister(View v) {
    	try {
	        // Any non-empty value keeps the register view from showing again.
	        core.editor().putString("FirstTimeRegistered", "Skipped");
	        core.commitPrefs(false);
	    	continueToIntro();
    	} catch (Exception ex) {
    		AppContext.logException(ex);
    	}
    }

    public void btnLoginRegister(View v) {
       	try {
			showLoginDialog();
       	} catch (Exception ex) {
    		AppContext.logException(ex);
    	}
    }

    public void continueToIntro() {
    	showIntroIfNeeded();
    }

    /**
     * Check if we need to show tutorial screen. If not proceed to home
    */
    public void showIntroIfNeeded() {
    	// Schedules a refresh one second out without clearing the in-flight guard, so it is
    	// skipped if a StartServiceTask is already marked running.
    	setRefreshState(false, true);

		if (core.prefs().getString("FirstTimeIntro", "").length() > 0) {
	    	showMainOrHotspots();
		} else {
			BxService.setQuietPeriod(3000L);
	    	AppContext.log(">>> Show intro view");
			findOrInflateView(R.id.layoutIntro, R.layout.intro, R.id.layoutHome);
			// Fade in this view by transparency
			View mapView = findViewById(R.id.layoutIntro);
			mapView.setVisibility(View.VISIBLE);
			logAnalyticsEvent("first_tutorial_intro");
			Animation animation = new AlphaAnimation(0.f, 1.f);
			animation.setDuration(fadeDuration);
			animation.setAnimationListener(new IntroFadeListener(this));
			mapView.startAnimation(animation);
		}
    }

    public void btnIntroTutorial(View v) {
    	try {
    		AppContext.log(">>> Show tutorial view");
        	setupTutorial();
    	} catch (Exception ex) {
    		AppContext.logException(ex);
    	}
    }

    public void btnIntroSkip(View v) {
    	try {
    		AppContext.log(">>> Skip tutorial");
	        // Any non-empty value keeps the intro from showing again.
	        core.editor().putString("FirstTimeIntro", "Skipped");
	        core.commitPrefs(false);

	    	showMainOrHotspots();
    	} catch (Exception ex) {
    		AppContext.logException(ex);
    	}
    }

    /** Show main view, then offer hotspot download if no favorites are stored */
    public void showMainOrHotspots() {
    	showMainView();
    	// With no stored favorites the user is asked for a location before the main loop runs.
    	if (core.store().getFavorites().size() == 0)
    		showDownloadHotspotsDialog();
    	else
    	    runMainLoop();
    }

    /** Use the account location if known, otherwise ask the user to name a location */
    public void showDownloadHotspotsDialog() {
	    Boolean allowed = core.account().isPaid() || core.account().isDeveloper();
	    if (allowed && core.account().hasLocation()) {
	        core.settings().setLocation(core.account().getLatitude(), core.account().getLongitude(), 0L, core.settings().getSearchRadius());
	        // Backdates the last download so that lastDownloadTime plus the download interval
	        // lands one hour from now. With an interval of 86400000 ms the stored time is now
	        // minus 82800000 ms.
	        core.settings().setLastDownloadTime(AppContext.now() - core.settings().getDownloadInterval() + 3600000L, true);

	    	runMainLoop();
	    } else {
			View searchHotspotsView = inflateView(R.layout.dialog_search_hotspots);
			TextView tv1 = (TextView)searchHotspotsView.findViewById(R.id.txtPromptLocation);
			// Paid and developer accounts without a stored location get a different prompt than
			// standard accounts.
			tv1.setText((allowed) ? getString(R.string.enter_hotspot_prompt) : getString(R.string.standard_prompt));
			TextView tv2 = (TextView)searchHotspotsView.findViewById(R.id.txtPromptLocation2);

			tv2.setText((allowed) ? getString(R.string.free_account) : getString(R.string.paid_account));
	    	showDialog(getString(R.string.name_your_location), searchHotspotsView);
	    }
    }

    /** Handle completion of name location */
    public void btnDownloadHotspotsOk(View v) {
	   try {
			View view = getMessageView();

			TextView tv1 = (TextView)view.findViewById(R.id.txtLocation);
			String query = tv1.getText().toString().trim();

			if (query.length() == 0)
				Toast.makeText(this, getString(R.string.invalid_query), Toast.LENGTH_SHORT).show();
			else {
				ArrayList favs = new ArrayList();

				ArrayList results = core.account().search(query, true, 0.0, 0.0);
				// Names are added in result order, so a list index also indexes results in the
				// listener.
				for (SearchResult entry : (ArrayList<SearchResult>)results)  {
					favs.add(entry.address);
				}

				if (favs.size() == 0) {
					showMessage(getString(R.string.no_hotspots_match));
				} else {
					showTitledList(getString(R.string.select_a_network), favs,
	                       new NetworkSelectDialogListener(this, results));
				}
			}
	   } catch (Exception ex) {
		   AppContext.logException(ex);
	   }
    }

    /** Skip naming a location */
    public void btnDownloadHotspotsCancel(View v) {
	   try {
		    // Skipping still starts the main loop, with no location set.
		    dismissDialog();
		    runMainLoop();
	   } catch (Exception ex) {
		   AppContext.logException(ex);
	   }
    }

    public void runMainLoop() {
    	try {
    		// Does nothing while the activity is paused.
    		if (isBusy)
    			return;

		    // Connection prompts are stale once Wi-Fi is down, so they are dismissed before the
		    // showing check below.
		    if (!core.wifi().isConnected()) {
		    	if (isMessageShowing(getString(R.string.no_internet_connection)))
		    		dismissMessage();
		    	if (isMessageShowing(getString(R.string.connect_to_hotspot_message)))
		    		dismissMessage();
		    	if (isMessageShowing(getString(R.string.connection_refused_message)))
		    		dismissMessage();
		    }

		    // Only one prompt at a time: any open dialog or message defers the rest of this pass.
		    if (isDialogShowing() || isAnyMessageShowing())
		    	return;

		    SessionInfo startup = core.store().getSession("start");
		    if (startup != null && startup.token.length() > 0) {
		    	// Saving with an empty message makes the startup message show only once.
		    	core.store().saveSession(startup.name, "", startup.data, startup.extra);
		    	showMessageAndThen(startup.token, new RefreshClickListener(this));
		    } else {
			    core.scheduler().runPending();

			    // Serve the first pending approval, if any
			    for (ApprovalRecord record : (ArrayList<ApprovalRecord>)core.store().getApprovals())
		    		if (record.active) {

		    			Long id = record.id;
		    			String url = record.url;

		    			// Only the first active approval is served per call. One with an empty
		    			// message is removed, and the next approval waits for a later pass.
		    			if (record.message.trim().length() == 0) {
		    				core.store().removeApproval(id);
		    				return;
		    			} else if (url.length() > 0)
		    				showMessageWithButtons(record.message.trim(), "",
		    						R.string.cancel, R.string.proceed, 0, 0,
		    						new OpenUrlClickListener(this, url),
		    						new RemoveItemClickListener(this, id), null, null);
		    			else
		    				showMessageAndThen(record.message, new DeleteItemClickListener(this, id));
		    			return;
		    		}

	    		try {
		    		ClipboardManager manager = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
		    		if (manager.hasText()) {
		    			String text = manager.getText().toString();
		    			if (isShareLink(text)) {
		    				// Clearing the clipboard stops the same link from being handled on the
		    				// next pass.
		    				manager.setText(""); // Clear the shared link from the clipboard
		    				AppContext.log("Received share via clipboard");
			    	    	handleShareLink(text);
		    			}
		    		}
	    		} catch (Exception z) {
	    			AppContext.logException(z);
	    		}

		    	if (core.wifi().isConnected()) {
			    	SpotSettings s = getCurrentHotspot();
			    	// Gate, open and shared hotspots are treated like no hotspot at all for the
			    	// no-internet prompt.
			    	SpotSettings g = (s != null && (s.type.intValue() == HotspotType.GATE || s.type.intValue() == HotspotType.OPEN ||
			    						   	s.type.intValue() == HotspotType.SHARED)) ? null : s;

			    	// connectAttempted limits this prompt to once until the flag is cleared again.
			    	if (core.settings().getConnectionState() == ConnectionState.NO_INTERNET && g == null && !connectAttempted) {
			    		connectAttempted = true;
			    		showMessage2(getString(R.string.no_internet_connection),
			    				getString(R.string.standard_no_internet_body),
			    				new AddDayPassClickListener(this));
			    	}
			    	// While connected, the scan and home-view steps below are skipped.
			    	return;
		    	}

			    if (core.scanner().isReady()) {
			    	if ((connectionState == ConnectionState.NOT_CONNECTED || connectionState == ConnectionState.SCANNING) && this.isSyncing) {
			    		// Zeroing the timestamp makes the hotspot check below pass immediately, so
			    		// a sync that is still scanning refreshes the home view on the next pass.
			    		demoFrequentCount = 0L;
			    	} else if (core.wifi().isConnected() && core.wifi().isAuthenticated())
				    	this.isSyncing = false;

			    	hotspotsFound = core.scanner().getHotspots(false);

			    	// Home view is re-shown at most once per pollInterval while hotspots are
			    	// found. With pollInterval 300000 and a last show at time t, the next show
			    	// waits until after t + 300000; a demoFrequentCount of 0 lets the next scan
			    	// show it at once.
			    	if (hotspotsFound.size() > 0 && this.demoFrequentCount < AppContext.now() - pollInterval) {
			    		demoFrequentCount = AppContext.now();
			    		showHomeView();
						hideLoadingDialog();
			    	} else if (hotspotsFound.size() > 0) {
			    		return;
			    	} else
			    		this.isSyncing = false;
				} else
			    	return;
		    }
    	} catch (Exception ex) {
    		AppContext.logException(ex);
    	}
    }

    public void showMainView() {
    	// Sidebar animation stays off while the main view is being built.
    	allowSidebarAnim = false;
    	BxService.setQuietPeriod(3000L);
    	handler.removeCallbacks(blinkRunnable);
    	// Posted with zero delay, it runs after this method returns rather than inline.
    	handler.postDelayed(blinkRunnable, 0L);
    	initMap();
    	initSidebar();
    	initToolbar();
    	showSidebar();
    	refreshHotspots();
    	AppContext.log(">>> Show main view");
    	View mapView = findViewById(R.id.main_view);
    	// Brought to the front before fading in so it draws above the first-run views.
    	mapView.bringToFront();
    	mapView.setVisibility(View.VISIBLE);
    	logAnalyticsEvent("home_view");
    	// Fade in this view by transparency
    	Animation animation = new AlphaAnimation(0.f, 1.f);
    	animation.setDuration(fadeDuration);
    	animation.setStartOffset(300L);
    	animation.setAnimationListener(new HideLoadingViewListener(this));
    	mapView.startAnimation(animation);
    	startHomeUpdates();
    }

    public void btnGoBack(View v) {
    	try {
    		// The result is ignored because there is no key event to fall through to.
    		handleBackPressed();
    	} catch (Exception ex) {
    		AppContext.logException(ex);
    	}
    }

    // Map-only launches do not check the first-run setup, so the accepted terms are only logged.
    public void loadTermsState2() {
    	AppContext.log("First time accepted terms: " + core.prefs().getString("FirstTimeAcceptedTerms", "") + " (map only)");
    }

    /** The map comes back to the center it had when the activity was last paused. */
    public void initMap() {
    	try {
    		MapView map = getMapView();
    		if (map != null && mapCenter != null)
    			map.getController().setCenter(mapCenter);
    		setupLocationOverlay();
    	} catch (Exception ex) {
    		AppContext.logException(ex);
    	}
    }

    // The sidebar starts closed, with Home as its selected entry.
    public void initSidebar() {
    	try {
    		findViewById(R.id.SidebarPanel).setVisibility(View.GONE);
    		findViewById(R.id.SidebarBkgnd).setVisibility(View.GONE);
    		selectFirstButton();
    		deselectSecondButton();
    	} catch (Exception ex) {
    		AppContext.logException(ex);
    	}
    }

    // The tab bar starts on Home.
    public void initToolbar() {
    	selectFirstTab();
    	deselectSecondTab();
    }

    /**
     * The status thread first ran before the main view existed, so it is started anew; from here
     * on it keeps Home's status current.
     */
    public void startHomeUpdates() {
    	try {
    		// Home's details (status icon, retry line) are read from the first status update on.
    		loadLayout(R.id.mainFlipper, R.layout.home);
    		showParentView(findViewById(R.id.home_view));
    		stopStatusThread();
    		startStatusThread();
    		showHomeHelpOverlay();
    	} catch (Exception ex) {
    		AppContext.logException(ex);
    	}
    }

    /**
     * Fills the settings menu. The order fixes the positions MenuItemClickListener receives, and
     * the rows it skips for the developer_mode and donate_button_visible flags are left out here.
     */
    public void populateMenuList() {
    	ListView settingsList = (ListView) findViewById(R.id.settings_list);
    	if (settingsList != null) {
    		ArrayList items = new ArrayList();
    		items.add(getString(R.string.menu_networks));
    		if (!getString(R.string.developer_mode).equals("false"))
    			items.add(getString(R.string.menu_account));
    		items.add(getString(R.string.menu_preferences));
    		items.add(getString(R.string.app_share));
    		if (!getString(R.string.donate_button_visible).equals("false"))
    			items.add(getString(R.string.app_contact_us));
    		items.add(getString(R.string.menu_send_log));
    		items.add(getString(R.string.menu_development));
    		settingsList.setAdapter(new ListItemAdapter(this, context, R.layout.list_row, items));
    		settingsList.setOnItemClickListener(new MenuItemClickListener(this));
    	}
    }

    // Settings entry 0: the networks screen.
    public void adjustScrollLayout() { showChildView(findViewById(R.id.networks_view), currentView); }

    public Boolean isSidebarItemAvailable() { return !getString(R.string.developer_mode).equals("false"); }

    public void refresh() { runMainLoop(); }

    // The main loop re-runs every checkIntervalMillis while the activity is resumed.
    public void periodicUpdate() {
    	runMainLoop();
    	handler.removeCallbacks(pollTask);
    	if (!this.isBusy) handler.postDelayed(pollTask, checkIntervalMillis);
    }

	private static HashMap HOTSPOT_CACHE = null;

	// --- State & constants ---
	Handler h = new Handler();
	private Long	ANIM_DURATION = 600L;

	Dialog helpDialog = null;
	Integer iAdjustments = 0;
	Dialog progressDialog = null;
	String sDialogKey = "";
	private Boolean bDependencyCheckPassed = true;

	// slide-in panel controls
	private View.OnClickListener positiveForwardListener = null;
	private View.OnClickListener upgradeListener = null;

	private ArrayList arrDialogStack = new ArrayList<>();

	// --- Persistent references ---
	private ArrayList arrHotspots = new ArrayList<>();
	private ArrayList arrCancelStack = new ArrayList<>();

	private String sPendingSsid = "";

	ArrayList APP_ALERTS = null;
	CheckHomeThread dm = null;
	ArrayList arrOverlayItems = null;
	
	private LinkedHashMap hmSettings = null;
	private ConnectionState lastState = ConnectionState.NONE;

	private Long lastTime = 0L;

	private String sNetworkName = "";
	private String sBssid = "";
	private CharSequence sDetail = "";
	private String sFooter = "";
	private String sAccountName = "";
	private String sAccountEmail = "";

	// --- Control ---
	String sNetworkPassword = "";
	String sLastDetail = "";
	String sPassword = "";
	String sSelectedTab = "";
	private Long lConnectingSince = 0L;
	private Long lRefreshLimit = 20000L;
	private String sLogoText = "";
	private Integer iPanelIndex = 0;

	Long lInterruptedSleep = 2000L;
	private Long lAllowWarningTester = 10000L;
	private Long lLastConnectivityCheck = 0L;

	private Integer iTutorialPanel = 1; 

	private Double iMaxLevel = 4.25;

	private Double iMinLevel = 5.0;

	// forces the next status refresh even when it would otherwise be skipped
	private Boolean bForceUpdate = false;

	// --- Handlers & runnables ---
	private Runnable r2 = new PeriodicUpdateRunnable(this);
	private Runnable runner = new UpdateStatusRunnable(this);
	private Runnable warningTester = new LoadDataRunnable(this);
	
	/** Back button handler; returns true if it closed a panel. */
	public Boolean handleBackPressed() {		
		// Checks run in a fixed priority order. Each branch closes one layer and returns true, so
		// the topmost open panel is the one dismissed.
		try {
			// When the launching intent's action ends with SHOW_MAP, back finishes the activity at
			// once and returns false.
			if (pendingIntent != null && pendingIntent.getAction() != null && pendingIntent.getAction().endsWith("SHOW_MAP")) {
				activity.finish();
				return false;
			}
			View dialogCancellable = this.findViewById(R.id.share_qr_code);
			View about = this.findViewById(R.id.log_view);
			View menu = this.findViewById(R.id.accept_terms_full);
			View tutorial = this.findViewById(R.id.tutorial_view);
			View homeMenu = this.findViewById(R.id.home_menu);
			View homeMenuOption1 = this.findViewById(R.id.map_menu);
			View homeMenuOption2 = this.findViewById(R.id.hotspots_menu);
			View promo = this.findViewById(R.id.menu_background_cover);
			// The promo layer closes together with the home menu and both of its options.
			if (promo != null && promo.getVisibility() == View.VISIBLE) {
				promo.setVisibility(View.INVISIBLE);
				homeMenu.setVisibility(View.INVISIBLE);
				homeMenuOption1.setVisibility(View.INVISIBLE);
				homeMenuOption2.setVisibility(View.INVISIBLE);
				return true;
			}
			else if (dialogCancellable != null && dialogCancellable.getVisibility() == View.VISIBLE) {
				dialogCancellable.setVisibility(View.GONE);
				return true;
			}
			else if (about != null && about.getVisibility() == View.VISIBLE ) {
				about.setVisibility(View.INVISIBLE);
				return true;
			}
			else if (menu != null && menu.getVisibility() == View.VISIBLE) {
				// Updates are postponed for 1000 ms, which covers the 600 ms slide.
				BxService.postponeUpdates(1000L);
				// Slides the menu right by its own width while keeping its vertical position.
				TranslateAnimation frightAnim = new TranslateAnimation(0, menu.getWidth(), menu.getTop(), menu.getTop());
				frightAnim.setInterpolator(new AccelerateInterpolator());
				frightAnim.setDuration(ANIM_DURATION);
				frightAnim.setAnimationListener(new HideGivenViewAnimationListener(this, menu));
				menu.startAnimation(frightAnim);
				return true;
			}
			else if (tutorial != null && tutorial.getVisibility() == View.VISIBLE) {
				// Past the first tutorial page, back steps one page left. On the first page the
				// tutorial closes only when allowSidebarAnim is set; otherwise the checks below
				// continue.
				if (iTutorialPanel > 1) {
					btnTutorialLeft(null);
					return true;
				}
				else if (allowSidebarAnim){
					tutorial.setVisibility(View.INVISIBLE);
					return true;
				}
			}
			View popupFrame = this.findViewById(R.id.full_sidebar);
			View status = this.findViewById(R.id.home_view);
			View statsCanvas = this.findViewById(R.id.data_usage_panel);
			View statusDetailPanel = this.findViewById(R.id.frequents_view);
			View statusOptionsPanel = this.findViewById(R.id.signin_view);
			View detailFrame = this.findViewById(R.id.map_view);
			View settingsFrame = this.findViewById(R.id.NetworkPanel);
			View hotspotList = this.findViewById(R.id.homePanelView);
			View detailContent = this.findViewById(R.id.map_hotspots_panel);
			View accountsFrame = this.findViewById(R.id.networks_view);
			View serversFrame = this.findViewById(R.id.account_view);
			View approvedFrame = this.findViewById(R.id.preferences_view);
			View networksFrame = this.findViewById(R.id.share_view);
			View logsFrame = this.findViewById(R.id.contact_us_view);
			View overlayPanel = this.findViewById(R.id.about_view);
			View overlayContent = this.findViewById(R.id.terms_view);
			View testServerFrame = this.findViewById(R.id.development_view);
			View hotspotDetails = this.findViewById(R.id.faq_view);
			if (isProfileScrolled()) {
				closeProfile();
				return true;
			}
			if (isMenuScrolled()) {
				closeMenu();
				return true;
			}
			if (overlayPanel != null && overlayContent != null
					&& overlayPanel.getVisibility() == View.VISIBLE && overlayContent.getVisibility() == View.VISIBLE) {
				closeOverlay();
				return true;
			}
			if (status != null && status.getVisibility() == View.VISIBLE) {
				if (statusDetailPanel != null && statusDetailPanel.getVisibility() == View.VISIBLE) {
					updateStatusView();
					return true;
				}
				else if (statusOptionsPanel != null && statusOptionsPanel.getVisibility() == View.VISIBLE) {
					updateStatusView();
					return true;
				}
				else if (overlayPanel != null && overlayPanel.getVisibility() == View.VISIBLE) {
					updateStatusView();
					return true;
				}
			}
			if (detailFrame != null && detailFrame.getVisibility() == View.VISIBLE
					&& detailContent != null && detailContent.getVisibility() == View.VISIBLE) {
				hideDetailPanel();
				return true;
			}
			if (settingsFrame != null && settingsFrame.getVisibility() == View.VISIBLE) {
				if (accountsFrame != null && accountsFrame.getVisibility() == View.VISIBLE) {
					hideSettingsPanel();
					return true;
				}
				else if (serversFrame != null && serversFrame.getVisibility() == View.VISIBLE) {
					hideSettingsPanel();
					return true;
				}
				else if (approvedFrame != null && approvedFrame.getVisibility() == View.VISIBLE) {
					hideSettingsPanel();
					return true;
				}
				else if (networksFrame != null && networksFrame.getVisibility() == View.VISIBLE) {
					hideSettingsPanel();
					return true;
				}
				else if (logsFrame != null && logsFrame.getVisibility() == View.VISIBLE) {
					hideSettingsPanel();
					return true;
				}
				else if (testServerFrame != null && testServerFrame.getVisibility() == View.VISIBLE) {
					hideSettingsPanel();
					return true;
				}
			}
			if (hotspotList != null && hotspotList.getVisibility() == View.VISIBLE) {
				if (hotspotDetails != null && hotspotDetails.getVisibility() == View.VISIBLE) {
					hideNetworksPanel();
					return true;
				}
				else if (tutorial != null && tutorial.getVisibility() == View.VISIBLE) {
					hideNetworksPanel();
					return true;
				}
				else if (overlayPanel != null && overlayPanel.getVisibility() == View.VISIBLE) {
					hideNetworksPanel();
					return true;
				}
				else if (overlayContent != null && overlayContent.getVisibility() == View.VISIBLE) {
					hideNetworksPanel();
					return true;
				}
			}
			// Reaching this point always closes the home menu, even when a later branch handles
			// the press.
			hideHomeMenu();
			if (popupFrame != null && popupFrame.getVisibility() == View.VISIBLE) {
				buttonHidePopups();
				return true;
			}
			else if (status != null && status.getVisibility() == View.VISIBLE
					&& statsCanvas != null && statsCanvas.getVisibility() == View.VISIBLE) {
				updateStatusView();
				return true;
			}
			else if (status != null && status.getVisibility() != View.VISIBLE) {
				updateStatusView();
				return true;
			}
			else {
				// The activity finishes, yet the method still returns false, as it also does after
				// any caught exception.
				activity.finish();
			}
		}
		catch (Exception e) {
			AppContext.error(e);
		}
		return false;
	}

	/** The account screen slides over the settings menu; back slides it away again. */
	public Boolean isProfileScrolled() {
		View profile = findViewById(R.id.dryAccount);
		return profile != null && profile == currentView;
	}

	public void closeProfile() { hideChildView(findViewById(R.id.dryAccount), findViewById(R.id.NetworkPanel)); }

	/** The sidebar menu slides over the screen; back closes it. */
	public Boolean isMenuScrolled() {
		View menu = findViewById(R.id.SidebarPanel);
		return menu != null && menu.getVisibility() == View.VISIBLE;
	}

	public void closeMenu() { hideSidebar(); }

	// The overlay's content closes first; its panel goes with the next back.
	public void closeOverlay() {
		findViewById(R.id.terms_view).setVisibility(View.INVISIBLE);
	}

	// The map without the hotspot list, as showMap leaves it when the list is shown.
	public void hideDetailPanel() { showMap(); }

	/** A settings screen slides back to the settings menu. */
	public void hideSettingsPanel() {
		View menu = findViewById(R.id.NetworkPanel);
		if (currentView != null && currentView != menu)
			hideChildView(currentView, menu);
	}

	/** A help screen slides back to the help menu. */
	public void hideNetworksPanel() {
		View menu = findViewById(R.id.homePanelView);
		if (currentView != null && currentView != menu)
			hideChildView(currentView, menu);
	}

	// Closes the pop-ups of the home screen.
	public void buttonHidePopups() {
		Integer[] popups = { R.id.full_sidebar, R.id.home_actions_popup, R.id.homePopUnconfigure };
		for (Integer id : popups) {
			View popup = findViewById(id);
			if (popup != null && popup.getVisibility() == View.VISIBLE)
				popup.setVisibility(View.INVISIBLE);
		}
	}

	// Ensure the worker thread is running
public void startStatusThread() {
	// A thread is created only when none is held. Stopping sets the field to null, so the next
	// call creates a new one.
	if (dm == null) {
		dm = new CheckHomeThread(this);
		if (dm != null) dm.start();
	}
}

// Stop the worker thread
public void stopStatusThread() {
	if (dm != null) {
		// Interrupt failures are ignored, and the reference is cleared either way.
		try { dm.interrupt(); } catch (Exception ignore) {}
		dm = null;
	}
}

public void updateStatusView() {
	buttonHidePopups();

	hideHomeMenu();
	View status = this.findViewById(R.id.home_view);
	View overlayPanel = this.findViewById(R.id.about_view);
	View statusDetailPanel = this.findViewById(R.id.frequents_view);
	View statusOptionsPanel = this.findViewById(R.id.signin_view);
	View statusStats = this.findViewById(R.id.home_current_status);
	View statsCanvas = this.findViewById(R.id.data_usage_panel);
	TextView tv = (TextView) this.findViewById(R.id.home_title);

	// Find the visible sub-panel to return from: overlay first, then options, then details
	if (statusDetailPanel == null || statusDetailPanel.getVisibility() != View.VISIBLE) {
		statusDetailPanel = null;
	}
	if (statusOptionsPanel == null || statusOptionsPanel.getVisibility() != View.VISIBLE) {
		statusOptionsPanel = statusDetailPanel;
	}
	if (overlayPanel == null || overlayPanel.getVisibility() != View.VISIBLE) {
		overlayPanel = statusOptionsPanel;
	}
	
	if (overlayPanel != null && status.getVisibility() == View.VISIBLE) {
		switchPanel(overlayPanel, status);
		showOverlay(status, true);
	}
	else if (status.getVisibility() == View.VISIBLE && statsCanvas.getVisibility() == View.VISIBLE) {
		statusStats.setVisibility(View.VISIBLE);
		statsCanvas.setVisibility(View.GONE);
		tv.setText(R.string.home_status_title);
	}
	else if (status.getVisibility() != View.VISIBLE) {
		// Not visible: update the status window and bring it into view
		tv.setText(R.string.home_status_title);
		statusStats.setVisibility(View.VISIBLE);
		statsCanvas.setVisibility(View.GONE);
		showOverlay(status, true);
		// The status view is filled in before showParentView brings it into view.
		prepareStatusView();
		updateUi();
		updateDetails();
		updateContent(false);
		showParentView(status);
	}
	// Removing first keeps a single pending check, rescheduled lAllowWarningTester (10000 ms) from
	// now.
	h.removeCallbacks(warningTester);
	h.postDelayed(warningTester, lAllowWarningTester);
	// This runs on every path, so each call replaces the refresh thread.
	startRefreshThread();
	handleMsgSpacing();

}

public void applyVisibilityRules() {
	Boolean showA = true; // top status/detail frame
	Boolean showB = true; // message row
	Boolean showC = true; // footer/extra row

	// In landscape the iMinLevel (5.0) threshold hides all three rows. In portrait the iMaxLevel
	// (4.25) threshold hides only the footer row.
	if( isLandscape() ) {
		if (isMaxLevel(iMinLevel)) {
			showA = false;
			showB = false;
			showC = false;
		}
	}
	else if (isMaxLevel(iMaxLevel)) {
		showC = false;
	}
	View statusUpdateLine1 = findViewById(R.id.home_logo);
	View statusUpdateLine2 = findViewById(R.id.home_width);
	View statusUpdateLine2a = findViewById(R.id.home_long_press_tip);
	View statusUpdateLine3 = findViewById(R.id.home_spacer);


	if (statusUpdateLine1 != null) statusUpdateLine1.setVisibility(showA ? View.VISIBLE : View.GONE);
	if (statusUpdateLine2 != null) statusUpdateLine2.setVisibility(!showA ? View.VISIBLE : View.GONE);
	if (statusUpdateLine2a != null) statusUpdateLine2a.setVisibility(showB ? View.VISIBLE : View.GONE);
	if (statusUpdateLine3 != null) statusUpdateLine3.setVisibility(showC ? View.VISIBLE : View.GONE);
	
}
		
	
	// === UI buttons & helpers ===

	public void btnHomeMenu(View v) {
		showHomeMenu();
	}
	
	public void btnHomeMenuCurrentStatus(View v) {
		hideHomeMenu();
		updateStatusView();
	}
	
	/** Show the data usage statistics. */
	public void btnHomeMenuDataUsage(View v) {
		hideHomeMenu();
		AppContext.debug(">>> Show statistics");
		View statusStats = findViewById(R.id.home_current_status);
		View statsCanvas = findViewById(R.id.data_usage_panel);
		statusStats.setVisibility(View.GONE);
		statsCanvas.setVisibility(View.VISIBLE);
		
		ImageView iv = (ImageView) findViewById(R.id.data_usage_pie_graph);
		TextView tv = (TextView) findViewById(R.id.data_usage_total);
		View y = findViewById(R.id.data_usage_wifi_total);
		View x = findViewById(R.id.data_usage_mobile_total);
		tv.setVisibility(View.INVISIBLE);
		iv.setVisibility(View.INVISIBLE);
		y.setVisibility(View.INVISIBLE);
		x.setVisibility(View.INVISIBLE);
		drawStatistics();
	}
	
	public void showHomeMenu() {
		BxService.postponeUpdates(1000L);
		View v = this.findViewById(R.id.home_menu);
		View p = findViewById(R.id.menu_background_cover);

		AppContext.debug(">>> Show home menu");
		View optionCurrentStatus = findViewById(R.id.home_menu_current_status);
		View optionDataUsage = findViewById(R.id.home_menu_data_usage);
		View optionSuspend = findViewById(R.id.home_menu_suspend);
		View optionResume = findViewById(R.id.home_menu_resume);
		optionCurrentStatus.setVisibility(View.VISIBLE);
		optionDataUsage.setVisibility(View.VISIBLE);
		// While the statistics canvas is shown, the menu offers Current Status instead of Data
		// Usage and hides both suspend and resume.
		if( this.findViewById(R.id.data_usage_panel).getVisibility() == View.VISIBLE ) {
			optionDataUsage.setVisibility(View.GONE);
		}
		else {
			optionCurrentStatus.setVisibility(View.GONE);
		}
		if( this.findViewById(R.id.data_usage_panel).getVisibility() == View.VISIBLE ) {
			optionSuspend.setVisibility(View.GONE);
			optionResume.setVisibility(View.GONE);
		}
		else {
			// Otherwise only one of suspend or resume appears, chosen by the suspended flag, and
			// homeMenuEnabled false also hides suspend.
			optionSuspend.setVisibility(homeMenuEnabled ? View.VISIBLE : View.GONE);
			optionResume.setVisibility(View.VISIBLE);
			if( core.getConnection().isSuspended() ) {
				optionSuspend.setVisibility(View.GONE);
			}
			else {
				optionResume.setVisibility(View.GONE);
			}
		}
		
		// p is raised before v, so the menu v ends up above p.
		p.bringToFront();
		p.setVisibility(View.VISIBLE);
		v.bringToFront();
		v.setVisibility(View.VISIBLE);
		p.setOnClickListener(new StartScanClickListener(this));
	}
	
	public void hideHomeMenu() {
		BxService.postponeUpdates(1000L);
		View v = this.findViewById(R.id.home_menu);
		View p = findViewById(R.id.menu_background_cover);
		if( v != null && p != null && v.getVisibility() == View.VISIBLE) {
			AppContext.debug(">>> Hide home menu");
			v.setVisibility(View.INVISIBLE);
			p.setVisibility(View.INVISIBLE);
		}
	}
	
	// Restart the refresh thread
	public void startRefreshThread() {
		try {
			// The previous thread is interrupted and dropped first, so at most one is referenced.
			// Any failure is swallowed.
			if (refreshThread != null) stopRefreshThread();
			refreshThread = new CheckMapThread(this);
			if (refreshThread != null) refreshThread.start();
		} catch (Exception ignore) { }
	}
	
	// Stop the refresh thread
	public void stopRefreshThread() {
		if (refreshThread != null) {
			try { refreshThread.interrupt(); } catch (Exception ignore) {}
			refreshThread = null;
		}
	}
	
	/* ---------------------------------------------------------------------------------------
	   Screen update
	--------------------------------------------------------------------------------------- */
	
	/** Post an update to the UI thread. */
	private void scheduleUpdate(Boolean rightNow) {
		View status = this.findViewById(R.id.home_view);
		// With the status window shown, r2 always runs, but the UI refresh waits for an idle
		// service and runner is posted only under live status. When the window is hidden, the
		// update is always forced and runner is always posted.
		if( status.getVisibility() == View.VISIBLE) {
			// Removing before posting collapses repeated calls into one pending run.
			h.removeCallbacks(r2);
			h.postDelayed(r2, 0);
			if( !BxService.isBusy() ) {
				updateUi();
				updateDetails();
				this.bForceUpdate = rightNow;
				if( core.getOptions().isLiveStatus() ) {
					h.removeCallbacks(runner);
					h.postDelayed(runner, 0);
				}
			}
		}
		else {
			updateUi();
			updateDetails();
			this.bForceUpdate = true;
			h.removeCallbacks(runner);
			h.postDelayed(runner, 0);
		}
	}

	public void resetState() {
		// The next updateContent rebuilds actions and label unless the state is still NONE.
		lastState = ConnectionState.NONE;
        lastTime = 0L;
	}
	
	/** Render current Wi-Fi info + connection phase to the UI. */
		public void updateContent(Boolean bForce) {
			try {
				// A ConcurrentModificationException during rendering is dropped silently; any
				// other exception is logged.
				try {
					View vStatusWindow = this.findViewById(R.id.home_view);
					// Unless an update is forced, nothing is drawn while the status window is
					// hidden or the profile or menu is scrolled open.
					if( !bForceUpdate && ( vStatusWindow.getVisibility() != View.VISIBLE || isProfileScrolled() || isMenuScrolled() ) ) {
						return;
					}
					AppContext.checkpoint();
					// Rendering needs a pending forced update, the bForce argument, or an idle
					// service.
					if( bForceUpdate || bForce || !BxService.isBusy() ) {
						applyVisibilityRules();
						
						Button advanced = (Button) this.findViewById(R.id.home_connection_state);
						if (advanced == null) return;
						
						TextView tvName = (TextView) this.findViewById(R.id.home_connection_name);
						TextView tvLocation = (TextView) this.findViewById(R.id.home_connection_ssid);
						TextView tvDetail = (TextView) this.findViewById(R.id.home_connection_info1);
						TextView tvPrefix = (TextView) this.findViewById(R.id.home_connection_info2);
						if( tvName != null && tvDetail != null && tvLocation != null && tvPrefix != null ) {
							if( networkName != null ) {
								tvName.setText(networkName);
							}
							if( bssidFilter != null ) {
								tvLocation.setText(bssidFilter);
							}
							if( detailText != null ) {
								tvDetail.setText(detailText);
							}
							if( footerText != null ) {
								tvPrefix.setText(footerText);
							}
						}
						
						TextView tvProfileName = (TextView) this.findViewById(R.id.home_connection_note);
						TextView tvProfileDetails = (TextView) this.findViewById(R.id.home_connection_subnote);
						
						if( (tvProfileName != null) && (tvProfileDetails != null) ) {
							if( accountName != null ) {
								tvProfileName.setText(accountName);
							}
							if( accountEmail != null ) {
								tvProfileDetails.setText(accountEmail);
							}
						}
						
						ConnectionState bxStatus = core.getConnection().getConnectionState();
						
						// Actions, label, hint and color are rebuilt only when the state changes.
						// The name, location, detail and account texts above are refreshed on
						// every pass.
						if( !lastState.equals(bxStatus) ) {
							lastState = bxStatus;
							// i is the next free action slot. Each addStatusAction returns the
							// updated index, and setStatusDetail receives the final count.
							Integer i = 0;
							resetStatusActions();
							
							if( !core.getConnection().isSuspended() ) {
								if( bxStatus == ConnectionState.CONNECTING || 
										bxStatus == ConnectionState.VERIFYING || 
										bxStatus == ConnectionState.TESTING_QUALITY || 
										bxStatus == ConnectionState.CONNECTED || 
										bxStatus == ConnectionState.NO_INTERNET || 
										bxStatus == ConnectionState.SLOW_INTERNET || 
										bxStatus == ConnectionState.POOR_CONNECTION || 
										bxStatus == ConnectionState.ATTEMPTING_SIGN_IN || 
										bxStatus == ConnectionState.SIGN_IN_REQUIRED ) { 
									Boolean bSignIn = false;
									// Either sign-in state, or any non-empty sign-in URL, adds the
									// sign-in pair. bSignIn then keeps the later branches from
									// adding the home_blacklist_button action a second time.
									if (bxStatus == ConnectionState.ATTEMPTING_SIGN_IN || 
											bxStatus == ConnectionState.SIGN_IN_REQUIRED || 
											core.getConnection().getSignInUrl().length() > 0) {
										i = addStatusAction( i, R.id.home_sign_in_button, 0);
										i = addStatusAction( i, R.id.home_blacklist_button, 0);
										bSignIn = true;
									}
	
									ServiceProvider provider = getServiceProvider();
									ProbeInfo detection = getProbeInfo();
									if (detection != null && detection.result != BxStatusCodes.SUCCESS) {
										i = addStatusAction( i, R.id.home_share_button, 0);
									}
									Boolean bHasQuality = false;
									
									if (provider != null) {
										if (provider.hotspotSerial > 0L) {
											// When there is a serial, the probe lookup replaces
											// getProbeInfo's result, so the location and SUCCESS
											// checks below use the looked-up record. Without a
											// serial, the original result stays.
											detection = core.getProbes().lookup(provider);
											if (detection != null) {
												i = addStatusAction( i, R.id.home_edit_button, 0);
												if (!bSignIn) {
													i = addStatusAction( i, R.id.home_blacklist_button, 0);
												}
												// A position of exactly 0.0, 0.0 counts as unknown,
												// so no location action is offered for it.
												if( (detection.latitude != 0.0 || detection.longitude != 0.0) && canShowLocation() ) {
													i = addStatusAction( i, R.id.home_map_button, R.id.home_map_popup_button);
													bHasQuality = true;
												}
											}
											else {
												i = addStatusAction( i, R.id.home_add_button, 0);
												if (!bSignIn) {
													i = addStatusAction( i, R.id.home_blacklist_button, 0);
												}						
											}
										}
										else {
											i = addStatusAction( i, R.id.home_add_button, 0);
											if (!bSignIn) {
												i = addStatusAction( i, R.id.home_blacklist_button, 0);
											}
										}
									}
									else {
										i = addStatusAction( i, R.id.home_edit_button, 0);
										if (!bSignIn) {
											i = addStatusAction( i, R.id.home_blacklist_button, 0);
										}																	
										if( detection != null && (detection.latitude != 0.0 || detection.longitude != 0.0) && canShowLocation() ) {
											i = addStatusAction( i, R.id.home_map_button, R.id.home_map_popup_button);
										}
									}
									// This action is offered only when the string resource is not
									// literally "false" and the probe result is SUCCESS.
									if (!getString(R.string.home_feedback_enabled).equals("false") && detection != null && detection.result == BxStatusCodes.SUCCESS) {
										i = addStatusAction( i, R.id.home_feedback_button, R.id.home_feedback_popup_button);
									}
								}						
								else {
									i = addStatusAction( i, R.id.home_connect_button, 0);
									i = addStatusAction( i, R.id.home_scan_qr_code_button, 0);
								}
							}
							else {
								// While suspended, only a single action is shown, whatever the
								// connection state.
								i = addStatusAction( i, R.id.home_suspended_button, R.id.home_suspended_button);
							}
							
							setStatusDetail(i);
							
							// The map is built once, on the first state change, and reused after
							// that. A state with no entry falls back to the NONE entry, whose zero
							// text id yields an empty label.
							if( hmSettings == null ) {
								hmSettings = new LinkedHashMap<>();
								hmSettings.put(ConnectionState.NONE, new ViewConfig(this, 0,0,1f,getResources().getColor(R.color.state_idle)));
								hmSettings.put(ConnectionState.SUSPENDED, new ViewConfig(this, R.string.status_suspended,0,1f,getResources().getColor(R.color.state_idle)));								
								hmSettings.put(ConnectionState.NOT_CONNECTED, new ViewConfig(this, R.string.status_not_connected,R.string.status_hint_scan,0.86f,getResources().getColor(R.color.state_not_connected)));
								hmSettings.put(ConnectionState.SCANNING, new ViewConfig(this, R.string.status_scanning,R.string.status_hint_scan,1f,getResources().getColor(R.color.state_scanning)));
								hmSettings.put(ConnectionState.CONNECTING, new ViewConfig(this, R.string.status_connecting,R.string.status_hint_details,1f,getResources().getColor(R.color.state_connecting)));
								hmSettings.put(ConnectionState.VERIFYING, new ViewConfig(this, R.string.status_verifying,R.string.status_hint_details,1f,getResources().getColor(R.color.state_verifying)));
								hmSettings.put(ConnectionState.TESTING_QUALITY, new ViewConfig(this, R.string.status_testing_quality,R.string.status_hint_details,0.9f,getResources().getColor(R.color.state_testing_quality)));
								hmSettings.put(ConnectionState.CONNECTED, new ViewConfig(this, R.string.status_connected,R.string.status_hint_details,1f,getResources().getColor(R.color.state_connected)));
								hmSettings.put(ConnectionState.NO_INTERNET, new ViewConfig(this, R.string.status_no_internet,R.string.status_hint_details,1f,getResources().getColor(R.color.state_no_internet)));
								hmSettings.put(ConnectionState.SLOW_INTERNET, new ViewConfig(this, R.string.status_slow_internet,R.string.status_hint_details,0.8f,getResources().getColor(R.color.state_slow_internet)));	
								hmSettings.put(ConnectionState.POOR_CONNECTION, new ViewConfig(this, R.string.status_poor_connection,R.string.status_hint_details,0.8f,getResources().getColor(R.color.state_poor_connection)));
								hmSettings.put(ConnectionState.ATTEMPTING_SIGN_IN, new ViewConfig(this, R.string.status_attempting_sign_in,R.string.status_hint_sign_in,0.7f,getResources().getColor(R.color.state_attempting_sign_in)));
								hmSettings.put(ConnectionState.SIGN_IN_REQUIRED, new ViewConfig(this, R.string.status_sign_in_required,R.string.status_hint_sign_in,0.78f,getResources().getColor(R.color.state_sign_in_required)));
								hmSettings.put(ConnectionState.ASSOCIATION_FAILED, new ViewConfig(this, R.string.status_association_failed,R.string.status_hint_scan,0.78f,getResources().getColor(R.color.state_association_failed)));
								hmSettings.put(ConnectionState.AUTHENTICATION_FAILED, new ViewConfig(this, R.string.status_authentication_failed,R.string.status_hint_scan,0.78f,getResources().getColor(R.color.state_authentication_failed)));								
								hmSettings.put(ConnectionState.IP_ADDRESS_FAILED, new ViewConfig(this, R.string.status_ip_address_failed,R.string.status_hint_scan,0.78f,getResources().getColor(R.color.state_ip_address_failed)));
								hmSettings.put(ConnectionState.LOST_CONNECTION, new ViewConfig(this, R.string.status_lost_connection,R.string.status_hint_scan,0.78f,getResources().getColor(R.color.state_lost_connection)));
								hmSettings.put(ConnectionState.NOT_APPROVED, new ViewConfig(this, R.string.status_not_approved,R.string.status_hint_scan,0.9f,getResources().getColor(R.color.state_not_approved)));
								hmSettings.put(ConnectionState.NONE_APPROVED, new ViewConfig(this, R.string.status_none_approved,R.string.status_hint_scan,0.9f,getResources().getColor(R.color.state_none_approved)));
								hmSettings.put(ConnectionState.DISCONNECTED, new ViewConfig(this, R.string.status_disconnected,R.string.status_hint_scan,0.9f,getResources().getColor(R.color.state_disconnected)));
							}
							ViewConfig vc = (ViewConfig) hmSettings.get(lastState);
							if( vc == null ) {
								vc = (ViewConfig) hmSettings.get(ConnectionState.NONE);
							}
							
							Integer iString = vc.textId;
							// Manual connect overrides the label for NOT_CONNECTED only. The hint
							// and color still come from that state's entry.
							if( lastState == ConnectionState.NOT_CONNECTED && core.getNetworks().isManualConnect() ) {
								iString = R.string.status_manual_connect;
							}
							// A zero text or hint id means a blank value rather than a lookup.
							if( iString.intValue() != 0 ) {
								advanced.setText(getString( iString.intValue()) .toUpperCase());
							}
							else {
								advanced.setText("");
							}
							if( vc.hintId.intValue() != 0 ) {
								advanced.setHint(getString( vc.hintId.intValue()));
							}
							else {
								advanced.setHint("");
							}								
							advanced.setTextColor(vc.textColor.intValue());
							ViewHintUtils.setHintListener(advanced);
							fitTextSize((TextView) this.findViewById(R.id.home_status), Integer.valueOf(20));
							advanced.setTextScaleX(vc.textScaleX);
							fitTextSize(advanced, Integer.valueOf(20));
							// The narrowed scale is written back into the shared ViewConfig, so
							// for a given state it can only shrink. If 0.9 is configured and
							// fitting yields 0.8, then 0.8 is stored and the next pass starts from
							// 0.8.
							vc.textScaleX = Math.min(vc.textScaleX.floatValue(), advanced.getTextScaleX());
							advanced.setTextScaleX(vc.textScaleX);
							buttonWidth = advanced.getWidth();

							advanced.getViewTreeObserver().addOnGlobalLayoutListener(new ButtonWidthLayoutListener(this, advanced)); 
						}
					}
				}
				catch (ConcurrentModificationException m) {				
				}
			}
			catch (Exception e) {
				AppContext.error(e);
			}
			// This line runs after a full pass or a caught exception. The early return for a
			// missing button leaves the flag set. The first early return happens only when the
			// flag is already false.
			bForceUpdate = false;
			
		}

    /**
     * Shows one action button of the status view and returns the next free slot. An action with
     * an entry in the actions popup gets that entry too.
     */
    public Integer addStatusAction(Integer index, int buttonId, int popupId) {
    	findViewById(buttonId).setVisibility(View.VISIBLE);
    	if (popupId != 0 && popupId != buttonId)
    		findViewById(popupId).setVisibility(View.VISIBLE);
    	return index + 1;
    }

    public void resetStatusActions() {
    	Integer[] actions = { R.id.home_suspended_button, R.id.home_connect_button, R.id.home_scan_qr_code_button,
    			R.id.home_sign_in_button, R.id.home_share_button, R.id.home_edit_button, R.id.home_add_button,
    			R.id.home_blacklist_button, R.id.home_map_button, R.id.home_feedback_button,
    			R.id.home_map_popup_button, R.id.home_feedback_popup_button };
    	for (Integer id : actions) {
    		View action = findViewById(id);
    		if (action != null)
    			action.setVisibility(View.GONE);
    	}
    }

    // count is the number of actions shown; without any, there is nothing to long-press for a hint.
    public void setStatusDetail(Integer count) {
    	View tip = findViewById(R.id.home_long_press_tip);
    	if (tip != null && count == 0)
    		tip.setVisibility(View.GONE);
    }

    /** The provider of the connected network: its serial is the id of the stored hotspot, 0 when there is none. */
    public ServiceProvider getServiceProvider() {
    	SpotGroup group = getSelectedNetwork();
    	if (group == null)
    		return null;
    	ServiceProvider provider = new ServiceProvider();
    	SpotSettings hotspot = core.getDatabase().getSpot(group);
    	if (hotspot != null)
    		provider.hotspotSerial = hotspot.id;
    	return provider;
    }

    public ProbeInfo getProbeInfo() { return core.getProbes().getProbeInfo(); }

    public Boolean canShowLocation() { return isMapAvailable(); }

    // The status view is filled in before it is shown, so the next update draws it while it is still hidden.
    public void prepareStatusView() {
    	resetState();
    	bForceUpdate = true;
    }

    public void handleMsgSpacing() { applyVisibilityRules(); }

    public void updateUi() { refreshSessionInfo(); }

    public void updateDetails() { refreshStatusText(); }

    public void updateConnectionUi(Boolean force) { updateContent(force); }

    /**
     * Called by the status thread: the status texts are built here and the views are updated on
     * the UI thread, by runner.
     */
    public void refreshStatus(Boolean force) {
    	refreshSessionInfo();
    	refreshStatusText();
    	if (force)
    		bForceUpdate = true;
    	h.removeCallbacks(runner);
    	h.postDelayed(runner, 0);
    }

    public Boolean isMaxLevel(Double inches) { return isNotLargeScreen(inches); }

    public void fitTextSize(TextView view, Integer maxLength) { fitTextToWidth(view, maxLength); }

    public void shrinkTextToFit(TextView view, Integer maxLength) { fitTextToWidth(view, maxLength); }

    // Closes a sub-panel and returns to the panel beneath it.
    public void switchPanel(View panel, View parent) { hideChildView(panel, parent); }

    // Long text is shrunk; shorter text is scaled horizontally to fit the view's width
    void fitTextToWidth(TextView view, Integer maxLength)
    {
    	// A width of 0 means the view is not laid out yet, so nothing is measured and the view is
    	// left unchanged.
    	if (view.getWidth() > 0)
    	{
    		String text = view.getText().toString();
    		if (view.getTag() == null)
    		{
    			// The first text size is kept in the tag so later calls scale from it. Otherwise
    			// each long-text pass would shrink by another 0.8.
    			view.setTag(Float.valueOf(view.getTextSize()));
    		}
    		Float originalSize = (Float)view.getTag();
    		view.setMinLines(1);
    		
    		if (text.length() > maxLength.intValue())
    		{
    			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, originalSize.floatValue() * 0.8f);
    			view.setLineSpacing(0.0f, 1.0f);
    			view.setRawInputType(view.getInputType() | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    		}
    		else
    		{
    			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, originalSize.floatValue());
    			view.setRawInputType(view.getInputType() & ~InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    			Paint paint = view.getPaint();
    			// The paint's scale is reset before measuring so a scale left by an earlier call
    			// does not skew the bounds.
    			paint.setTextScaleX(1.0f);
    			Rect bounds = new Rect();
    			// Dots are added at both ends because getTextBounds measures only inked pixels, so
    			// leading or trailing spaces would otherwise count as zero width. The length is
    			// text.length() + 2 to cover the two dots.
    			paint.getTextBounds("." + text + ".", 0, text.length() + 2, bounds);
    			// For example, a 300 px view with 20 px padding and 350 px bounds gives 280 / 350
    			// = 0.8. Text that already fits gets 1.0, so it is never stretched.
    			float scale = (float)(view.getWidth() - (view.getPaddingLeft() + view.getPaddingRight())) / bounds.width();
    			view.setTextScaleX(scale > 1.0f ? 1.0f : scale);
    		}
    	}
    }

    public void refreshSessionInfo()
    {
    	try
    	{
    		String network = "";
    		String bssid = "";
    		CharSequence elapsedTime = "";
    		String timeElapsed = "";

    		updateCachedList();
    		
        	if (!core.getStatus().hasActiveSession())
        	{
            	if (!core.getNetwork().isConnected() && !core.getNetwork().isConnecting() && !core.getStatus().isAssociated())
            	{
            		lastChangeTime = 0L;
            	}
            	else
	            {
	        		SpotGroup currentNetwork = getSelectedNetwork();
	        		lastChangeTime = 0L;
	        		
	            	if (currentNetwork != null) 
	            	{
	            		if (!lastChangeTime.equals(currentNetwork.id))
	                    {
	                    	// Connected to a new Wi-Fi hotspot, reset timer.
	                    	lastChangeTime = currentNetwork.id;
	                    	pendingMessage = "";
	                    	lastMinutes = -1L;
	                    	
	                    	// Look up whether the connected Wi-Fi is a saved hotspot
	                		SpotSettings connectedSpot = core.getSpotStore().findForGroup(currentNetwork);
	
	                		if (connectedSpot != null) {
	                    		network = connectedSpot.name;
	                    		bssid = connectedSpot.bssid;
	                    	}
	                		
	                		if (network.length() == 0) network = core.getStatus().getNetworkName();
	                    }
	            		else
	            		{
	            			// A null networkName and bssidFilter differ from "". refreshStatusText
	            			// treats null like an empty name.
	            			network = null;
	            			bssid = null;
	            		}
	                    
		                if (currentNetwork.sessions.size() > 0 && 
		                		(!((SessionEntry)currentNetwork.sessions.get(0)).closed && ((SessionEntry)currentNetwork.sessions.get(0)).errorCode == 0))
		                {
		                	// formatDuration's result is split on spaces: token 0 is the number
		                	// and token 1 the unit. A result with no space makes [1] throw, and
		                	// the outer catch logs that.
		                	String[] finalTime = AppContext.formatDuration(((SessionEntry)currentNetwork.sessions.get(0)).lastSeen - ((SessionEntry)currentNetwork.sessions.get(0)).startTime, 0).split(" ");
		                	
		                	if (!pendingMessage.equals(finalTime[0]))
		                	{
		                		pendingMessage = finalTime[0];
			                	
			                	Integer i = 0;
			                	SpannableStringBuilder sb = new SpannableStringBuilder(getString(R.string.connected_status) + " ");
			                	elapsedTime = sb;
			        		    sb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue)), i, sb.length(), 0);
			        		    i = sb.length();
			        		    sb.append(finalTime[0]);
			        		    sb.setSpan(new RelativeSizeSpan(1.2f), i, sb.length(), 0);
			        		    i = sb.length();
			        		    
			        		    sb.append(finalTime[1]);
			        		    sb.setSpan(new RelativeSizeSpan(0.8f), i, sb.length(), 0);
		                	}
		                	else
		                	{
		                		elapsedTime = null;
		                	}
		                	
			                Long minutes = ((SessionEntry)currentNetwork.sessions.get(0)).creditLimit - ((SessionEntry)currentNetwork.sessions.get(0)).creditUsed;
			                
			                // As with the elapsed text, a null timeElapsed means the remaining
			                // time is unchanged since the last pass. lastMinutes starts at -1 so
			                // the first pass always formats.
			                if (!lastMinutes.equals(minutes))
		                	{
			                	lastMinutes = minutes;
			                	
		                		// Create time remaining message
		                		NumberFormat nf = NumberFormat.getInstance();
		                		nf.setMaximumFractionDigits(0);
		                		
		                		// The credit difference is in milliseconds. For example, 3,000,000
		                		// gives 50 ("50 minutes") and 7,200,000 gives 120 ("2 hours"). A
		                		// negative or sub-minute balance leaves the footer blank.
		                		Double mins = Math.floor(minutes / 60000D);
		                		if (mins < 1D) { // No credits remaining
		                			timeElapsed = "";
		                		} else if (mins < 2D) {
		                			timeElapsed = nf.format(mins) + " " + getString(R.string.minute);
		                		} else if (mins < 60D) {
		                			timeElapsed = nf.format(mins) + " " + getString(R.string.minutes);
		                		} else if (mins < 120D) {
		                			timeElapsed = nf.format(mins / 60D) + " " + getString(R.string.hour);
		                		} else if (mins < 1440D) {
		                			timeElapsed = nf.format(mins / 60D) + " " + getString(R.string.hours);
		                		} else if (mins < 2880D) {
		                			timeElapsed = nf.format(mins / 1440D) + " " + getString(R.string.day);
		                		} else {
		                			timeElapsed = nf.format(mins / 1440D) + " " + getString(R.string.days);
		                		}
		                	}
			                else
			                {
			                	timeElapsed = null;
			                }
		                }
		                else {
		                	timeElapsed = "";
		                	elapsedTime = "";
		                }
	                }
	                else if (core != null && core.getStatus() != null)
	                {
		            	if (core.getStatus().getNetworkName().length() > 0)
	                	{
	                		network = core.getStatus().getNetworkName();
	                	}
	                	else if (core.getNetwork().getCurrentSsid().length() > 0) {
	                		network = core.getNetwork().getCurrentSsid();
	            		}
	                }
	            }
        	}
	        this.networkName = network;
	        this.bssidFilter = bssid;
	        this.detailText = elapsedTime;
	        this.footerText = timeElapsed;
    	}
        catch (ConcurrentModificationException cme)
        {
        	
        }
        catch (Exception e)
        {
        	AppContext.logError(e);
        }
    	
    }
    
    public void refreshStatusText()
    {
    	try
    	{
    		String statusHeader = "";
    		String statusDetail = "";
   		
    		// The status is built only when no network name is set. Otherwise both accountName and
    		// accountEmail end up "".
    		if (networkName == null || networkName.length() == 0)
    		{
    			if (core.getStatus().hasActiveSession())
    			{
    				Long timeLeft = core.getStatus().getTimeRemaining();
    				// Long.MAX_VALUE marks an unknown remaining time.
    				if (timeLeft == Long.MAX_VALUE)
	    			{
    					statusDetail = getString(R.string.unknown);
	    			}
	    			else
	    			{
			            Long hours = 0L;
			            Long minutes = 0L;
			            // For example, 3,725,000 ms is 3725 s, which becomes 1 h, then 125 s
			            // becomes 2 min and 5 s remain. Seconds are shown only when hours is 0,
			            // giving "1 h 2 min ".
			            Long totalSeconds = (timeLeft / 1000L);
			            
			        	if (totalSeconds > 0)
			        	{
			        		if (totalSeconds >= 3600)
			        		{
			        			hours = (totalSeconds / 3600);
			        			totalSeconds -= hours * 3600;
			        		}
	
			        		if (totalSeconds >= 60)
			        		{
			        			minutes = (totalSeconds / 60);
			        			totalSeconds -= minutes * 60;
			        		}
	
			            	statusDetail = getString(R.string.credits_remaining) + " " + 
		        			(hours > 0 ? hours.toString() + " " + getString(R.string.hours_short) + " " : "") +
		        			(minutes > 0 ? minutes.toString() + " " + getString(R.string.minutes_short) + " " : "") +
		        			(hours == 0 ? totalSeconds.toString() + " " + getString(R.string.seconds) : "");
			            }
			        	else
			        	{
			        		statusDetail = "";
			        	}
	    			}
		        	
	    			statusHeader = getString(R.string.connected_heading);
    			}
	            else if (!core.getNetwork().isConnected()) 
		        {
		            if ((core.getNetwork().hasScanResults() || core.getStatus().isRefreshRequested()) && fetchStartTime > AppContext.now() - refreshIntervalMs)
		        	{
		            	fetching = false;
		            	if (fetchStartTime == 0L)
		            	{
		            		fetchStartTime = AppContext.now();
		            	}
		            	refreshHotspots();
		            }
		            
		        	// The fetching flag expires refreshIntervalMs (45 s) after the fetch started,
		        	// so "loading" is not shown indefinitely.
		        	if (fetching && fetchStartTime < AppContext.now() - refreshIntervalMs)
		        	{
		        		fetching = false;
		        	}
		            
		            // A null scanResults means no scan has been loaded yet, which triggers a
		            // refresh on every pass until one arrives.
		            if (scanResults == null)
		            {
		            	refreshHotspots();
		            }
	
		        	if (core.getNetwork().isSignInRequired())
		        	{
		        		statusHeader = getString(R.string.signin_required);
		            	statusDetail = getString(R.string.tap_here_to_login);
		        	}
		            else if (scanResults != null)
		            {
		        		Boolean approvalRequired = core.getStatus().getConnectionState() == ConnectionState.NOT_APPROVED;
		        		Boolean discovered = false;
		        		Boolean secured = false;
		        		Boolean configured = false;
		            	
		            	for (NetworkEntry result : (ArrayList<NetworkEntry>)scanResults)
		                {
		            		SpotSettings spot = core.getSpotStore().findSpot(result.bssid, result.ssid, core.getLocation().getLatitude(), core.getLocation().getLongitude(), 0L);
		
		            		// The flags only ever turn on. A single matching result sets each one
		            		// for the whole pass.
		            		discovered = result.captive && spot != null ? true : discovered;
		                	secured = result.name.equalsIgnoreCase("Open") ? true : secured;
		                	// configured turns true as soon as any result's SSID differs from the
		                	// current Wi-Fi SSID.
		                	configured = result.ssid.equalsIgnoreCase(core.getWifi().getSsid()) ? configured : true;
		                }
		            	
		            	statusDetail = "";
		
		        		// connectionState is the field captured in btnHomeScan, not re-read from
		        		// the status here.
		        		if (connectionState == ConnectionState.NOT_CONNECTED)
		            	{
		    	            Long hours = 0L;
		    	            Long minutes = 0L;
		    	            Long totalSeconds = core.getStatus().getNextScanDelay() / 1000L;

		    	        	if (fetching || totalSeconds <= 0)
		    	        	{
		    	        		statusDetail = getString(R.string.loading);
		    	        	}
		    	        	else
		    	        	{
		    		        	if (totalSeconds >= 3600)
		    		        	{
		    		        		hours = (totalSeconds / 3600);
		    		        		totalSeconds -= hours * 3600;
		    		        	}
	
				        		if (totalSeconds >= 60)
				        		{
				        			minutes = (totalSeconds / 60);
				        			totalSeconds -= minutes * 60;
				        		}
	
				            	statusDetail = getString(R.string.next_scan) + " " + 
			        			(hours > 0 ? hours.toString() + " " + getString(R.string.hours_short) + " " : "") +
			        			(minutes > 0 ? minutes.toString() + " " + getString(R.string.minutes_short) + " " : "") +
			        			(hours == 0 ? totalSeconds.toString() + " " + getString(R.string.seconds) : "");
				            }
		            	}
		        		else if (connectionState == ConnectionState.SCANNING)
		            	{
		        			fetching = false;
		        			statusDetail = "-";
		        			// accountEmail still holds the previous pass's detail, so while
		        			// scanning the text grows "-", "- -", "- - -" up to "- - - - -"; the
		        			// next step would be 11 characters, which exceeds 10, so it restarts
		        			// at "-".
		        			if (accountEmail.startsWith("-"))
		        			{
		        				String newValue = accountEmail + " -";
		        				statusDetail = newValue.length() > 10 ? statusDetail : newValue;
		        			}
		            	}
		                
		            	// The checks run in priority order, and only the first match sets the
		            	// header. Sign-in overrides any detail text set above.
		            	if (core.getNetwork().isSignInRequired())
			        	{
			        		statusHeader = getString(R.string.signin_required);
			            	statusDetail = getString(R.string.tap_here_to_login);
			        	}
		            	else if (approvalRequired)
		            	{
		            		statusHeader = getString(R.string.payment_not_approved);
		            	}
		            	else if (discovered)
		            	{
		            		statusHeader = getString(R.string.payment_required);
		            	}
		            	else if (secured)
		            	{
		            		statusHeader = getString(R.string.network_secured);
		            	}
		            	else if (configured)
		            	{
		            		statusHeader = getString(R.string.connected_message);
		            	}
		        		else if (core.getNetwork().isOffline())
		        		{
		        			statusHeader = getString(R.string.offline);
		                	statusDetail = getString(R.string.internet_not_detected);
		        		}
		            	else
		            	{
		                	statusHeader = getString(R.string.idle_heading) + " " + getString(R.string.idle_message);
		            	}
		            }
	            }
    		}
    		accountName = statusHeader;
    		accountEmail = statusDetail;
    	}
    	catch (Exception e)
    	{
    		AppContext.logError(e);
    	}
    }
    
    public void blinkStatusIcon() 
	{
		if (findViewById(R.id.statusSummary).getVisibility() != View.VISIBLE) return;
		
		ImageView image = (ImageView)findViewById(R.id.statusIcon);
		
		if (image == null) return;
		
    	Long duration = blinkSlowMs;
    	
    	if (core.getStatus().getTimeRemaining() > 0L) // Credits remaining
    	{
    		// The image is set only on a change, to avoid reloading the same drawable every cycle.
    		if (this.iconResId != R.drawable.cloud_on_sm) image.setImageResource(R.drawable.cloud_on_sm);
    		this.iconResId = R.drawable.cloud_on_sm;
    	}
    	else
    	{
    		// Without credits the icon alternates. The large icon stays up for blinkSlowMs (10 s)
    		// and the small one for blinkFastMs (2 s).
    		if (this.iconResId == R.drawable.cloud_off)
    		{
    			this.iconResId = R.drawable.cloud_off_sm;
    			duration = blinkFastMs;	
    		}
    		else
    		{
    			this.iconResId = R.drawable.cloud_off;
    			duration = blinkSlowMs;
    		}
        	
    		image.setImageResource(this.iconResId);
    	}
    	
    	// Pending posts are removed first so at most one blink is queued. While isBusy is true,
    	// nothing is reposted and the cycle stops.
    	handler.removeCallbacks(blinkRunnable);
    	if (!this.isBusy) handler.postDelayed(blinkRunnable, duration);
    }
    
    
    public void updateStepView(Integer index) {

    	try
    	{
	    	// When the last step is reached, the retry view is swapped for the view remembered by
	    	// advanceStep. Lookup errors are ignored.
	    	if (index == maxRetries)
	    	{
	    		findViewById(R.id.retryView).setVisibility(View.GONE);
	    		findViewById(retryCount).setVisibility(View.VISIBLE);
	    	}
    	}
    	catch (Exception e) 
    	{
    	}
    }
    
    public void hideHomeViews() {
    	
    	try
    	{
	    	findViewById(R.id.step0).setVisibility(View.GONE);
	    	findViewById(R.id.step1).setVisibility(View.GONE);
	    	findViewById(R.id.step2).setVisibility(View.GONE);
	    	findViewById(R.id.step3).setVisibility(View.GONE);
	    	findViewById(R.id.step4).setVisibility(View.GONE);
	    	
	    	findViewById(R.id.step5).setVisibility(View.GONE);
	    	findViewById(R.id.step6).setVisibility(View.GONE);
	    	findViewById(R.id.step7).setVisibility(View.GONE);
	    	findViewById(R.id.step8).setVisibility(View.GONE);
	    	findViewById(R.id.step9).setVisibility(View.GONE);
	
	    	findViewById(R.id.step10).setVisibility(View.GONE);
	    	findViewById(R.id.step11).setVisibility(View.GONE);
	    	findViewById(R.id.step12).setVisibility(View.GONE);
	    	
	    	findViewById(R.id.retryView).setVisibility(View.GONE);
    	}
    	catch (Exception e) 
    	{
    	}
    }
    
    /**
     * mask and nextMask are view ids, and nextMask 0 means none. Once step reaches maxRetries - 1
     * the retry view is shown instead of mask. The result is always step + 1.
     */
    public Integer advanceStep(Integer step, Integer mask, Integer nextMask) 
    {
    	// retryCount holds a view id, not a count; updateStepView later shows that view.
    	retryCount = mask;
    	
    	try
    	{
	    	if (step >= maxRetries - 1) {
	    		findViewById(R.id.retryView).setVisibility(View.VISIBLE);
	    		if (nextMask != 0) findViewById(nextMask).setVisibility(View.VISIBLE);
	    	}
	    	else
	    	{
	    		findViewById(mask).setVisibility(View.VISIBLE);
	    	}
    	}
    	catch (Exception e) 
    	{
    	}
    	
    	return step+1;
    }

    /**
     * States not listed here, such as NONE, do nothing on a tap.
     */
    public void btnHomeState(View view)
    {
    	if (connectionState == ConnectionState.SUSPENDED)
    	{  		
    		btnHomeSuspended(view);
    	}
    	else if (connectionState == ConnectionState.NOT_CONNECTED)
    	{ 		
    		btnHomeScan(view);
    	}
    	else if (connectionState == ConnectionState.SCANNING)
    	{
    		btnHomeScan(view);
    	}
    	else if (connectionState == ConnectionState.CONNECTING)
    	{
    		btnHomeEdit(view);
    	}
    	else if (connectionState == ConnectionState.VERIFYING)
    	{
    		btnHomeEdit(view);
    	}
    	else if (connectionState == ConnectionState.TESTING_QUALITY)
    	{
    		btnHomeEdit(view);
    	}
    	else if (connectionState == ConnectionState.CONNECTED)
    	{
    		btnHomeEdit(view);
    	}
    	else if (connectionState == ConnectionState.NO_INTERNET)
    	{
    		btnHomeEdit(view);
    	}
    	else if (connectionState == ConnectionState.SLOW_INTERNET)
    	{
    		btnHomeEdit(view);
    	}
    	else if (connectionState == ConnectionState.POOR_CONNECTION)
    	{
    		btnHomeEdit(view);
    	}
    	else if (connectionState == ConnectionState.ATTEMPTING_SIGN_IN)
    	{
    		btnHomeSignin(view);
    	}
    	else if (connectionState == ConnectionState.SIGN_IN_REQUIRED)
    	{
    		btnHomeSignin(view);
    	}
    	else if (connectionState == ConnectionState.ASSOCIATION_FAILED)
    	{
    		btnHomeScan(view);
    	}
    	else if (connectionState == ConnectionState.LOST_CONNECTION)
    	{
    		btnHomeScan(view);
    	}
    	else if (connectionState == ConnectionState.NOT_APPROVED)
    	{
    		btnHomeScan(view);
    	}
    	else if (connectionState == ConnectionState.DISCONNECTED)
    	{
    		btnHomeScan(view);
    	}
    }

    public void btnHomeSuspended(View view)
    {
    }

    public void btnHomeScan(View view) 
    {
    	try
    	{
	    	AppContext.logDebug(">>> HOME SCAN");
	    	if (core.getNetwork().isSignInRequired())
	    	{
	    		showNotice(getString(R.string.message_signin));
	    	}
	    	else
	    	{
		    	findViewById(R.id.retryInstruction).setVisibility(View.INVISIBLE);
	    		
		    	if (core.getStatus().hasActiveSession())
		    	{
		    		// An active session is ended and the icon shown as off before scanning.
		    		core.getStatus().endSession();
		    		ImageView image = (ImageView)findViewById(R.id.statusIcon);
		    		image.setImageResource(R.drawable.cloud_off);
		    	}
	
		        if (!core.getNetwork().isConnected())
		        {
		        	// A zero scan delay makes the status text show "loading" instead of a
		        	// countdown.
		        	core.getStatus().setNextScanDelay(0L);
		            
		        	fetching = true;
		        	// The start time begins the 45 s window after which refreshStatusText clears
		        	// fetching.
		        	fetchStartTime = AppContext.now();
		        	resetState();
		        	
		        	// The state is captured before the refreshes because refreshStatusText reads
		        	// this field.
		        	connectionState = core.getStatus().getConnectionState();
			        
			        // Session info must run first, since refreshStatusText only builds text when
			        // networkName is empty.
			        this.refreshSessionInfo();
			        this.refreshStatusText();
		        	updateConnectionUi(true);
			        
		        	showMessage(getString(R.string.scan_title), getString(R.string.scan_details) , new ScanClickListener(this), "HomeManualScan");
		        }   
	    	}
    	}
        catch (Exception e)
        {
        	AppContext.logError(e);
        }
    }
    
    public void btnHomeScanOk(View view)
    {
        scheduleUpdate(true);
        dismissDialog();
    }

    public void btnHomeConnect(View view) 
    {
    	showConnectDialog("", "", "", 0, false);
    }
    
    private void showConnectDialog(final String insertSSID, final String insertBSSID, final String insertCaps, final Integer insertLevel, final Boolean autoPress) 
    {
        try
        {
        	AppContext.logDebug(">>> HOME CONNECT");
            if (core.getNetwork().isSignInRequired())
	    	{
        		showNotice(getString(R.string.message_signin_connect));
	    	}
            else
            {
            	View connectElements = inflateView(R.layout.hotspotdialog); 
            	
            	final TextView trailerSsid = (TextView)connectElements.findViewById(R.id.topLeft);
            	final TextView trailerBssid = (TextView)connectElements.findViewById(R.id.lblHotspotBSSID);
            	final ImageButton imageSsid = (ImageButton)connectElements.findViewById(R.id.btnSpinnerSSID);

            	final TextView hotspotSsid = (TextView)connectElements.findViewById(R.id.lblHotspotSsidValue);
            	final TextView hotspotBssid = (TextView)connectElements.findViewById(R.id.lblHotspotBSSIDValue);
            	final TextView phase2Name = (TextView)connectElements.findViewById(R.id.lblFieldPhase2Name);
                
            	trailerSsid.setOnClickListener(new ConnectSsidClickListener(this));
        		hotspotSsid.setText(getString(R.string.spinner_select_ssid));
        		hotspotSsid.setOnClickListener(new ConnectHotspotClickListener(this));
        		
        		hotspotBssid.setText(getString(R.string.connect_address_field));
        		hotspotBssid.setOnClickListener(new ConnectPhase2ClickListener(this));
        		
            	final ToggleButton showPwd = (ToggleButton)connectElements.findViewById(R.id.chkHotspotShowPassword);
            	showPwd.setChecked(false);
                showPwd.setOnClickListener(new PasswordToggleClickListener(this));
               
                showDialog(getString(R.string.connect_title), connectElements);
                
                // The flag is set after the dialog is shown, so it applies to this dialog's
                // handlers.
                autoConnect = autoPress;
	    		
                // The dialog is prefilled only when both SSID and BSSID are given. A partial pair
                // is ignored.
                if (insertSSID.length() > 0 && insertBSSID.length() > 0)
                {
    	    		updateHotspotDialog(false, insertBSSID,insertSSID,insertCaps,insertLevel);
                	((CheckBox)getMessageView().findViewById(R.id.chkPhase2)).setChecked(true); 
                }
                
                startScanThread();
                
                updateCachedList();
                
                if (currentHotspot != null && currentHotspot.ssid.length() > 0)
                {
                	TextView hotspotText  = (TextView)getMessageView().findViewById(R.id.lblPhase2Value);
                	if (hotspotText != null) hotspotText.setText(currentHotspot.ssid);
                }
                
                // With a 0 ms delay the runnable runs after the current message completes, once
                // the dialog has been shown.
                handler.postDelayed(connectDialogRunnable, 0L);
                
                // The first scanned SSID is picked only when no BSSID was supplied and scan
                // results exist.
                if (insertBSSID.length() == 0 && scanResults != null && scanResults.size() > 0) // Show first SSID
                {
                	btnConnectHotspotSSID(null);
                }
            }
        }
        catch (Exception e)
        {
        	AppContext.logError(e);
        }
    }

    public View getConnectView() { return getMessageView(); }

    public void connectHotspotOk() { connectSelectedHotspot(); }

    /**
     * Opens the connect dialog on a frequent hotspot. Its stored password goes into the password
     * field when the dialog left that field empty and editable.
     */
    static void openFrequentHotspot(SpotWiFi activity, String ssid, String bssid, String capabilities, String password, Boolean autoPress) {
        activity.showConnectDialog(ssid, bssid, capabilities, 0, autoPress);
        TextView passwordText = (TextView) activity.getMessageView().findViewById(R.id.connect_presharedkey);
        if (passwordText != null && passwordText.isEnabled() && passwordText.getText().length() == 0)
            passwordText.setText(password);
    }

    // The connect dialog lists what a new scan finds.
    public void restartScan() {
        startScan();
        btnHomeConnect(null);
    }

    // A tap beside the home menu closes it and asks for a scan, which hideTask starts.
    public void requestScan() {
        hideHomeMenu();
        setScanRequested(true);
        handler.removeCallbacks(hideTask);
        handler.postDelayed(hideTask, 0L);
    }

    public void setScanRequested(Boolean requested) { core.getStatus().refreshRequested = requested; }

    public void resetRetryDelay() { retryDelay = 5000L; }

    // A QR code of a shared hotspot holds its share link, which the scanner app opens as a VIEW intent.
    public void startQrScan() {
        try {
            Intent intent = new Intent("com.google.zxing.client.android.SCAN");
            intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
            startActivity(intent);
        } catch (Exception ex) {
            AppContext.logException(ex);
        }
    }

    public void btnNetworksScanShare(View v) { startQrScan(); }

    /**
     * Opens the hotspot editor; btnEditHotspotOk and saveHotspot read the fields back, with
     * currentNetwork and activeShare. A combined credential (EAP) shows its identity, method and
     * phase 2 in their own fields.
     */
    public void showHotspotEditor(SpotSettings net, SpotGroup share) {
        try {
            currentNetwork = net;
            activeShare = share;
            if (net == null) {
                showMessage(getString(R.string.edit_no_hotspot));
                return;
            }
            View body = inflateView(R.layout.edit_hotspot_dialog);
            TextView txtUsername = (TextView) body.findViewById(R.id.txtEditHotspotUsername);
            TextView txtAccountName = (TextView) body.findViewById(R.id.txtEditHotspotAccountName);
            TextView txtCapabilities = (TextView) body.findViewById(R.id.txtEditHotspotCapabilities);
            TextView txtSecurityKey = (TextView) body.findViewById(R.id.txtEditHotspotSecurityKey);
            TextView txtPassword = (TextView) body.findViewById(R.id.txtEditHotspotPassword);
            String password = core.getSpots().decrypt(net.password);

            // saveHotspot reads the title as the hotspot's name, the action label as its BSSIDs and
            // the name field as its network name.
            ((TextView) body.findViewById(R.id.lblEditHotspotTitle)).setText(net.name);
            ((TextView) body.findViewById(R.id.lblEditHotspotAction)).setText(TextUtils.join(";", net.bssids));
            ((TextView) body.findViewById(R.id.txtEditHotspotName)).setText(net.ssid);
            ((TextView) body.findViewById(R.id.txtEditHotspotAddress)).setText(net.address);
            ((CheckBox) body.findViewById(R.id.cbxEditHotspotShare)).setChecked(net.type == HotspotType.USER_SHARED);

            if (core.credentials().isComposite(password)) {
                String phase2 = core.getWifi().getEapPhase2(password);
                txtUsername.setText(core.getWifi().getEapIdentity(password));
                txtCapabilities.setText(core.getWifi().getEapMethod(password));
                txtSecurityKey.setText(phase2.length() > 0 ? phase2 : getString(R.string.edit_button_auto));
                txtPassword.setText(core.getWifi().getEapPassword(password));
            } else {
                txtUsername.setVisibility(View.GONE);
                txtAccountName.setVisibility(View.GONE);
                txtCapabilities.setVisibility(View.GONE);
                txtSecurityKey.setVisibility(View.GONE);
                txtPassword.setText(password);
            }

            showDialog("", body);
        } catch (Exception ex) {
            AppContext.logException(ex);
        }
    }

    public void btnEditHotspotSSID(View v) {
        try {
            ArrayList results = core.getWifi().getScanResults(false);
            ArrayList ssids = new ArrayList();
            for (Object result : results)
                ssids.add(((NetworkEntry) result).ssid);
            showTitledList(getString(R.string.spinner_select_ssid), ssids, new HotspotSelectDialogListener(this, results));
        } catch (Exception ex) {
            AppContext.logException(ex);
        }
    }

    public void btnEditHotspotMethod(View v) {
        try {
            ArrayList gridItems = new ArrayList();
            gridItems.add(getString(R.string.eap_method_peap));
            gridItems.add(getString(R.string.eap_method_ttls));
            showTitledList(getString(R.string.eap_method_title), gridItems, new PrimaryFieldDialogListener(this, gridItems));
        } catch (Exception ex) {
            AppContext.logException(ex);
        }
    }

    public void btnEditHotspotPhase2(View v) {
        try {
            ArrayList gridItems = new ArrayList();
            gridItems.add(getString(R.string.eap_phase2_none));
            gridItems.add(getString(R.string.eap_phase2_pap));
            gridItems.add(getString(R.string.eap_phase2_mschapv2));
            gridItems.add(getString(R.string.eap_phase2_gtc));
            showTitledList(getString(R.string.eap_phase2_title), gridItems, new SecondaryFieldDialogListener(this, gridItems));
        } catch (Exception ex) {
            AppContext.logException(ex);
        }
    }

    // After a place is chosen for the first download, the status is redrawn.
    Runnable networkChangedRunnable = new UpdateStatusRunnable(this);

    // The dialog that asked for the place closes once one is chosen.
    public void onNetworkSelected() { dismissDialog(); }

    static AppContext appContext = null;
    private static HashMap sharedMap = null;

    private Intent intent = null;

    private Boolean active = false;
    private Long longDelay = 600L;
    private MyLocationOverlay myLocationOverlay = null;
    Integer count = 0;

    // hotspots
    ArrayList listItems = null;

    private Long timeout = 20000L;
    private Integer zoomLevel = 19;
    Boolean firstRun = true;
    private Long lastUpdate = 0L;

    /**
     * new Handler() binds to the thread that constructs the activity, so every task posted through
     * handler runs on that thread.
     */
    public Runnable updateTask = new ShowMessageRunnable(this);

    // connect

    public void btnConnectHotspotSSID(View v) {
        try {
            refreshHotspots();
            // Branch order matters: a restricted device gets its own message even when scan
            // results exist. A disabled scan is reported before the generic "none found".
            if (scanResults != null && scanResults.size() != 0 && !appContext.getWifi().isDeviceRestricted()) {
                ArrayList _scanResults = new ArrayList();
                ArrayList ssids = new ArrayList();
                ArrayList lineItems = new ArrayList();
                // Iterate over a copy so that changes to scanResults during the loop cannot break
                // the iteration. _scanResults and lineItems are appended in the same block, so
                // position n in the list always refers to hotspot n in _scanResults.
                for (NetworkEntry hotspot : (ArrayList<NetworkEntry>) scanResults.clone()) {
                    // Blank SSIDs are skipped. Duplicates are matched exactly, including case, and
                    // the first scan entry for an SSID wins.
                    if (hotspot.ssid.trim().length() > 0 && !ssids.contains(hotspot.ssid)) {
                        _scanResults.add(hotspot);
                        String title = hotspot.ssid;
                        String deviceIcon = "hotspot_80";
                        Integer signal = appContext.getWifi().calculateSignalLevel(hotspot.level, Integer.valueOf(4));
                        // Levels 0, 1 and 2 pick the 20, 40 and 60 icons. Any other level keeps
                        // hotspot_80.
                        if (signal.intValue() == 0)
                            deviceIcon = "hotspot_20";
                        else if (signal.intValue() == 1)
                            deviceIcon = "hotspot_40";
                        else if (signal.intValue() == 2)
                            deviceIcon = "hotspot_60";
                        // A signal below the configured minimum replaces the bar icon with the red
                        // one. The comparison is in dBm.
                        if (hotspot.level.intValue() < appContext.getSettings().getMinSignalStrength().intValue()) // signal level
                            deviceIcon = "hotspot_20_red";
                        getString(R.string.s_01a0);
                        if (!hotspot.security.equalsIgnoreCase("open")) {
                            // This suffix comes after the colour choice, so the red and bar icons
                            // both get a secure variant. Any security other than "open" counts as
                            // secure.
                            deviceIcon = deviceIcon + "_secure";
                            String subDetail = getString(R.string.connect_security_label) + " " + hotspot.security;
                        }
                        Double latitude = appContext.getLocation().getLatitude();
                        Double longitude = appContext.getLocation().getLongitude();
                        SpotSettings s = appContext.getSpots().findSpot(hotspot.bssid, hotspot.ssid, latitude, longitude, Long.valueOf(0L));
                        String name = s != null ? s.name : title;
                        // the line item is html
                        String escapedSsid = hotspot.ssid.replace("&", "&amp;").replace("<", "&lt;");
                        TransferItem preapproved = appContext.getSpots().findPreapproval(hotspot.bssid, hotspot.ssid, latitude, longitude);
                        String detail;
                        // The current connection takes precedence over a preapproval. BSSIDs are
                        // compared ignoring case.
                        if (appContext.getConnection().getBssid().equalsIgnoreCase(hotspot.bssid)) {
                            detail = "<font color='#e13c19'>" + getString(R.string.hotspot_detail_connected) + "</font>";
                        } else if (preapproved != null && s != null) {
                            String strPreapproval;
                            // Long.MAX_VALUE means the preapproval never expires, so no time is
                            // shown.
                            if (preapproved.expiresAt.longValue() != Long.MAX_VALUE) {
                                // Worked example: 5,430,000 ms gives 5430 s, which is 1 hour with
                                // 1830 s left, then 30 minutes with 30 s left. The leftover
                                // seconds are dropped once minutes is nonzero. 3630 s gives 1 hour
                                // and 0 minutes with 30 s left, so minutes is raised to 1. 45 s
                                // also shows as 1 minute. An expiry in the past gives negative
                                // seconds, so neither time part is appended.
                                Long millis = preapproved.expiresAt - AppContext.now();
                                Long hours = 0L;
                                Long minutes = 0L;
                                Long seconds = millis / 1000L;
                                String prefix = seconds.longValue() <= 900000L && preapproved.transferType.intValue() != 0
                                        ? "<font color='#e13c19'>" + getString(R.string.hotspot_detail_expiring)
                                        : "<font color='#e13c19'>" + getString(R.string.hotspot_detail_approved) + " " + getString(R.string.hotspot_detail_for);
                                if (seconds >= 3600L) {
                                    hours = seconds / 3600L;
                                    seconds = seconds - hours * 3600L;
                                }
                                if (seconds >= 60L) {
                                    minutes = seconds / 60L;
                                    seconds = seconds - minutes * 60L;
                                }
                                if (minutes.longValue() == 0L && seconds > 0L)
                                    minutes = minutes + 1L;
                                strPreapproval = prefix
                                        + (hours.longValue() > 0L ? " " + hours.toString() + " " + getString(R.string.unit_hours) : "")
                                        + (minutes.longValue() > 0L ? " " + minutes.toString() + " " + getString(R.string.unit_minutes) : "");
                            } else {
                                strPreapproval = "<font color='#e13c19'>" + getString(R.string.hotspot_detail_approved);
                            }

                            // transferType 0 adds nothing. Values 1 to 7 and 9 each add one label.
                            // Any other nonzero value adds only the joining text.
                            if (preapproved.transferType.intValue() != 0) {
                                strPreapproval = strPreapproval + " " + getString(R.string.hotspot_detail_via) + " ";
                                if (preapproved.transferType.intValue() == 1) {
                                    strPreapproval = strPreapproval + getString(R.string.preapproval_type_1);
                                }
                                if (preapproved.transferType.intValue() == 2) {
                                    strPreapproval = strPreapproval + getString(R.string.preapproval_type_2);
                                }
                                if (preapproved.transferType.intValue() == 3) {
                                    strPreapproval = strPreapproval + getString(R.string.preapproval_type_3);
                                }
                                if (preapproved.transferType.intValue() == 4) {
                                    strPreapproval = strPreapproval + getString(R.string.preapproval_type_4);
                                }
                                if (preapproved.transferType.intValue() == 7) {
                                    strPreapproval = strPreapproval + getString(R.string.preapproval_type_7);
                                }
                                if (preapproved.transferType.intValue() == 5) {
                                    strPreapproval = strPreapproval + getString(R.string.preapproval_type_5);
                                }
                                if (preapproved.transferType.intValue() == 6) {
                                    strPreapproval = strPreapproval + getString(R.string.preapproval_type_6);
                                }
                                if (preapproved.transferType.intValue() == 9) {
                                    strPreapproval = strPreapproval + getString(R.string.preapproval_type_9);
                                }
                            }
                            // This closes the font tag opened by every branch above.
                            detail = strPreapproval + "</font>";
                        } else {
                            detail = "";
                        }
                        String titleHtml = "<span>" + escapedSsid + "</span>";
                        // Only a non-empty detail is wrapped, so an empty detail adds no markup.
                        if (detail.length() > 0)
                            detail = "<span>" + detail + "</span>";
                        // The SSID is recorded only after its item is built, so later entries with
                        // the same SSID are skipped.
                        ssids.add(hotspot.ssid);
                        lineItems.add(buildLineItem(name, titleHtml, detail, "", deviceIcon));
                    }
                }
                // If every SSID was blank, show the same message as for no scan results.
                if (lineItems.size() > 0) {
                    showTitledList(getString(R.string.scan_select_network),
                            lineItems, new HotspotSelectDialogListener2(this, _scanResults));
                } else {
                    showMessage(getString(R.string.scan_no_networks));
                }
            } else if (appContext.getWifi().isDeviceRestricted()) {
                showMessage(getString(R.string.wifi_restricted));
            } else if (appContext.getWifi().isScanDisabled()) {
                showMessage(getString(R.string.scan_disabled));
            } else {
                showMessage(getString(R.string.scan_no_networks));
            }
        } catch (Exception ex) {
            AppContext.logException(ex);
        }
    }

    /**
     * This sets up the connect dialog for one network. It may post reloadTask and may connect
     * immediately.
     */
    void updateHotspotDialog(Boolean otherNetwork, String selectedBssid, String selectedSsid,
            String selectedSecurity, Integer selectedSignal) {
        TextView titleOtherNetwork = (TextView) getMessageView().findViewById(R.id.connect_scan_hotspots);
        TextView bssidText = (TextView) getMessageView().findViewById(R.id.connect_bssid);
        TextView ssidText = (TextView) getMessageView().findViewById(R.id.connect_ssid);
        ImageButton ssidList = (ImageButton) getMessageView().findViewById(R.id.connect_ssid_button);
        TextView securityText = (TextView) getMessageView().findViewById(R.id.connect_security_hidden);
        TextView methodLabel = (TextView) getMessageView().findViewById(R.id.connect_method_title);
        TextView methodText = (TextView) getMessageView().findViewById(R.id.connect_method);
        ImageButton methodList = (ImageButton) getMessageView().findViewById(R.id.connect_method_button);
        TextView phase2Label = (TextView) getMessageView().findViewById(R.id.connect_phase2_title);
        TextView phase2Text = (TextView) getMessageView().findViewById(R.id.connect_phase2);
        ImageButton phase2List = (ImageButton) getMessageView().findViewById(R.id.connect_phase2_button);
        // stored values take precedence over the editable fields
        TextView identityStored = (TextView) getMessageView().findViewById(R.id.connect_username_hidden);
        TextView identityLabel = (TextView) getMessageView().findViewById(R.id.connect_username_title);
        TextView identityText = (TextView) getMessageView().findViewById(R.id.connect_username);
        TextView passwordStored = (TextView) getMessageView().findViewById(R.id.connect_presharedkey_hidden);
        TextView passwordText = (TextView) getMessageView().findViewById(R.id.connect_presharedkey);
        ToggleButton showPassword = (ToggleButton) getMessageView().findViewById(R.id.connect_show_presharedkey_toggle);
        CheckBox autoRenew = (CheckBox) getMessageView().findViewById(R.id.connect_add);

        // Only "other network" mode lets the user edit the SSID.
        titleOtherNetwork.setVisibility(otherNetwork.booleanValue() ? View.VISIBLE : View.GONE);

        ssidText.setText(selectedSsid);
        ssidText.setEnabled(otherNetwork);
        ssidList.setEnabled(otherNetwork);

        bssidText.setText(selectedBssid);
        securityText.setText(selectedSecurity);

        methodText.setEnabled(true);
        methodText.setFocusable(true);
        methodList.setEnabled(true);

        phase2Text.setEnabled(true);
        phase2Text.setFocusable(true);
        phase2List.setEnabled(true);

        // Every field is reset to empty and editable before the saved spot is applied, so nothing
        // from an earlier call remains.
        identityStored.setText("");
        identityText.setText("");
        identityText.setEnabled(true);
        identityText.setFocusable(true);
        identityText.setHint(R.string.connect_field_editable);
        // -1 is opaque white and -8355712 is opaque grey (0xFF808080). Grey marks fields that are
        // disabled.
        identityText.setHintTextColor(-1);

        passwordStored.setText("");
        passwordText.setText("");
        passwordText.setEnabled(true);
        passwordText.setFocusable(true);
        passwordText.setHint(R.string.connect_field_editable);
        passwordText.setHintTextColor(-1);
        showPassword.setEnabled(true);
        showPassword.setChecked(false);
        autoRenew.setChecked(false);
        autoRenew.setEnabled(true);
        autoRenew.setTextColor(-1);

        AppContext.log("Security: " + selectedSecurity);

        // Only "EAP", ignoring case, shows the method, phase 2 and identity rows.
        if (selectedSecurity.equalsIgnoreCase("EAP")) {
            methodLabel.setVisibility(View.VISIBLE);
            methodText.setVisibility(View.VISIBLE);
            methodList.setVisibility(View.VISIBLE);
            phase2Label.setVisibility(View.VISIBLE);
            phase2Text.setVisibility(View.VISIBLE);
            phase2List.setVisibility(View.VISIBLE);
            identityLabel.setVisibility(View.VISIBLE);
            identityText.setVisibility(View.VISIBLE);
        } else {
            methodLabel.setVisibility(View.GONE);
            methodText.setVisibility(View.GONE);
            methodList.setVisibility(View.GONE);
            phase2Label.setVisibility(View.GONE);
            phase2Text.setVisibility(View.GONE);
            phase2List.setVisibility(View.GONE);
            identityLabel.setVisibility(View.GONE);
            identityText.setVisibility(View.GONE);
        }

        SpotSettings s = appContext.getSpots().findSpot(selectedBssid, selectedSsid,
                appContext.getLocation().getLatitude(), appContext.getLocation().getLongitude(), Long.valueOf(0L));
        // A network with no saved spot starts with auto renew checked when autoConnect is on.
        if (s == null && autoConnect)
            autoRenew.setChecked(true);

        if (s != null) {
            // we've seen you before
            if (s.type.intValue() != HotspotType.Unavailable && s.type.intValue() != HotspotType.MyWiFi
                    && s.type.intValue() != HotspotType.Subscription) {
                if (selectedSecurity.equalsIgnoreCase("EAP")) {
                    // For EAP, the decrypted password holds the packed settings built in
                    // connectSelectedHotspot.
                    String password = appContext.getSpots().decrypt(s.password);
                    identityStored.setText(appContext.getWifi().getEapIdentity(password));
                    passwordStored.setText(appContext.getWifi().getEapPassword(password));
                    methodText.setText(appContext.getWifi().getEapMethod(password));
                    phase2Text.setText(appContext.getWifi().getEapPhase2(password));
                    methodText.setEnabled(false);
                    methodText.setFocusable(false);
                    methodList.setEnabled(false);
                    phase2Text.setEnabled(false);
                    phase2Text.setFocusable(false);
                    phase2List.setEnabled(false);
                } else {
                    passwordStored.setText(appContext.getSpots().decrypt(s.password));
                }

                Double latitude = appContext.getLocation().getLatitude();
                Double longitude = appContext.getLocation().getLongitude();
                String help = getString(R.string.connect_field_saved);
                // Help text priority: connected first, then preapproved, then the default.
                if (appContext.getConnection().getBssid().equalsIgnoreCase(selectedBssid)) {
                    help = getString(R.string.connect_field_connected);
                } else if (appContext.getSpots().isPreapproved(selectedBssid, selectedSsid, latitude, longitude)) {
                    help = getString(R.string.connect_field_preapproved);
                }
                identityText.setHint(help);
                identityText.setHintTextColor(-8355712);
                identityText.setEnabled(false);
                identityText.setFocusable(false);

                // disable the password
                passwordText.setHint(help);
                passwordText.setHintTextColor(-8355712);
                passwordText.setEnabled(false);
                passwordText.setFocusable(false);
                showPassword.setEnabled(false);
                autoRenew.setEnabled(false);
                autoRenew.setTextColor(-8355712);
            } else {
                // For Unavailable, MyWiFi and Subscription spots, the saved credentials are put
                // into the editable fields and auto renew is checked, so a reconnect saves them
                // again.
                if (selectedSecurity.equalsIgnoreCase("EAP")) {
                    String password = appContext.getSpots().decrypt(s.password);
                    identityText.setText(appContext.getWifi().getEapIdentity(password));
                    passwordText.setText(appContext.getWifi().getEapPassword(password));
                    methodText.setText(appContext.getWifi().getEapMethod(password));
                    phase2Text.setText(appContext.getWifi().getEapPhase2(password));
                } else {
                    passwordText.setText(appContext.getSpots().decrypt(s.password));
                }
                autoRenew.setChecked(true);

                if (s.type.intValue() == HotspotType.Subscription) {
                    if (selectedSecurity.equalsIgnoreCase("EAP")) {
                        methodText.setEnabled(false);
                        methodText.setFocusable(false);
                        methodList.setEnabled(false);
                        phase2Text.setEnabled(false);
                        phase2Text.setFocusable(false);
                        phase2List.setEnabled(false);
                    } else {
                        // Subscription without EAP: the password moves to the stored view, so it
                        // is still used while the field stays empty and locked.
                        passwordStored.setText(passwordText.getText());
                        passwordText.setText("");
                        passwordText.setHint(getString(R.string.connect_password_subscription));
                        passwordText.setHintTextColor(-8355712);
                        passwordText.setEnabled(false);
                        passwordText.setFocusable(false);
                        showPassword.setEnabled(false);
                    }
                }
            }
        } else if (selectedSecurity.equalsIgnoreCase("Open")) {
            // open network: no password
            passwordText.setHint(R.string.connect_password_open);
            passwordText.setHintTextColor(-8355712);
            passwordText.setEnabled(false);
            passwordText.setFocusable(false);
            showPassword.setEnabled(false);
        }

        // A weak signal posts reloadTask at once. removeCallbacks first keeps at most one pending.
        if (selectedSignal.intValue() < appContext.getSettings().getMinSignalStrength().intValue()) {
            AppContext.log("Signal strength " + selectedSignal.toString() + "dBm" +
                    " (connect at " + appContext.getSettings().getMinSignalStrength() + "dBm)");
            handler.removeCallbacks(reloadTask);
            handler.postDelayed(reloadTask, 0L);
        }

        // This runs only after every field above has been filled in, because
        // connectSelectedHotspot reads its values back from these same views. A Consumer spot
        // connects straight away if the device is on the group's BSSID. It also connects if any of
        // three preapproval checks passes: the group's BSSID and SSID, the spot's own values when
        // it has no group, or the selected network at the current location.
        if (s != null) {
            SpotGroup hotspot = appContext.getSpots().findGroupForSpot(s);
            if (s.type.intValue() == HotspotType.Consumer) {
                if (hotspot != null && appContext.getConnection().getBssid()
                        .equalsIgnoreCase(hotspot.bssid)) {
                    connectSelectedHotspot();
                } else if ((hotspot != null && appContext.getSpots().isPreapproved(
                        hotspot.bssid,
                        (hotspot != null) ? hotspot.ssid : s.ssid, s.latitude,
                        s.longitude))
                        || (hotspot == null && appContext.getSpots().isPreapproved(s.bssid,
                                (hotspot != null) ? hotspot.ssid : s.ssid,
                                s.latitude, s.longitude))
                        || (appContext.getSpots().isPreapproved(selectedBssid,
                                selectedSsid,
                                appContext.getLocation().getLatitude(),
                                appContext.getLocation().getLongitude()))) {
                    connectSelectedHotspot();
                }
            }
        }
    }

    public void btnConnectHotspotMethod(View v) {
        try {
            ArrayList gridItems = new ArrayList();
            gridItems.add(getString(R.string.eap_method_peap));
            gridItems.add(getString(R.string.eap_method_ttls));
            showTitledList(getString(R.string.eap_method_title),
                    gridItems, new FirstValueDialogListener(this, gridItems));
        } catch (Exception ex) {
            AppContext.logException(ex);
        }
    }

    public void btnConnectHotspotPhase2(View v) {
        try {
            ArrayList gridItems = new ArrayList();
            gridItems.add(getString(R.string.eap_phase2_none));
            gridItems.add(getString(R.string.eap_phase2_pap));
            gridItems.add(getString(R.string.eap_phase2_mschapv2));
            gridItems.add(getString(R.string.eap_phase2_gtc));
            showTitledList(getString(R.string.eap_phase2_title),
                    gridItems, new SecondValueDialogListener(this, gridItems));
        } catch (Exception ex) {
            AppContext.logException(ex);
        }
    }

    public void btnConnectHotspotOk(View v) {
        try {
            TextView bssidText = (TextView) getMessageView().findViewById(R.id.connect_bssid);
            TextView ssidText = (TextView) getMessageView().findViewById(R.id.connect_ssid);
            TextView securityText = (TextView) getMessageView().findViewById(R.id.connect_security_hidden);
            TextView methodText = (TextView) getMessageView().findViewById(R.id.connect_method);
            TextView phase2Text = (TextView) getMessageView().findViewById(R.id.connect_phase2);
            TextView identityStored = (TextView) getMessageView().findViewById(R.id.connect_username_hidden);
            TextView identityText = (TextView) getMessageView().findViewById(R.id.connect_username);
            TextView passwordStored = (TextView) getMessageView().findViewById(R.id.connect_presharedkey_hidden);
            TextView passwordText = (TextView) getMessageView().findViewById(R.id.connect_presharedkey);
            CheckBox autoRenew = (CheckBox) getMessageView().findViewById(R.id.connect_add);

            bssid = bssidText.getText().toString();
            lastDetail = ssidText.getText().toString();

            deviceId = securityText.getText().toString();
            deviceModel = methodText.getText().toString();
            eapPhase2 = phase2Text.getText().toString();
            // A stored value wins over a typed one. A disabled typed field gives "". Here deviceId
            // receives the security type and carrier receives the identity.
            carrier = (identityStored.getText().toString().length() > 0) ? identityStored.getText().toString() :
                    (identityText.isEnabled()) ? identityText.getText().toString() : "";
            eapPassword = (passwordStored.getText().toString().length() > 0) ? passwordStored.getText().toString() :
                    (passwordText.isEnabled()) ? passwordText.getText().toString() : "";

            currentSpot = appContext.getSpots().findSpot(bssid, lastDetail,
                    appContext.getLocation().getLatitude(), appContext.getLocation().getLongitude(), Long.valueOf(0L));
            currentHotspot = appContext.getSpots().findGroupForSpot(currentSpot);

            String passwordHint = passwordText.getHint().toString();
            // The checks run in order: empty SSID, then EAP without an identity, then a password
            // of 1 to 7 characters. The length check applies only when the method row is hidden,
            // which means non-EAP. An empty password passes it.
            if (lastDetail.length() == 0) {
                Toast.makeText(this, getString(R.string.connect_name_required), Toast.LENGTH_SHORT).show();
            } else if (carrier.length() == 0 && deviceId.equalsIgnoreCase("EAP")) {
                Toast.makeText(this, getString(R.string.connect_identity_required), Toast.LENGTH_SHORT).show();
            } else if (eapPassword.length() > 0 && eapPassword.length() < 8 &&
                    methodText.getVisibility() != View.VISIBLE) {
                Toast.makeText(this, getString(R.string.connect_password_length), Toast.LENGTH_SHORT).show();
            } else if (currentSpot != null && currentSpot.type.intValue() != HotspotType.Unavailable
                    && currentSpot.type.intValue() != HotspotType.MyWiFi || eapPassword.length() != 0
                    || passwordHint.equals(getString(R.string.connect_password_open))) {
                showLoadingDialog();
                // The 10 s watchdog is posted together with the connect task.
                handler.postDelayed(connectWatchdog, 10000L);
                handler.postDelayed(connectTask, 0L);
            } else {
                showMessage(getString(R.string.connect_password_missing_title), getString(R.string.connect_password_missing),
                        new RescanClickListener(this), new FocusInputClickListener(this));
            }
        } catch (Exception ex) {
            AppContext.logException(ex);
        }
    }

    /**
     * This reads the dialog fields again instead of relying on btnConnectHotspotOk, because
     * updateHotspotDialog also calls it directly.
     */
    final void connectSelectedHotspot() {
        TextView bssidText = (TextView) getMessageView().findViewById(R.id.connect_bssid);
        TextView ssidText = (TextView) getMessageView().findViewById(R.id.connect_ssid);
        TextView securityText = (TextView) getMessageView().findViewById(R.id.connect_security_hidden);
        TextView methodText = (TextView) getMessageView().findViewById(R.id.connect_method);
        TextView phase2Text = (TextView) getMessageView().findViewById(R.id.connect_phase2);
        TextView identityStored = (TextView) getMessageView().findViewById(R.id.connect_username_hidden);
        TextView identityText = (TextView) getMessageView().findViewById(R.id.connect_username);
        TextView passwordStored = (TextView) getMessageView().findViewById(R.id.connect_presharedkey_hidden);
        TextView passwordText = (TextView) getMessageView().findViewById(R.id.connect_presharedkey);
        CheckBox autoRenew = (CheckBox) getMessageView().findViewById(R.id.connect_add);

        bssid = bssidText.getText().toString();
        lastDetail = ssidText.getText().toString();

        deviceId = securityText.getText().toString();
        deviceModel = methodText.getText().toString();
        eapPhase2 = phase2Text.getText().toString();
        // The first phase-2 choice offered by btnConnectHotspotPhase2 is treated as "no phase 2"
        // and sent as an empty string.
        if (eapPhase2.equals(getString(R.string.eap_phase2_none)))
            eapPhase2 = "";
        carrier = (identityStored.getText().toString().length() > 0) ? identityStored.getText().toString() :
                (identityText.isEnabled()) ? identityText.getText().toString() : "";
        eapPassword = (passwordStored.getText().toString().length() > 0) ? passwordStored.getText().toString() :
                (passwordText.isEnabled()) ? passwordText.getText().toString() : "";

        currentSpot = appContext.getSpots().findSpot(bssid, lastDetail,
                appContext.getLocation().getLatitude(), appContext.getLocation().getLongitude(), Long.valueOf(0L));
        currentHotspot = appContext.getSpots().findGroupForSpot(currentSpot);

        // For EAP, identity, password, method and phase 2 are packed into the single password
        // string that gets saved. updateHotspotDialog reads them back with the getEap* calls, so
        // both sides must use the same format.
        if (deviceId.equalsIgnoreCase("EAP")) {
            // pack the EAP settings into the password
            eapPassword = appContext.getWifi().packEapSettings(carrier,
                    eapPassword, deviceModel, eapPhase2, "");
        }

        if (autoRenew.isChecked()) {
            if (currentSpot == null) {
                String name = lastDetail;
                // Capitalise only the first character, so "cafe" becomes "Cafe". An empty SSID
                // stays empty.
                if (name.length() == 1) {
                    name = name.toUpperCase();
                } else if (name.length() > 1) {
                    name = name.substring(0, 1).toUpperCase() + name.substring(1);
                }
                // A new network is saved as MyWiFi at the current location with expiresAt set to
                // Long.MAX_VALUE.
                appContext.getSpotEditor().saveSpot(Integer.valueOf(HotspotType.MyWiFi), name, "", "", Boolean.valueOf(false),
                        bssid,
                        lastDetail,
                        eapPassword,
                        "",
                        appContext.getLocation().getLatitude(),
                        appContext.getLocation().getLongitude(),
                        appContext.getLocation().getAccuracy(), 0L, 0L, 0L, 0L, 0L, 0.0f, "", 0L, 0.0f, "",
                        Long.MAX_VALUE, 0L, 0L, Boolean.valueOf(true));
                showMessage(getString(R.string.network_saved_title), getString(R.string.network_saved_message), "ConnectAddHotspot");
            } else if (currentSpot.type.intValue() == HotspotType.Unavailable
                    || currentSpot.type.intValue() == HotspotType.MyWiFi
                    || currentSpot.type.intValue() == HotspotType.Subscription) {
                // This re-saves the existing spot with the new password and carries every other
                // field over. Consumer spots are never re-saved here. The preapproval uses the
                // group's BSSID and SSID when there is a group.
                appContext.getSpotEditor().saveSpot(currentSpot.type, currentSpot.name, currentSpot.description,
                        currentSpot.address, currentSpot.favorite, currentSpot.bssid, currentSpot.ssid, eapPassword,
                        appContext.getSpots().decrypt(currentSpot.credentials), currentSpot.latitude, currentSpot.longitude,
                        currentSpot.accuracy, 0L, currentSpot.createdAt, currentSpot.updatedAt, currentSpot.lastConnectedAt,
                        currentSpot.connectCount, currentSpot.rating, currentSpot.ratingComment, currentSpot.ratingCount,
                        currentSpot.speed, currentSpot.speedComment, currentSpot.expiresAt, currentSpot.bytesIn,
                        currentSpot.bytesOut, Boolean.valueOf(true));
                if (currentHotspot != null)
                    appContext.getSpots().updatePreapproval(currentHotspot.bssid,
                            (currentHotspot != null) ? currentHotspot.ssid : currentSpot.ssid, currentSpot.latitude, currentSpot.longitude);
                else
                    appContext.getSpots().updatePreapproval(currentSpot.bssid,
                            (currentHotspot != null) ? currentHotspot.ssid : currentSpot.ssid, currentSpot.latitude, currentSpot.longitude);
            }
        }

        // Consumer spots stop at a choice dialog here. Every other case closes the dialog and
        // starts connecting.
        if (currentSpot != null && currentSpot.type.intValue() == HotspotType.Consumer) {
            View statusView = findViewById(R.id.frequents_view);
            if (statusView != null && statusView.getVisibility() == View.VISIBLE) {
                updateStatusView();
            }

            if (currentHotspot != null && appContext.getConnection().getBssid().equalsIgnoreCase(currentHotspot.bssid)) {
                showMessage2(getString(R.string.consumer_connected),
                        getString(R.string.consumer_title),
                        new ConnectClickListener2(this));
            } else if ((currentHotspot != null && appContext.getSpots().isPreapproved(
                    currentHotspot.bssid,
                    (currentHotspot != null) ? currentHotspot.ssid : currentSpot.ssid, currentSpot.latitude,
                    currentSpot.longitude)) || (currentHotspot == null && appContext.getSpots().isPreapproved(
                            currentSpot.bssid,
                            (currentHotspot != null) ? currentHotspot.ssid : currentSpot.ssid,
                            currentSpot.latitude, currentSpot.longitude))
                    || (appContext.getSpots().isPreapproved(bssid, lastDetail,
                            appContext.getLocation().getLatitude(), appContext.getLocation().getLongitude()))) {
                showMessage2(getString(R.string.consumer_preapproved),
                        getString(R.string.consumer_title),
                        new ConnectWithPreapprovalClickListener(this));
            } else {
                showMessage2(getString(R.string.consumer_reconnect),
                        getString(R.string.consumer_title),
                        new ReconnectClickListener(this));
            }
            // No connection is started in this branch, so the loading dialog is hidden here.
            hideLoadingDialog();
        } else {
            dismissDialog();

            resetState();

            handler.removeCallbacks(expireTask);

            // If Wi-Fi has to be switched on, expireTask waits 1 s. Otherwise it is posted to run
            // at once. The removeCallbacks call above keeps only one expireTask pending.
            if (!appContext.getWifi().isWifiEnabled() && !appContext.getWifi().isDeviceRestricted()) {
                appContext.getWifi().enableWifi();
                handler.postDelayed(expireTask, 1000L);
            } else {
                handler.postDelayed(expireTask, 0L);
            }
        }
    }

    // handlers (home)

    public void btnHomeScanQrCode(View v) {
        showMessage2(getString(R.string.scan_qr_code_title),
                getString(R.string.scan_qr_code_message),
                new NetworksScanShareClickListener(this));
    }

    public void btnHomeShare(View v) {
        try {
            AppContext.log(">>> HOME SHARE");
            if (getCurrentHotspot() == null) {
                showMessage(getString(R.string.share_no_hotspot));
            } else {
                findViewById(R.id.home_actions_popup).setVisibility(View.INVISIBLE);
                showExpirationRow(getCurrentHotspot(), getSelectedNetwork());
            }
        } catch (Exception ex) {
            AppContext.logException(ex);
        }
    }

    public void btnHomeMap(View v) {
        try {
            AppContext.log(">>> HOME MAP");
            findViewById(R.id.home_actions_popup).setVisibility(View.INVISIBLE);
            SpotGroup g = getSelectedNetwork(); // selected/current
            if (g != null) {
                LocationState point = new LocationState(this);
                SpotSettings s = appContext.getSpots().findSpotForGroup(g);
                if (s != null) {
                    // The spot's id is used as the label. When no spot supplied one, "*" and the
                    // group id are used with the group's coordinates.
                    point.label = s.id.toString();
                    point.latitude = s.latitude;
                    point.longitude = s.longitude;
                }
                if (point.label.length() == 0) {
                    point.label = "*" + g.id.toString();
                    point.latitude = g.latitude;
                    point.longitude = g.longitude;
                }
                centerOnHotspot(point);
            } else {
                showMap();
                handler.postDelayed(loadTask, 0L);
            }
        } catch (ConcurrentModificationException cme) {
            // ignored
        } catch (Exception ex) {
            AppContext.logException(ex);
        }
    }

    public void btnHomeEdit(View v) {
        try {
            AppContext.log(">>> HOME EDIT");
            if (getCurrentHotspot() == null) {
                // With no current hotspot and the add view showing, Edit behaves like Add.
                if (findViewById(R.id.home_add_button).getVisibility() == View.VISIBLE) {
                    btnHomeAdd(v);
                } else {
                    showMessage(getString(R.string.edit_no_hotspot));
                }
            } else {
                findViewById(R.id.home_actions_popup).setVisibility(View.INVISIBLE);
                showHotspotEditor(getCurrentHotspot(), getSelectedNetwork());
            }
        } catch (Exception ex) {
            AppContext.logException(ex);
        }
    }

    public void btnHomeAdd(View v) {
        try {
            AppContext.log(">>> HOME ADD");
            findViewById(R.id.home_actions_popup).setVisibility(View.INVISIBLE);
            showMessage(getString(R.string.add_hotspot_title), getString(R.string.add_hotspot_prompt), new ScanActionClickListener(this), "HomeAddHotspot");
        } catch (Exception ex) {
            AppContext.logException(ex);
        }
    }

	public Runnable checkSignInTask = new CheckSignInRunnable(this);
	public Runnable updateHotspotsTask = new UpdateHotspotsRunnable(this);
	
	public void btnHomeUnconfigure(View v){
		
		try { 
			
			AppContext.log(">>> HOME UNCONFIGURE");

			this.findViewById(R.id.homePopUnconfigure).setVisibility(View.INVISIBLE);

			core.getWifi().unconfigure("", core.getWifi().getCurrentSsid());
		}
		catch (Exception e){
			
			AppContext.logException(e);
		}

	}
	
	// home : sign in
	public void btnHomeSignin(View v){
		
		try { 
			
			AppContext.log(">>> HOME SIGN IN");

			String url = core.getConnection().getSignInUrl();
			
			if (url.length() > 0 || core.getConnection().getConnectionState() == ConnectionState.ATTEMPTING_SIGN_IN || core.getConnection().getConnectionState() == ConnectionState.SIGN_IN_REQUIRED || core.getConnection().getConnectionState() == ConnectionState.CONNECTED){

				this.findViewById(R.id.homePopUnconfigure).setVisibility(View.INVISIBLE);

				showSignInPage(true, url);

			}
			else{

				Toast.makeText(context, getString(R.string.msg_sign_in_no_url), Toast.LENGTH_LONG).show();
			}
		}
		catch (Exception e){
			
			AppContext.logException(e);
		} 
	}
	
	// home : do not join
	public void btnHomeBlacklist(View v){
		
		try { 
			
			AppContext.log(">>> HOME BLACKLIST");

			this.findViewById(R.id.homePopUnconfigure).setVisibility(View.INVISIBLE);

			showBlacklistDialog(getCurrentHotspot(), getSelectedNetwork());
		}
		catch (Exception e){
			
			AppContext.logException(e);
		}
	}
	
	// home : feedback
	public void btnHomeFeedback(View v){

		try { 
			
			AppContext.log(">>> HOME FEEDBACK");

			if (getCurrentHotspot() == null){
				
				showMessage(getString(R.string.feed_back_no_delivery_dialog_body));
			}
			else{

				// dismiss popup
				this.findViewById(R.id.homePopUnconfigure).setVisibility(View.INVISIBLE);

				// show form
				showFeedbackDialog(getCurrentHotspot(), getSelectedNetwork());
			}
		}
		catch (Exception e){
			
			AppContext.logException(e);
		}
	}
	
	// pop button for home screen
	public void btnHomePopup(View v){
		
		try { 
			
			ViewGroup ll = (ViewGroup)findViewById(R.id.homePopUnconfigure);

			if (ll.getVisibility() == View.VISIBLE)
				ll.setVisibility(View.INVISIBLE);
			else{
				
				// put it up
				TextView tv = (TextView)findViewById(R.id.homeHotspotListContent);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(this.findViewById(R.id.homePopupFrame).getWidth(), 0);

				tv.setLayoutParams(lp);

				ll.setVisibility(View.VISIBLE);				
			}
		}
		catch (Exception e){
			
			AppContext.logException(e);
		}

	}

	// retrieve current hotspot 
	public SpotSettings getCurrentHotspot(){
	
		SpotGroup group = getSelectedNetwork();
		SpotSettings hotspot = group != null ? core.getDatabase().getSpot(group) : null;
		
		return hotspot;
	}
	
	// return support details for selected network
	public SpotGroup getSelectedNetwork(){
		
		return core.getDatabase().getGroup(core.getConnection().getSsid(), core.getConnection().getBssid()); 
	}
	
	// start scan for visible services
	public void startScan(){
		
		fetching = true;
		fetchStartTime = AppContext.currentTimeMillis();

		new RequestApprovedWifiTask(this).execute(); 
	}
	
	// retrieve hotspot list from wifi manager
	public void updateCachedList(){
		
		// cached list
		if (core.getWifi().isEnabled()){
			
			ArrayList results = core.getWifi().getScanResults(false);
		
			if (results != null)
				if (results.size() > 0 || connectStartMillis < AppContext.currentTimeMillis() - scanIntervalMs){
					
					scanResults = results;
					connectStartMillis = AppContext.currentTimeMillis();
				}
		}
	}
	
	public void refreshHotspots(){

		new UpdateHomeAvailablesTask(this).execute(); 
	}

	public void showFeedbackDialog(SpotSettings net, SpotGroup share) { showFeedbackForm(net, share); }

	// A row whose text is a note, under the icon
	public String buildNoteItem(String note, String description, String icon) { return buildLineItem("", description, note, icon, ""); }

	public void drawStatistics() { animateDataUsage(); }

	// The container is filled with the layout once; later calls keep what it holds
	public void loadLayout(Integer containerId, Integer layoutId){

		ViewGroup container = (ViewGroup)findViewById(containerId);

		if (container.getChildCount() == 0){

			AppContext.log("Load layout " + getResources().getResourceEntryName(layoutId));
			LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			li.inflate(layoutId, container);
		}
	}

	// Shows the page and marks its tab
	public void switchTab(View page, View tab){

		page.setVisibility(View.VISIBLE);
		setParentViewActive(page, true);
		tab.setSelected(true);
	}

	public void switchPage(View page, View parent, Boolean animated) { showChildViewAnimated(page, parent, animated); }

	public void startSignIn(Boolean foreground, String page) { showSignInPage(foreground, page); }

	public void refreshHotspots3() { refreshHotspots(); }

	public void animateDataUsage(){

		try{

			View masterView = (View)findViewById(R.id.homeDataUsageView);
			ImageView graphView = (ImageView)findViewById(R.id.homeDataUsageGraph);
			TextView loadingView = (TextView)findViewById(R.id.homeDataUsageLoading);
			View navView = (View)findViewById(R.id.homeDataUsageNav);
			View footerView = (View)findViewById(R.id.homeDataUsageFooter);

			masterView.setVisibility(View.VISIBLE);
			loadingView.setVisibility(View.INVISIBLE);
			
			// animation to hide data
			Animation animateOut = new AlphaAnimation(1.0f, 0.0f);	
			
			animateOut.setDuration(fadeDuration);
			animateOut.setAnimationListener(new HideViewsAnimationListener2(this, graphView, navView, footerView));

			// hide views
			if(graphView.getVisibility() == View.VISIBLE)
				graphView.startAnimation(animateOut);

			if(navView.getVisibility() == View.VISIBLE)
				navView.startAnimation(animateOut);

			if(footerView.getVisibility() == View.VISIBLE)
				footerView.startAnimation(animateOut);
			
			// start external task
			new RecordDataSpansTask(this, loadingView, navView, footerView, loadingView, graphView).execute();
		}
		catch (Exception e){
			
			AppContext.logException(e);
		}

	}
	
	@SuppressWarnings("deprecation")
	public CharSequence buildStatusLabel(Long quota, String suffix, Integer usage){
		
		String label = AppContext.formatDataSize(quota, 0) + "\n" + suffix;
		Integer indexOf = label.indexOf(" ");
		label = label.replace(" ", "");
		Integer half = label.length();
		
		// insert percentage marker for graph
		if (usage >= 0)
			label += "\n\n" + usage.toString() + "%   " + Integer.toString(100 - usage) + "%";
					
		SpannableStringBuilder ssb = new SpannableStringBuilder(label);
					
		if (usage < 0){
			
			// main text
			ssb.setSpan(new RelativeSizeSpan(1.8f), 0, indexOf, 0);
							
			// suffix
			ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, indexOf + 2, 0);
			ssb.setSpan(new RelativeSizeSpan(0.7f), indexOf, indexOf + 2, 0);
		}
		else{
				
			// main text
			ssb.setSpan(new RelativeSizeSpan(1.8f), 0, indexOf, 0);
						
			// suffix
			ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, indexOf + 2, 0);
			ssb.setSpan(new RelativeSizeSpan(0.7f), indexOf, indexOf + 2, 0);

			// include percentages
			ssb.setSpan(new RelativeSizeSpan(0.4f), half, half + 2, 0);
			ssb.setSpan(new RelativeSizeSpan(0.7f), half + 2, label.length(), 0);
			ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), half + 2, label.length(), 0);

			// foreground
			Integer firstPct = label.indexOf("%", half + 2);
			ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.data_colour)), half + 2, firstPct + 1, 0);
			ssb.setSpan(new RelativeSizeSpan(0.8f), firstPct, firstPct + 1, 0);
			Integer secondPct = label.indexOf("%", firstPct + 4);
			ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.soft)), firstPct + 4, secondPct + 1, 0);
			ssb.setSpan(new RelativeSizeSpan(0.8f), secondPct, secondPct + 1, 0);
		}

		return ssb;
	}

	// step to the previous period, wrapping around
	public void btnHomeDataUsagePrevious(View v){
		
		columnCount++;
		
		if (columnCount > 4)
			columnCount = 0;

		animateDataUsage();
	}

	// step to the next period, wrapping around
	public void btnHomeDataUsageNext(View v){
		
		columnCount--;
		
		if (columnCount < 0)
			columnCount = 4;

		animateDataUsage();
	}
	
	// step to the previous period, wrapping around
	public void btnHomeDataUsagePrev(View v){
		
		columnCount++;
		
		if (columnCount > 4)
			columnCount = 0;

		animateDataUsage();
	}

	// redraw the data usage graph
	public void btnHomeDataUsageGraph(View v){
		
		animateDataUsage();
	}
	
	public void showHomeView(){

		core.getHotspots().refresh();
		loadLayout(R.id.mainFlipper, R.layout.home);
		switchTab(findViewById(R.id.mainFlipper), findViewById(R.id.mainBtnHome));

		// populate hotspot list
		populateHotspotList();
		
		if (isSyncing){

			showMessage(getString(R.string.hotspots_updated_dialog_body));
			isSyncing = false;
		}
	}

	// populate hotspot list using frequented list
	@SuppressWarnings("unchecked")
	public void populateHotspotList(){

		// hotspots found
		ArrayList availables = (ArrayList)hotspotsFound.clone();
		ArrayList frequent = core.getHotspots().getFrequent(true);

		TextView tv = (TextView)findViewById(R.id.homeHotspotListTitle);

		if (tv != null){

			if (availables.size() == 1)
				tv.setText(R.string.hotspots_nearby_title);
			else
				tv.setText(R.string.hotspots_preferred_title);

			ListView homeList = (ListView)findViewById(R.id.homeHotspotList);

			if (homeList != null){

				ArrayList orderedList = new ArrayList();
				ArrayList matchList = new ArrayList<String>();

				// one item per network name
				for (RankedSpot rs : (ArrayList<RankedSpot>)availables){

					if (!matchList.contains(rs.ssid)){

						String bookmarkKeyword = getString(R.string.open_dialog_signin_ok_button);

						Integer signal = core.getWifi().getSignalLevel(rs.rssi, 4);
						String iconSuffix = "hotspot_80";

						if (signal == 0)
							iconSuffix = "hotspot_20";
						else if (signal == 1)
							iconSuffix = "hotspot_40";
						else if (signal == 2)
							iconSuffix = "hotspot_60";

						iconSuffix += "_dark";
						
						if (!rs.security.equalsIgnoreCase("open")){

							iconSuffix += "_secure";

							// add key on the line below
							bookmarkKeyword = getString(R.string.list_item_key_secure_label) + " " + rs.security;
						}

						orderedList.add(buildIconItem(rs.ssid, bookmarkKeyword, "home_add", iconSuffix));

						matchList.add(rs.ssid);
					}
				}

				// free hotspot prompt
				orderedList.add(buildNoteItem(getString(R.string.hotspot_not_available_dialog_body), "", "home_postpone"));

				// do not join list note
				if (availables.size() == 1)
					orderedList.add(buildNoteItem(getString(R.string.hotspot_hide_dialog_body_add), "", "home_blacklist"));
				else
					orderedList.add(buildNoteItem(getString(R.string.hotspot_hide_dialog_body_add_many), "", "home_blacklist"));

				ListItemAdapter ia = new ListItemAdapter(this, context, R.layout.listitemproperties, orderedList);

				homeList.setAdapter(ia);
				homeList.setOnItemClickListener(new FrequentAndActionItemClickListener(this, matchList, availables, frequent));
			}
		}
	}

	// show the sign-in page
	public void showSignInPage(Boolean foreground, final String page){

		currentBody = "";
		dismissDialog();
		dismissMessage();
		
		// clear old watches
		core.getNotifications().cancel(1031);
		core.getNotifications().cancel(1002);
		core.getNotifications().cancel(1003);
			
		// Show accounts page
		loadLayout(R.id.accountsFlipper, R.layout.accounts);
		switchPage(findViewById(R.id.accountsFlipper), currentView, foreground);
		
		forceReload = false;
		loadSignInPage(page);

		lastCheckMillis = AppContext.currentTimeMillis();

		if (!core.getWifi().isConnected())	
			core.getConnection().setSignInActive(true);
	}

	// wait for the sign-in state, or load the sign-in page in the browser
	public void loadSignInPage(final String page) {

		TextView summary = (TextView)findViewById(R.id.accountsSignInText);
		View progressWait = findViewById(R.id.accountsSignInProgressWait);
		WebView accountsBrowser = (WebView)findViewById(R.id.accountsBrowser);

		handler.removeCallbacks(notifyTask);

		summary.setText(R.string.open_dialog_signin_title);
		progressWait.setVisibility(View.VISIBLE);

		ConnectionState cs = core.getConnection().getConnectionState();
		
		if (cs != ConnectionState.SIGN_IN_REQUIRED && page.length() == 0){
			
			// accounts home 
			accountsBrowser.clearView();
			accountsBrowser.setVisibility(View.INVISIBLE);

			findViewById(R.id.accountsSignInTips).setVisibility(View.VISIBLE);

			if (cs == ConnectionState.ATTEMPTING_SIGN_IN){
				
				findViewById(R.id.accountsSignInProgressNoTimeout).setVisibility(View.GONE);
				findViewById(R.id.accountsSignInProgressWithTimeout).setVisibility(View.VISIBLE);
			}
			else{
				
				findViewById(R.id.accountsSignInProgressNoTimeout).setVisibility(View.VISIBLE);
				findViewById(R.id.accountsSignInProgressWithTimeout).setVisibility(View.GONE);
			}

			TextView errorText = (TextView)findViewById(R.id.accountsSignInErrorMsg);
						
			errorText.setText("");
			errorText.setVisibility(View.VISIBLE);

			// check for sign in webpage
			handler.postDelayed(notifyTask, 0);
		}
		else{
			
			// normal browser activity
			accountsBrowser.setVisibility(View.VISIBLE);
			findViewById(R.id.accountsSignInTips).setVisibility(View.VISIBLE);
			findViewById(R.id.accountsSignInProgressNoTimeout).setVisibility(View.GONE);
			findViewById(R.id.accountsSignInProgressWithTimeout).setVisibility(View.GONE);
			findViewById(R.id.accountsSignInErrorMsg).setVisibility(View.GONE);
			
			accountsBrowser.getSettings().setJavaScriptEnabled(true);
			accountsBrowser.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			accountsBrowser.getSettings().setUseWideViewPort(true);
			accountsBrowser.getSettings().setSupportZoom(true);
			accountsBrowser.getSettings().setBuiltInZoomControls(true);

			accountsBrowser.setWebViewClient(new SignInWebViewClient(this));
			
			accountsBrowser.setInitialScale(60);
			accountsBrowser.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
			accountsBrowser.setScrollbarFadingEnabled(false);
			accountsBrowser.addJavascriptInterface(new SpotWiFiHolder(this), "spotwifi");
			accountsBrowser.requestFocus(View.FOCUS_DOWN);

			View.OnTouchListener focusTouchListener = new FocusOnTouchListener(this);
		 
			accountsBrowser.setOnTouchListener(focusTouchListener);

			String url = core.getSignIn().getPageUrl();
			
			if (url.length() == 0)
				url = core.getSignIn().getDefaultUrl();
			
			if (page.length() > 0){
				
				// load the given page directly
				summary.setText(R.string.open_sign_in_title);
				progressWait.setVisibility(View.GONE);

				url = page;
			}

			// go to page
			accountsBrowser.clearView();
			AppContext.log("Load sign in page: " + url);
			accountsBrowser.loadUrl(url);
						
			isFirstRun = page.length() == 0;
		
			if (page.length() == 0){

				// periodic save
				handler.postDelayed(saveTask, 1000L * 5);
				
				if (forceReload){

					forceReload = false;

					showButtonsDialog(getString(R.string.hotspot_suspend_dialog_title), "", R.string.signin_inputs_changed_dialog_body, 0, 
							R.string.signin_inputs_changed_dialog_button, R.string.do_not_join_text, new ShowDetailsClickListener(this), null, new LoginClickListener(this), null);
				}
				else
					showCaptiveInputs();
			}
		}
	}

	// show captive inputs
	@SuppressWarnings("unchecked")
	public void showCaptiveInputs(){
		
		String currentCaptiveNetwork = core.getWifi().getCurrentSsid();

		if (currentCaptiveNetwork.length() > 0){

			// retrieve all valid captive portal inputs
			captiveInputs = new ArrayList<DeviceRecord>();

			for (DeviceRecord dr : (ArrayList<DeviceRecord>)core.getDatabase().getCaptiveInputs())
				if (dr.network.equalsIgnoreCase(currentCaptiveNetwork))
					captiveInputs.add(dr);

			if (captiveInputs.size() > 0){
				
				View m = inflateLayout(R.layout.signin_dialog);
				LinearLayout ll = (LinearLayout)m.findViewById(R.id.loginFieldContainer);

				TextView headingView = (TextView)ll.findViewById(R.id.signInBody);

				if (headingView != null)
					headingView.setText(getString(R.string.signin_dialog_body) + " " + currentCaptiveNetwork + ".");

				Integer i = 1;

				for (DeviceRecord dr : (ArrayList<DeviceRecord>)captiveInputs){

					// captive text box
					LayoutInflater li = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

					String placeholder = "";

					if (dr.type.equalsIgnoreCase("T") || dr.type.equalsIgnoreCase("P") || dr.type.equalsIgnoreCase("N") || dr.type.equalsIgnoreCase("E")){

						placeholder = dr.label;
					}
					else if (dr.type.equalsIgnoreCase("L")){

						// caption first, then "text=value" options, all separated by '|'
						placeholder = dr.label.split("\\|")[0];
					}

					// caption if present
					if (placeholder.length() > 0){

						final TextView tv = (TextView)li.inflate(R.layout.captive_caption, ll, false);

						tv.setText(placeholder);

						ll.addView(tv, i);
						i++;
					}

					if (dr.type.equalsIgnoreCase("T") || dr.type.equalsIgnoreCase("N") || dr.type.equalsIgnoreCase("E")){

						Integer resId = R.layout.captive_text;

						if (dr.type.equalsIgnoreCase("N"))
							resId = R.layout.captive_text_no_capitalize;
						else if (dr.type.equalsIgnoreCase("E"))
							resId = R.layout.captive_text_no_capitalize_email;

						final TextView et = (TextView)li.inflate(resId, ll, false);

						et.setText(core.getDatabase().decodeValue(dr.value));
						et.setHint(dr.label);
						et.setId(dr.fieldId + 10000);

						ll.addView(et, i);
						i++;
					}
					else if (dr.type.equalsIgnoreCase("P")){

						LinearLayout cbll = (LinearLayout)li.inflate(R.layout.captive_password, ll, false);

						final TextView et = (TextView)cbll.findViewById(R.id.passwordPlainText);

						et.setText(core.getDatabase().decodeValue(dr.value));
						et.setHint(dr.label);
						et.setId(dr.fieldId + 10000);

						final ToggleButton cb = (ToggleButton)cbll.findViewById(R.id.passwordToggle);

						cb.setChecked(false);
						cb.setOnClickListener(new PasswordVisibilityToggleListener3(this));

						ll.addView(cbll, i);
						i++;
					}
					else if (dr.type.equalsIgnoreCase("C")){

						final CheckBox cb = (CheckBox)li.inflate(R.layout.captive_checkbox, ll, false);

						cb.setText(dr.label.split("=")[0]);
						cb.setId(dr.fieldId + 10000);
						cb.setChecked(core.getDatabase().decodeValue(dr.value).length() > 0);

						ll.addView(cb, i);
						i++;
					}
					else if (dr.type.equalsIgnoreCase("L")){

						LinearLayout cbll = (LinearLayout)li.inflate(R.layout.captive_list, ll, false);

						TextView actv = (TextView)cbll.findViewById(R.id.listText);

						String matched = core.getDatabase().decodeValue(dr.value);
						String [] options = dr.label.split("\\|");

						for (Integer j = 1; j < options.length; j++){

							String option = options[j];
							String [] values = option.split("=");

							if (matched.equals(values[1])){

								actv.setText(values[0]);
								break;
							}
						}

						actv.setId(dr.fieldId + 10000);
						actv.setOnClickListener(new CaptiveInputsListClickListener(this));

						ll.addView(cbll, i);
						i++;
					}
				}

				showDialog(getString(R.string.signin_complete_dialog_body), m); 
			}
		}
	}

	@SuppressWarnings("unchecked")
	public void btnCaptiveInputsList(View v){
		
		try{

			LinearLayout pv = (LinearLayout)v.getParent();
			TextView tv = (TextView)pv.getChildAt(0);

			for (DeviceRecord dr : (ArrayList<DeviceRecord>)captiveInputs){

				if (dr.fieldId == tv.getId() - 10000){

					ArrayList al = new ArrayList<String>();
					String [] options = dr.label.split("\\|");

					for (Integer j = 1; j < options.length; j++){

						String option = options[j];
						String [] values = option.split("=");

						al.add(values[0]);
					}

					showTitledList(getString(R.string.captive_combo_box_title), al, new SplitItemClickListener(this, options, tv));
					
					break;
				}
			}

		}
		catch (Exception e){
			
			AppContext.logException(e);	
		}
	}
	
	// form save
	@SuppressWarnings("unchecked")
	public void btnCaptiveInputsOk(View v){
		
		try {

			Boolean isDirty = false;

			// loop through and save captive portal fields
			for (DeviceRecord dr : (ArrayList<DeviceRecord>)captiveInputs){
					
				if (dr.type.equalsIgnoreCase("T") || dr.type.equalsIgnoreCase("P") || dr.type.equalsIgnoreCase("N") || dr.type.equalsIgnoreCase("E")){
					
					final TextView et = (TextView)dialog2.findViewById(dr.fieldId + 10000);
					String entry = et.getText().toString();
					String record = entry;
						
					if (!dr.value.equals(entry)){
						
						isDirty = true;
						dr.value = record;
				
						// update local database
						core.getDatabase().saveCaptiveInput(dr.network, dr.fieldId, dr.type, dr.label, dr.value, true);
					}
				}
				else if (dr.type.equalsIgnoreCase("C")){

					final CheckBox cb = (CheckBox)dialog2.findViewById(dr.fieldId + 10000);
					String entry = cb.isChecked() ? dr.label.split("=")[1] : "";
						
					if (!dr.value.equals(entry)){
					
						isDirty = true;
						dr.value = entry;

						// update local database
						core.getDatabase().saveCaptiveInput(dr.network, dr.fieldId, dr.type, dr.label, dr.value, true);
					}
				}
				else if (dr.type.equalsIgnoreCase("L")){

					final TextView tv = (TextView)dialog2.findViewById(dr.fieldId + 10000);
					String value = "";
					String [] options = dr.label.split("\\|");

					for (Integer j = 1; j < options.length; j++){

						String option = options[j];
						String [] values = option.split("=");

						if (tv.getText().equals(values[0])){

							value = values[1];
							break;
						}
					}
					
					if (!dr.value.equals(value)){
						
						isDirty = true;
						dr.value = value;

						// update local database
						core.getDatabase().saveCaptiveInput(dr.network, dr.fieldId, dr.type, dr.label, dr.value, true);
					}
				}
				else if (!dr.value.equals("")){

					// unknown field types are cleared
					isDirty = true;
					dr.value = "";

					// update local database
					core.getDatabase().saveCaptiveInput(dr.network, dr.fieldId, dr.type, dr.label, dr.value, true);
				}
			}

			if (isDirty){
				
				core.getSignIn().reset();
				this.forceReload = true;
				loadSignInPage("");
				
				// ensure it can load next time around
				handler.postDelayed(notifyTask, 0);
				handler.postDelayed(notifyTask, 1000L * 2);
			}

			dismissDialog();
		}
		catch (Exception e){
			
			AppContext.logException(e);	
		}
	}
	
	// blacklist because of failed sign in
	public void btnCaptiveInputsBlock(View v){

		try {

			dismissDialog();

			showBlacklistDialog(getCurrentHotspot(), getSelectedNetwork());
		}
		catch (Exception e){
			
			AppContext.logException(e);	
		}
	}
	
	// cancel out of dialog
	public void btnCaptiveInputsCancel(View v){

		try {

			dismissDialog();
		}
		catch (Exception e){
			
			AppContext.logException(e);	
		}
	}
	
	// add to log
	final void appendLog(String body){
		
		currentBody = currentBody + (currentBody.length() > 0 ? "\n\n" : "") + body;
	}
	
	public void applyNetworkChange(Long delay){

		core.getConnection().suspend(delay, 0);

		// update connect icon
		ImageView connectIcon = (ImageView)this.findViewById(R.id.home_main_connect_icon);
		connectIcon.setImageResource(R.drawable.status_clock_widget);
		
		if (core.getWifi().isConnected()){
			
			// phone is associated with network

			SpotSettings ss = core.getConnection().getCurrentSpot();

			if (ss != null && ss.type == HotspotType.AUTO_SEND){

				// send code straight
				core.getConnection().sendCommand(1010, 2L);

				showMessage(getString(R.string.code_send_progress_content));
			}
			else
				showConfirmDialog(getString(R.string.code_send_dialog_title), getString(R.string.code_send_dialog_body), new SendCodeClickListener(this));
		}
	}

	public void btnHomeMenuResume(View v){
		
		hideHomeMenu();

		// click the resume button
		btnHomeSuspendResume(null);
	}
	
	public void btnHomeMenuSuspend(View v){

		hideHomeMenu();

		ArrayList options = new ArrayList<String>();

		options.add(getString(R.string.hotspot_suspend_dialog_duration_option_5));
		options.add(getString(R.string.hotspot_suspend_dialog_duration_option_10));
		options.add(getString(R.string.hotspot_suspend_dialog_duration_option_15));
			
		showOptionsDialog(getString(R.string.main_home_suspend_remaining_connected_title), getString(R.string.dialog_title_suspend), getString(R.string.hotspot_suspend_dialog_body_suspend), "", 
				getString(R.string.hotspot_suspend_dialog_body), options, new SuspendOptionClickListener(this));
	}

	public void btnHomeSuspend5Minutes(View v){
		
		try {
			
			AppContext.log(">>> HOME SUSPEND 5 MIN");
			
			BxService.setQuietPeriod(1000L);
			
			applyNetworkChange(1000L * 60 * 5);
		}
		catch (Exception e){
			
			AppContext.logException(e);
		}
	}

	private String searchText = "";

	public void btnHomeSuspend2Hours(View view) {
		try {
			AppContext.info(">>> HOME SUSPEND 2 HR");
			// A one-second quiet period is set before the Wi-Fi state is changed.
			BxService.setQuietPeriod(1000L);
			// 7200000 ms is two hours.
			applyNetworkChange(7200000L);
		}
		catch (Exception e) {
			AppContext.error(e);
		}
	}

	public void btnHomeSuspendUntilIResume(View view) {
		try {
			AppContext.info(">>> HOME SUSPEND UNTIL I RESUME");
			BxService.setQuietPeriod(1000L);
			// Long.MAX_VALUE stands for an open-ended suspension that lasts until resume.
			applyNetworkChange(Long.MAX_VALUE);
		}
		catch (Exception e) {
			AppContext.error(e);
		}
	}

	public void btnHomeSuspendResume(View view) {
		try {
			AppContext.info(">>> HOME RESUME");
			BxService.setQuietPeriod(1000L);
			core.getWifiController().resumeAutoWifi();
			ImageView suspend = (ImageView)findViewById(R.id.ico_suspend);
			suspend.setImageResource(R.drawable.btn_suspend);
		}
		catch (Exception e) {
			AppContext.error(e);
		}
	}

	/**
	 * This is not a pure check. Calling it may create and attach the map view through getMapView.
	 */
	public Boolean isMapAvailable() {
		Boolean res = false;
		try {
			Class.forName("com.google.android.maps.MapView");
			if (getMapView() != null) {
				res = true;
			}
		}
		catch (ClassNotFoundException e) {
			AppContext.info(e.toString());
		}
		catch (Exception e) {
			AppContext.info(e.toString());
		}
		return res;
	}

	public Boolean hasMapView() { return isMapAvailable(); }

	// The search bar starts with no pending search and no results.
	public void initSearchBar() {
		mapReady = false;
		clearSearchResults();
	}

	public void clearSearchResults() {
		stopScanThread();
		scanResults2 = null;
	}

	/** Moves the map to the suggestion that was picked, which SuggestionItemClickListener put into txtLocation. */
	public void applySelection() {
		try {
			String text = ((TextView)findViewById(R.id.txtLocation)).getText().toString();
			findViewById(R.id.search_list).setVisibility(View.INVISIBLE);
			hideKeyboardById(R.id.search_bar);
			for (SearchResult result : (ArrayList<SearchResult>)scanResults2) {
				if (result.address.equals(text)) {
					MapController mapController = getMapView().getController();
					mapController.setZoom(14);
					mapController.animateTo(new GeoPoint((int)(result.latitude * 1E6), (int)(result.longitude * 1E6)));
					break;
				}
			}
		}
		catch (Exception e) {
			AppContext.error(e);
		}
	}

	public void submitSearch() { submitMapSearch(); }

	public void refreshMap() { startScanThread(); }

	/**
	 * Lists the hotspots that pass the filter: "" all of them, "*" the user's own, "!" the blocked
	 * ones, any other text those that contain it.
	 */
	public void showFilter(String filter) {
		findViewById(R.id.map_hotspots_panel).setVisibility(View.VISIBLE);
		// setMapMode acts only when the mode changes, so the filter is set here as well.
		setMapMode(filter, ResultAction.FILTER);
		lastMessage = filter;
		refreshHotspots2();
	}

	public void zoomToHotspot(LocationState node) { centerOnHotspot(node); }

	// The map's center is kept for initMap.
	public void saveMapState() {
		MapView map = (MapView)findViewById(R.id.map_view);
		if (map != null) {
			mapCenter = map.getMapCenter();
		}
	}

	/** Builds the icons of the map; provider icons are fetched again only when the hotspots changed since they were saved. */
	public void reloadHotspotMap() {
		loadHotspotIcons();
		if (!lastUpdateTime.equals(core.getDatabase().getLastUpdateTime())) {
			fetchIconsAsync();
		}
	}

	public void reloadIcons() { loadHotspotIcons(); }

	public void saveIcon(String storageDir, String fileName, byte[] bytes) { saveBitmap(storageDir, fileName, bytes); }

	public Drawable buildIcon(Integer resource, String tag, Integer defaultResource) { return getHotspotIcon(resource, tag, defaultResource); }

	public String buildSnippet(String id, SpotSettings spot, SpotGroup group, TransferItem hotspot, Integer resource, Long distance) { return buildHotspotJson(id, spot, group, hotspot, resource, distance); }

	public Boolean isFiltered(Integer type, String name, String description, String category, String ssid, SpotGroup group, SpotSettings spot) { return passesFilter(type, name, spot != null ? spot.address : group.address, ssid, spot != null ? spot.capabilities : group.securityType, group, spot); }

	// A visited group is described by whether it is the network connected now.
	public String describeNetwork(SpotSettings spot, SpotGroup group) {
		if (core.getConnectionManager().isConnected() && core.getWifiManager().getConnectedBssid().equalsIgnoreCase(group.bssid)) {
			return getString(R.string.hotspot_detail_connected);
		}
		return "";
	}

	static Drawable loadIconDrawable(SpotWiFi activity, Integer resource, String tag, Integer defaultResource) { return activity.getHotspotIcon(resource, tag, defaultResource); }

	public String formatMenuItem(String title, String description, String icon) { return buildIconItem(title, description, icon); }

	/** Shows the view's parents up to the container of the screens and brings the screen holding it to the front. */
	public void setParentViewActive(View view, boolean active) {
		View container = findViewById(R.id.currentView);
		android.view.ViewParent parent = view.getParent();
		while (parent instanceof View && parent != container) {
			View page = (View)parent;
			page.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
			if (active && page.getParent() == container) {
				page.bringToFront();
			}
			parent = page.getParent();
		}
	}

	// The search and the hotspot scan stop while the activity is paused.
	public void pauseScanning() {
		stopScanThread();
		if (networkState != null) {
			try {
				networkState.interrupt();
			}
			catch (Exception e) {}
			networkState = null;
		}
	}

	public void pauseOverlays() {
		stopRefreshThread2();
		if (navigator != null) {
			navigator.hideBalloon();
		}
	}

	public MapView getMapView() {
		// The static mapView is cleared on every call, so it reflects only what this call finds or
		// creates.
		mapView = null;
		try {
			// Without the maps library this throws ClassNotFoundException and null is returned.
			Class.forName("com.google.android.maps.MapView");
			mapView = (MapView)findViewById(R.id.map_view);
			if (mapView == null) {
				// The map layout is inflated only when no map view exists in the current layout.
				// Its drawing caches are set up once, here.
				mapView = (MapView)findOrInflateView(R.id.map_view, R.layout.map, R.id.content_container);
				mapContainer = (ViewGroup)findViewById(R.id.content_container);
				if (mapView != null) {
					mapView.setAlwaysDrawnWithCacheEnabled(true);
					mapView.setPersistentDrawingCache(MapView.PERSISTENT_ALL_CACHES);
					mapView.setDrawingCacheEnabled(true);
					mapView.setDrawingCacheBackgroundColor(android.graphics.Color.WHITE);
					mapView.setDrawingCacheQuality(MapView.DRAWING_CACHE_QUALITY_HIGH);
				}
			}
			// A map view that exists but is not in this activity's layout is detached from its old
			// container and added to the current one.
			if (mapView != null && findViewById(R.id.map_view) == null) {
				if (mapContainer != null) {
					mapContainer.removeView(mapView);
				}
				mapContainer = (ViewGroup)findViewById(R.id.content_container);
				if (mapContainer == null) {
					// Without a content container this returns null, even though mapView stays
					// set.
					return null;
				}
				mapContainer.addView(mapView);
			}
		}
		catch (ClassNotFoundException e) {
			AppContext.info(e.toString());
		}
		catch (Exception e) {
			AppContext.info(e.toString());
		}
		return mapView;
	}

	public void showMap() {
		if (isMapAvailable()) {
			hideSidebar();
			View view_header = findViewById(R.id.map_view);
			View view_title = findViewById(R.id.map_map_panel);
			View view_footer = findViewById(R.id.map_hotspots_panel);
			View view_mapbar = findViewById(R.id.map_topbar);
			View view_menu = findViewById(R.id.map_my_location_button);
			View view_hint = findViewById(R.id.get_hint);
			View view_toprow = findViewById(R.id.list_title_row);
			TextView view_workspace = (TextView)findViewById(R.id.search_workspace);
			// The first branch runs when header and footer are both visible. The second runs when
			// the header is hidden, and it also selects the second tab and shows the header.
			if (view_header.getVisibility() == View.VISIBLE && view_footer.getVisibility() == View.VISIBLE) {
				view_footer.setVisibility(View.INVISIBLE);
				view_title.setVisibility(View.VISIBLE);
				view_toprow.setVisibility(View.VISIBLE);
				view_hint.setVisibility(View.GONE);
				view_workspace.setVisibility(View.VISIBLE);
				view_workspace.setText(R.string.mapview_caption);
				view_menu.setVisibility(View.VISIBLE);
				setParentViewActive(view_header, true);
				view_mapbar.invalidate();
			}
			else if (view_header.getVisibility() != View.VISIBLE) {
				view_footer.setVisibility(View.INVISIBLE);
				view_title.setVisibility(View.VISIBLE);
				view_toprow.setVisibility(View.VISIBLE);
				view_hint.setVisibility(View.GONE);
				view_workspace.setVisibility(View.VISIBLE);
				view_workspace.setText(R.string.mapview_caption);
				view_menu.setVisibility(View.VISIBLE);
				setParentViewActive(view_header, true);
				selectSecondTab();
				showParentView(view_header);
			}
			setupLocationOverlay();
			startRefreshThread2();
			// The flush task runs one second after the refresh thread starts.
			handler.postDelayed(flushTask, 1000L);
			locationOverlay.enableMyLocation();

			ImageButton menu = (ImageButton)findViewById(R.id.menu_amap);
			menu.setImageResource(R.drawable.menu_map_amap);
			setMapMode("", ResultAction.JUMP);
			showMapHelpOverlay();
			// The map is centered on the device only on the first entry into map mode. Later calls
			// keep the current view.
			if (!isMapMode) {
				isMapMode = true;
				centerOnMyLocation();
			}
		}
	}

	public void btnMapSearch(View view) {
		closeSearchPanel();
	}

	public void btnMapSearchHide(View view) {
		resetSearchPanel();
	}

	public void closeSearchPanel() {
		TextView input = (TextView)findViewById(R.id.search_entry);
		View view_hint = findViewById(R.id.get_hint);
		View view_toprow = findViewById(R.id.list_title_row);
		TextView view_workspace = (TextView)findViewById(R.id.search_workspace);
		// This acts only while the top row is visible. It hides the row and clears the search.
		if (view_toprow != null && view_toprow.getVisibility() == View.VISIBLE) {
			view_toprow.setVisibility(View.GONE);
			view_hint.setVisibility(View.VISIBLE);
			view_workspace.setVisibility(View.GONE);
			btnMapSearchClear(null);
		}
	}

	public void resetSearchPanel() {
		View view_hint = findViewById(R.id.get_hint);
		View view_toprow = findViewById(R.id.list_title_row);
		TextView view_workspace = (TextView)findViewById(R.id.search_workspace);
		// This undoes closeSearchPanel and acts only while the top row is gone.
		if (view_toprow != null && view_toprow.getVisibility() == View.GONE) {
			view_toprow.setVisibility(View.VISIBLE);
			view_hint.setVisibility(View.GONE);
			view_workspace.setVisibility(View.VISIBLE);
		}
		findViewById(R.id.map_topbar).invalidate();
	}

	public void btnMapMenu(View view) {
		resetSearchPanel();
		showMapMenu();
	}

	public void showMapMenu() {
		BxService.setQuietPeriod(1000L);
		View submenu = null;
		View footer = findViewById(R.id.map_hotspots_panel);
		// The footer's visibility decides which submenu is shown, and hideMapMenu applies the same
		// rule so it hides the same one.
		if (footer.getVisibility() == View.VISIBLE) {
			submenu = findViewById(R.id.menu_map_submenu);
		}
		else {
			submenu = findViewById(R.id.mapsub);
		}
		View bg = findViewById(R.id.menu_modal_background);
		AppContext.info(">>> Show map menu");
		if (isMapAvailable()) {
			MapView mv = getMapView();
			View commandMapMode = findViewById(R.id.mapcmdRoadmap);
			View commandSatelliteMode = findViewById(R.id.mapcmdSatellite);
			// Only the command that switches away from the current mode is shown.
			commandMapMode.setVisibility((mv.isSatellite() ? View.GONE : View.VISIBLE));
			commandSatelliteMode.setVisibility((mv.isSatellite() ? View.VISIBLE : View.GONE));
		}
		else {
			// no map available
			View map_rbMap = findViewById(R.id.mapcmdMap);
			map_rbMap.setVisibility(View.GONE);
		}
		bg.bringToFront();
		bg.setVisibility(View.VISIBLE);
		submenu.bringToFront();
		submenu.setVisibility(View.VISIBLE);
		// A tap on the modal background dismisses the menu.
		bg.setOnClickListener(new DismissClickListener(this));
	}

	public void hideMapMenu() {
		BxService.setQuietPeriod(1000L);
		View view_menu = null;
		View footer = findViewById(R.id.map_hotspots_panel);
		if (footer.getVisibility() == View.VISIBLE) {
			view_menu = findViewById(R.id.menu_map_submenu);
		}
		else {
			view_menu = findViewById(R.id.mapsub);
		}
		View bg = findViewById(R.id.menu_modal_background);
		if (view_menu == null || view_menu.getVisibility() == View.VISIBLE) {
			AppContext.info(">>> Hide map menu");
			view_menu.setVisibility(View.INVISIBLE);
			bg.setVisibility(View.INVISIBLE);
		}
	}

	public void btnMap(View view) {
		try {
			hideMapMenu();
			AppContext.info(">>> Show map");
			hideSidebar();
			showMap();
		}
		catch (Exception e) {
			AppContext.error(e);
		}
	}

	public void btnMapHotspots(View view) {
		try {
			hideMapMenu();
			AppContext.info(">>> Show hotspots list");
			showFilter("");
		}
		catch (Exception e) {
			AppContext.error(e);
		}
	}

	public void btnMapAllHotspots(View view) {
		try {
			hideMapMenu();
			AppContext.info(">>> Show all hotspots list");
			showMap();
			// showMap runs first so the filter applies to the map that is displayed.
			showFilter("");
		}
		catch (Exception e) {
			AppContext.error(e);
		}
	}

	public void btnMapMyHotspots(View view) {
		try {
			hideMapMenu();
			AppContext.info(">>> Show my hotspots list");
			showMap();
			// Filter strings as passed here are "" for all hotspots, "*" for my hotspots and "!"
			// for blacklisted ones.
			showFilter("*");
		}
		catch (Exception e) {
			AppContext.error(e);
		}
	}

	public void btnMapBlacklistedHotspots(View view) {
		try {
			hideMapMenu();
			AppContext.info(">>> Show blacklisted hotspots list");
			showMap();
			showFilter("!");
		}
		catch (Exception e) {
			AppContext.error(e);
		}
	}

	public void btnMapMyLocation(View view) {
		try {
			resetSearchPanel();
			centerOnMyLocation();
		}
		catch (Exception e) {
			AppContext.error(e);
		}
	}

	public void btnMapCommands(View view) {
		try {
			if (navigator != null) {
				navigator.hideBalloon();
			}
			MapView mv = getMapView();
			String cmdRoadmap = formatMenuItem(getString(R.string.map_cmd_roadmap), getString(R.string.map_cmd_roadmap_description), "map_command_roadmap");
			String cmdSatellite = formatMenuItem(getString(R.string.map_cmd_satellite), getString(R.string.map_cmd_satellite_description), "map_command_satellite");
			String cmdCurrent = formatMenuItem(getString(R.string.map_cmd_show_areas), getString(R.string.map_cmd_show_areas_description), "map_command_downloads");
			String cmdMy = formatMenuItem(getString(R.string.map_cmd_hide_areas), getString(R.string.map_cmd_hide_areas_description), "map_command_downloads");
			String cmdHotspot = formatMenuItem(getString(R.string.map_cmd_download), getString(R.string.map_cmd_download_description), "map_command_download");
			ArrayList items = new ArrayList();
			// The menu offers the opposite of the current mode, roadmap while in satellite view
			// and satellite otherwise.
			items.add((mv.isSatellite() ? cmdRoadmap : cmdSatellite));
			if (navigator != null) {
				// The areas entry is added only when navigator exists, and its label follows the
				// current areas state.
				items.add((navigator.isShowingAreas() ? cmdMy : cmdCurrent));
			}
			items.add(cmdHotspot);
			showList(items, new MapMenuClickListener(this));
		}
		catch (Exception e) {
			AppContext.error(e);
		}
	}

	public void btnToggleSatellite(View view) {
		try {
			hideMapMenu();
			AppContext.info(">>> Toggle satellite");
			MapView mv = getMapView();
			mv.setSatellite(!mv.isSatellite());
		}
		catch (Exception e) {
			AppContext.error(e);
		}
	}

	public void btnToggleAreas(View view) {
		try {
			hideMapMenu();
			AppContext.info(">>> Toggle highlights");
			if (navigator != null) {
				navigator.setShowingAreas(!navigator.isShowingAreas());
			}
			MapView mv = getMapView();
			mv.invalidate();
		}
		catch (Exception e) {
			AppContext.error(e);
		}
	}

	public void btnRequestHotspots(View view) {
		try {
			hideMapMenu();
			AppContext.info(">>> Download hotspots");
			showMessage(getString(R.string.request_hotspots_title), getString(R.string.request_hotspots_message), new ShowProgressOnClickListener(this), "MapDownloadHotspots");
		}
		catch (Exception e) {
			AppContext.error(e);
		}
	}

	// BALLOON COMMANDS

	public void btnBalloonClose(View view) {
		try {
			if (navigator != null) {
				navigator.hideBalloon();
			}
		}
		catch (Exception e) {
			AppContext.error(e);
		}
	}

	public void btnBalloonEdit(View view) {
		try {
			AppContext.info(">>> BALLOON EDIT");
			SpotSettings pre = findHotspotByJson("");
			SpotGroup batchUpdate = findVisitedHotspot("");
			showHotspotEditor(pre, batchUpdate);
		}
		catch (Exception e) {
			AppContext.error(e);
		}
	}


	public void btnBalloonDirections(View view) {
		try {
			AppContext.info(">>> BALLOON DIRECTIONS");
			SpotSettings hotspot = findHotspotByJson("");
			if (hotspot != null) {
				Double startingLatitude = core.getLocator().getLatitude();
				Double startingLongitude = core.getLocator().getLongitude();
				SpotSettings preapprovedfrom = core.getHotspotStore().findPreapprovedNear(
					core.getWifiController().getApprovedBssid(),
					core.getWifiController().getApprovedSsid(),
					startingLatitude,
					startingLongitude,
					0L
					);
				if (preapprovedfrom != null) {
					AppContext.info("Preapproved hotspot found for starting point of directions");
				}
				SpotGroup preapprovedfrom2g = core.getWifiController().getActiveNetwork();
				SpotSettings preapprovedfrom2 = null;
				if (preapprovedfrom2g != null) {
					preapprovedfrom2 = core.getHotspotStore().findPreapprovedFor(preapprovedfrom2g);
					if (preapprovedfrom2 != null) {
						AppContext.info("Visited hotspot found for starting point of directions");
					}
				}
				// a visited hotspot takes precedence over the preapproved one
				if (preapprovedfrom2 != null) {
					preapprovedfrom = preapprovedfrom2;
				}
				if (preapprovedfrom != null) {
					// A hotspot that is not fixed supplies its stored coordinates as the start,
					// but it is never used as an address origin.
					if (!preapprovedfrom.fixed) {
						startingLatitude = preapprovedfrom.latitude;
						startingLongitude = preapprovedfrom.longitude;
					}
					// Only a fixed hotspot with a non-empty address stays as the text origin for
					// the directions URL.
					if ((preapprovedfrom.address.length() == 0) || !preapprovedfrom.fixed) {
						AppContext.info("Hotspot does not have an address (" + preapprovedfrom.address + ") or is not fixed (" + Boolean.toString(preapprovedfrom.fixed) + ")");
						preapprovedfrom = null;
					}
				}
				// The destination falls back from address to name, then to "lat,lng".
				String originAddress2 = hotspot.address.trim();
				if (originAddress2.length() == 0) {
					originAddress2 = hotspot.name.trim();
				}
				if (originAddress2.length() == 0) {
					originAddress2 = hotspot.latitude.toString() + "," + hotspot.longitude.toString();
				}
				// The start point is tried in this order: the hotspot address, then the device
				// location, then the association coordinates while connected, then no saddr at
				// all.
				if (preapprovedfrom != null) {
					AppContext.info("Getting directions from " + preapprovedfrom.address + " to " + originAddress2);
					this.startActivity(
							new Intent(
							android.content.Intent.ACTION_VIEW,
							Uri.parse("http://maps.google.com/maps?f=d&dirflg=&saddr=" + URLEncoder.encode(preapprovedfrom.address, "UTF-8") + "&daddr=" + URLEncoder.encode(originAddress2, "UTF-8"))
							)
							);
				}
				else if (core.getLocator().hasLocation()) {
					AppContext.info("Getting directions using device location from " + core.getLocator().getLatitude() + "," + core.getLocator().getLongitude() + " to " + originAddress2);
					this.startActivity(
							new Intent(
							android.content.Intent.ACTION_VIEW,
							Uri.parse("http://maps.google.com/maps?f=d&dirflg=&saddr=" + core.getLocator().getLatitude().toString() + "," + core.getLocator().getLongitude().toString() + "&daddr=" + URLEncoder.encode(originAddress2, "UTF-8"))
							)
							);
				}
				else if (core.getWifiController().isConnected() && (startingLatitude != 0 || startingLongitude != 0)) {
					AppContext.info("Getting directions using association location from " + startingLatitude + "," + startingLongitude + " to " + originAddress2);
					this.startActivity(
							new Intent(
							android.content.Intent.ACTION_VIEW,
							Uri.parse("http://maps.google.com/maps?f=d&dirflg=&saddr=" + startingLatitude.toString() + "," + startingLongitude.toString() + "&daddr=" + URLEncoder.encode(originAddress2, "UTF-8"))
							)
							);
				}
				else {
					AppContext.info("Getting directions without a starting point to " + originAddress2);
					this.startActivity(
							new Intent(
							android.content.Intent.ACTION_VIEW,
							Uri.parse("http://maps.google.com/maps?f=d&dirflg=&daddr=" + URLEncoder.encode(originAddress2, "UTF-8"))
							)
							);
				}
			}
		}
		catch (Exception e) {
			AppContext.error(e);
		}
	}

	public void btnBalloonBlacklist(View view) {
		try {
			AppContext.info(">>> BALLOON BLACKLIST");
			SpotSettings pre = findHotspotByJson("");
			SpotGroup visited = findVisitedHotspot("");
			showBlacklistDialog(pre, visited);
		}
		catch (Exception e) {
			AppContext.error(e);
		}
	}

	// Offers to block the hotspot for a while, or to unblock it when it is blocked already
	public void showBlacklistDialog(SpotSettings pre, SpotGroup visited) {
		try {
			String connectSsid = "";
			if (visited != null) {
				connectSsid = visited.ssid;
			}
			else if (pre != null) {
				if (pre.ssids.size() > 0) {
					connectSsid = (String)pre.ssids.get(0);
				}
			}
			String bssid = "";
			if (visited != null) {
				bssid = visited.bssid;
			}
			else if (pre != null) {
				bssid = pre.bssid;
			}
			Double lat = 0.0;
			Double lng = 0.0;
			if (visited != null) {
				lat = visited.latitude;
			}
			else if (pre != null) {
				lat = pre.latitude;
			}
			if (visited != null) {
				lng = visited.longitude;
			}
			else if (pre != null) {
				lng = pre.longitude;
			}
			// Nothing is offered unless an SSID or a BSSID is known. In each of these fields the
			// visited record takes precedence over the preapproved one.
			if ((connectSsid.length() > 0) || (bssid.length() > 0)) {
				if (!core.getHotspotStore().isBlacklisted(bssid, connectSsid, lat, lng)) {
					ArrayList items = new ArrayList();
					items.add(getString(R.string.connect_timeout_1_hr));
					items.add(getString(R.string.connect_timeout_24_hr));
					items.add(getString(R.string.connect_timeout_1_week));
					Iterator ii = core.getHotspotStore().getConnections(bssid).iterator();
					Boolean success = false;
					String clientId = "";
					// clientId stays empty unless one of this BSSID's connections is flagged as
					// this device.
					while (ii.hasNext()) {
						DeviceRecord device = (DeviceRecord)ii.next();
						success = device.thisDevice;
						if (success) {
							clientId = getString(R.string.connection_label_this_device);
							break;
						}
					}
					showDropdown(
						getString(R.string.connect_with_approval),
						getString(R.string.connect_timevalue_1_flag_hs),
						getString(R.string.map_cmd_connect),
						clientId,
						getString(R.string.connect_timevalue_3_flag_hs),
						items,
						new ConnectTimedClickListener(this, connectSsid, bssid, lat, lng, pre)
						);
				}
				else {
					showMessage2(
						getString(R.string.connect_free_flag_hs),
						"",
						new ConnectFreeClickListener(this, connectSsid, bssid, lat, lng, pre)
						);
				}
			}
		}
		catch (Exception e) {
			AppContext.error(e);
		}
	}

	public void btnBalloonShare(View view) {
		try {
			AppContext.info(">>> BALLOON SHARE");
			SpotSettings pre = findHotspotByJson("");
			SpotGroup visited = findVisitedHotspot("");
			showExpirationRow(pre, visited);
		}
		catch (Exception e) {
			AppContext.error(e);
		}
	}

	public void btnBalloonFeedback(View view) {
		try {
			AppContext.info(">>> BALLOON FEEDBACK");
			SpotSettings pre = findHotspotByJson("");
			SpotGroup visited = findVisitedHotspot("");
			showFeedbackForm(pre, visited);
		}
		catch (Exception e) {
			AppContext.error(e);
		}
	}

	public void btnBalloonDelete(View view) {
		try {
			AppContext.info(">>> BALLOON DELETE");
			SpotSettings pre = findHotspotByJson("");
			// The hotspot is taken off the blacklist before its preapproved record is deleted. Any
			// visited record is deleted as well.
			if (pre != null) {
				core.getHotspotStore().removeFromBlacklist(pre.ssids, pre.bssid, 0.0, 0.0);
				core.getHotspotStore().deletePreapproved(pre.id, true);
			}
			SpotGroup visited = findVisitedHotspot("");
			if (visited != null) {
				core.getHotspotStore().deleteVisited(visited.id);
			}
			refreshHotspots2();
			MapView mv = getMapView();
			mv.invalidate();
			if (navigator != null) {
				navigator.hideBalloon();
			}
		}
		catch (Exception e) {
			AppContext.error(e);
		}
	}

	public SpotSettings findHotspotByJson(String snippet) {
		SpotSettings preapproved = null;
		try {
			// An empty argument means the focused balloon's snippet. If that is also empty, the
			// JSON parse fails and null is returned.
			if (snippet.length() == 0) {
				snippet = getBalloonSnippet();
			}
			JSONObject json = new JSONObject(snippet);
			String approvedSiteId = json.getString("id");
			String bssid = json.getString("bssid");
			String ssid = json.getString("ssid");
			Double lat = json.getDouble("lat");
			Double lng = json.getDouble("lng");
			if (approvedSiteId.length() > 0) {
				// An id starting with "*" names a visited record, not a preapproved one, so there
				// is no preapproved lookup for it.
				if (!approvedSiteId.startsWith("*")) {
					// A non-numeric id throws NumberFormatException, which is not caught here. The
					// callers' catch blocks handle it.
					Long searchNodeId = Long.parseLong(approvedSiteId);
					preapproved = core.getHotspotStore().getPreapproved(searchNodeId);
					if (preapproved == null) {
						// An empty bssid is replaced with "(none)" before the 100L proximity
						// search.
						if (bssid.length() <= 0) {
							bssid = "(none)";
						}
						preapproved = core.getHotspotStore().findPreapprovedNear(bssid, ssid, lat, lng, 100L);
					}
				}
			}
		}
		catch(JSONException e) {
			AppContext.info("Get Balloon Preapproved: " + e.toString());
		}
		return preapproved;
	}

	public SpotGroup findVisitedHotspot(String snippet) {
		try {
			if (snippet.length() == 0) {
				snippet = getBalloonSnippet();
			}
			JSONObject json = new JSONObject(snippet);
			String approvedSiteId = json.getString("id");
			if (approvedSiteId.length() > 0) {
				if (approvedSiteId.startsWith("*")) {
					// The "*" prefix is dropped before parsing, so "*42" looks up visited id 42.
					Long searchNodeId = Long.parseLong(approvedSiteId.substring(1));
					return core.getHotspotStore().getVisited(searchNodeId);
				}
				else {
					// For a plain id, the visited record is reached through the matching
					// preapproved hotspot.
					SpotSettings preapproved = findHotspotByJson(snippet);
					if (preapproved != null) {
						return core.getHotspotStore().findVisitedFor(preapproved);
					}
				}
			}
		}
		catch(JSONException e) {
			AppContext.info("Get Balloon Preapproved: " + e.toString());
		}
		return null;
	}

	public String getBalloonSnippet() {
		String snippet = "";
		if (navigator != null) {
			if (navigator.getFocus() != null) {
				try {
					snippet = navigator.getFocus().getSnippet();
					if (snippet.length() == 0) {
						AppContext.info("No snippet from location overlay to get balloon");
					}
				}
				catch (Exception e) {
					AppContext.error(e);
				}
			}
			else {
				AppContext.info("No focus from location overlay to get balloon");
			}
		}
		else {
			AppContext.info("No location overlay to get balloon");
		}
		return snippet;
	}

	private void centerOnHotspot(LocationState node) {
		Boolean recentered = false;
		// A position of exactly 0,0 is treated as having no location, so nothing is shown or
		// moved.
		if (node.latitude != 0 || node.longitude != 0) {
			BxService.setQuietPeriod(1000L);
			showMap();
			// The first entry into map mode queues a centring on the device: this one wins.
			this.handler.removeCallbacks(checkTask);
			// GeoPoint takes integer microdegrees. For example, 37.7749 becomes 37774900, and the
			// cast truncates toward zero.
			GeoPoint point = new GeoPoint((int)(node.latitude * ((double) 1000000)), (int)(node.longitude * ((double) 1000000)));
			MapView mv = getMapView();
			MapController mc = mv.getController();
			// This only zooms in to maxZoom. A map already zoomed closer keeps its level.
			if (mv.getZoomLevel() < maxZoom) {
				mc.setZoom(maxZoom);
			}
			mc.setCenter(point);
			refreshHotspots2();
			Integer index = -1;
			if (navigator != null) {
				navigator.hideBalloon();
				// Overlay items are matched by title, so with duplicate titles the first one wins.
				for (int i = 0; i < navigator.size(); i++) {
					if (navigator.getItem(i).getTitle().equals(node.label)) {
						index = i;
						break;
					}
				}
				if (index != -1) {
					navigator.focusItem(index, true);
					recentered = true;
				}
			}
			// The camera is animated only when no overlay item could be focused. Focusing an item
			// already recenters the map.
			if (!recentered) {
				BxService.setQuietPeriod(1000L);
				mc.animateTo(point, (navigator != null ? navigator.getAnimationCallback() : null));
			}
		}
	}

	public void centerOnMyLocation() {
		currentIndex = 0;
		// The locator is enabled when needed before the task is queued.
		if (!core.getLocator().isEnabled()) {
			core.getLocator().enable(true, true);
		}
		// Any pending run is removed first so the task is queued only once. The delay of 0 still
		// runs it later on the handler, not inline.
		this.handler.removeCallbacks(checkTask);
		this.handler.postDelayed(checkTask, 0L);
	}

	// earth's circumference in meters over a 256-pixel tile, halved for each zoom level above 1
	private Long getMetersPerPixel() {
		Integer zoom;
		Long pixels = 40075004L / 256L;
		MapView mv = getMapView();
		if (mv != null) {
			zoom = mv.getZoomLevel();
			// Each zoom level above 1 halves the value, so zoom 1 and below leave it unchanged.
			while(zoom > 1) {
				zoom--;
				pixels = pixels / 2;
			}
		}
		return pixels;
	}

	@Override
	public boolean isRouteDisplayed() {
		return false;
	}

	private void setupLocationOverlay() {
		View srch = findViewById(R.id.map_view);
		if (srch != null) {
			MapView mv = getMapView();
			if (mv != null) {
				if (locationOverlay == null) {
					// The overlay is created and added once. Later calls only switch location
					// updates to follow the header's visibility.
					locationOverlay = new LocationOverlay(this, mv);
					mv.getOverlays().add(locationOverlay);
				}
				if (srch.getVisibility() == View.VISIBLE) {
					locationOverlay.enableMyLocation();
				}
				else {
					locationOverlay.disableMyLocation();
				}
			}
		}
	}

	public void startRefreshThread2() {
		// Any running thread is stopped first, so at most one CheckMapThread is referenced at a time.
		if (refreshThread != null) {
			stopRefreshThread2();
		}
		refreshThread = new CheckMapThread(this);
		if (refreshThread != null) {
			refreshThread.start();
		}
	}

	public void stopRefreshThread2() {
		if (refreshThread != null) {
			try {
				// The thread is only interrupted, not joined, and the reference is cleared even if
				// interrupt throws.
				refreshThread.interrupt();
			}
			catch (Exception e) {}
		}
		refreshThread = null;
	}

	// Refresh hotspots for current map view
	final void refreshHotspots2() {

		// The lock is static, so refreshes from every instance run one at a time.
		synchronized (lock) {

			// A concurrent change ends the refresh silently. Items added so far stay on the
			// overlay, without attachBalloon or invalidate being called.
			try {

				long startTime = AppContext.now();

				MapView mapView = getMapView();

				if (mapView != null) {

					// Initialize cluster overlay
					if (navigator == null) {

						List<Overlay> mapOverlays = mapView.getOverlays();
						Drawable drawable = context.getResources().getDrawable(R.drawable.icon);

						navigator = new ConnectionHelper(drawable, mapView);
						navigator.setGridEnabled( true );
						navigator.setBalloonShownCallback( new ResetSearchIndicatorRunnable(this) );

						mapOverlays.add(navigator);
					}

					// Overlay items and markers are rebuilt from scratch on every refresh.
					navigator.clearItems();

					markers = new ArrayList();

					// Hotspots are loaded for 1.5 times the visible span on each side of the
					// center. A 0.02 degree span gives 30000 microdegrees, so the box runs from
					// center minus 0.03 to center plus 0.03 degrees.
					int latSpan = mapView.getLatitudeSpan() * 3 / 2;
					int lngSpan = mapView.getLongitudeSpan() * 3 / 2;

					// A zero span occurs before the map has been laid out. 100000 microdegrees is
					// 0.1 degree.
					if (lngSpan == 0 || latSpan == 0) { 
						lngSpan = 100000;
						latSpan = 100000;
					}

					GeoPoint mapMidPoint = mapView.getMapCenter();

					// A pending center applies to one refresh only.
					if (pendingCenter != null) {
						mapMidPoint = pendingCenter;
						pendingCenter = null;
					}

					// Center on the group with the newest transaction
					if (!autoCenter) {
						// Only the first transaction of each group is compared. A linked hotspot's
						// coordinates win over the group's own. With no such group, the first
						// hotspot with coordinates is used.
						SpotGroup newestMarker = null;

						LinkedHashMap groups = core.getDatabase().getGroups();

						if (groups.values().size() > 0) {

							for (Object member : groups.values()) {

								SpotGroup group = (SpotGroup)member;

								if (group.transactions.size() > 0 && 
										(newestMarker == null || ((Transaction)newestMarker.transactions.get(0)).timestamp < ((Transaction)group.transactions.get(0)).timestamp))
									newestMarker = group;

							}
						}

						if (newestMarker != null) {

							if (newestMarker.latitude != 0 || newestMarker.longitude != 0)			
								mapMidPoint = new GeoPoint((int)(newestMarker.latitude * 1E6), (int)(newestMarker.longitude * 1E6));	

							if (newestMarker.hotspotId > 0) {

								SpotSettings hotspot = core.getDatabase().getHotspot(newestMarker.hotspotId);

								if (hotspot != null && (hotspot.latitude != 0 || hotspot.longitude != 0))			
									mapMidPoint = new GeoPoint((int)(hotspot.latitude * 1E6), (int)(hotspot.longitude * 1E6));

							}
						}
						else {

							try {

								for (Object member : core.getDatabase().getHotspots().values()) {

									SpotSettings hotspot = (SpotSettings)member;

									if (hotspot.latitude != 0 || hotspot.longitude != 0) {
										mapMidPoint = new GeoPoint((int)(hotspot.latitude * 1E6), (int)(hotspot.longitude * 1E6));
										break;
									}
								}

							}
							catch (ConcurrentModificationException ex)  { }
						}
					}

					Boolean isLowZoom = mapView.getZoomLevel() >= lowZoomThreshold;
					Boolean isDetailView = mapView.getZoomLevel() >= detailZoom;
					Boolean isCloseView = mapView.getZoomLevel() >= closeZoom;

					// The clustering radius in meters scales with zoom. At 10 m per pixel it is
					// 800 m in detail view and 2000 m otherwise.
					Long proximityRadius = getMetersPerPixel() * (isDetailView ? 80 : 200);

					Boolean iconsHidden = findViewById(R.id.map_hotspots_panel).getVisibility() == View.VISIBLE;

					if (mapMode == ResultAction.FILTER) {
						isDetailView = true;
						isCloseView = true;

						// Expand map further for search
						long offsetX = GeoUtils.distanceMeters(mapMidPoint.getLatitudeE6() / 1E6, (mapMidPoint.getLongitudeE6() + lngSpan) / 1E6, mapMidPoint.getLatitudeE6() / 1E6, mapMidPoint.getLongitudeE6() / 1E6);
						// FILTER mode widens each half-extent to at least 16 km. If lngSpan covers
						// 4000 m, it is multiplied by 4.
						lngSpan = offsetX < 16000 ? (int)(lngSpan * 16000L / offsetX) : lngSpan;

						long offsetY = GeoUtils.distanceMeters((mapMidPoint.getLatitudeE6() + latSpan) / 1E6, mapMidPoint.getLongitudeE6() / 1E6, mapMidPoint.getLatitudeE6() / 1E6, mapMidPoint.getLongitudeE6() / 1E6);
						latSpan = offsetY < 16000 ? (int)(latSpan * 16000L / offsetY) : latSpan;
					}

					// Latitude is clamped to the poles. Longitude is not wrapped, so the bounds
					// may run past ±180.
					Double minLat = Math.max((mapMidPoint.getLatitudeE6() - latSpan) / 1E6, -90.0);
					Double minLng = (mapMidPoint.getLongitudeE6() - lngSpan) / 1E6;

					Double maxLat = Math.min((latSpan + mapMidPoint.getLatitudeE6()) / 1E6, 90.0);
					Double maxLng = (lngSpan + mapMidPoint.getLongitudeE6()) / 1E6;

					// When the box covers nearly pole to pole, every longitude is taken.
					if (minLat <= -89 && maxLat >= 89) {
						minLng = -180.00;
						maxLng = 180.00;
					}

					// Measure from the focused item when the map is still at the pending center
					GeoPoint bestCenter = navigator.getPendingCenter();
					if (bestCenter != null && bestCenter.equals(mapMidPoint) && navigator.getFocus() != null)
						mapMidPoint = navigator.getFocus().getPoint();

					Double mapMidLat = mapMidPoint.getLatitudeE6() / 1E6;
					Double mapMidLng = mapMidPoint.getLongitudeE6() / 1E6;

					// The map is cloned so hotspots added during the loops cannot break iteration,
					// but the clone is shallow: the anchor and clustering writes below land on the
					// database's own SpotSettings objects. groupList is not cloned.
					LinkedHashMap hotspotList = (LinkedHashMap)core.getDatabase().getHotspots().clone();
					LinkedHashMap groupList = core.getDatabase().getGroups();

					ArrayList filtered = null;

					ArrayList duplicates = new ArrayList();
					ArrayList combined = new ArrayList();

					Integer indexNo = 0;

					for (Object member : hotspotList.values()) {

						SpotSettings hotspot = (SpotSettings)member;
						
						// Collect reported hotspots, skipping duplicates
						if (hotspot.type == HotspotType.REPORTED && !iconsHidden) 
						{
							Boolean isDuplicate = false;

							// duplicates holds the reported hotspots kept so far, so the result
							// depends on map order. A hotspot is dropped only when it lies next to
							// a kept one with an equal or higher score.
							for (Object duplicate : duplicates) {

								SpotSettings duplicateHotspot = (SpotSettings)duplicate;

								// Exclude duplicates (inside radius of original and lower score)
								if (hotspot.score <= duplicateHotspot.score)
								{
									Double xDiff = Math.abs(hotspot.latitude - duplicateHotspot.latitude);

									// 0.010 degrees is about 1.1 km, beyond any radius tested
									// below, so this check only saves the square root.
									if (xDiff < 0.010) {

										Double yDiff = Math.abs(hotspot.longitude - duplicateHotspot.longitude);

										if (yDiff < 0.010) {
											Double dist = Math.sqrt(xDiff*xDiff + yDiff*yDiff) * 111000;

											// The allowed radius grows by 0.8 m per score point of
											// difference: kept score 50 and new score 25 give 220
											// m. The distance treats a degree of longitude as 111
											// km, the same as latitude.
											if (dist <= 200 + (duplicateHotspot.score - hotspot.score)*0.8) {
												isDuplicate = true;
												break;
											}
										}
									}
								}
							}

							if (!isDuplicate)
								duplicates.add(hotspot);

							indexNo++;

						}
					}

					for (Object member : duplicates) {
						SpotSettings duplicateHotspot = (SpotSettings)member;
						
						GeoPoint point = new GeoPoint((int)(duplicateHotspot.latitude * 1E6), (int)(duplicateHotspot.longitude * 1E6));
						
					    OverlayItem item = new OverlayItem(point, "R" + duplicateHotspot.score.toString(), buildSnippet(duplicateHotspot.id.toString(), duplicateHotspot, null, null, 0, 0L));
					    
					    navigator.updateMarker(item, (Drawable) hotspotCache.get(R.drawable.pin_region), false, false);
					}

					if (isCloseView) {
						filtered = new ArrayList();

						Iterator iter = hotspotList.values().iterator();

						long rowCount = 0;

						while (iter.hasNext()) {
							SpotSettings hotspot = (SpotSettings)iter.next();

							// Include visible hotspots; past the first 200 only prioritized ones
							if ((hotspot.type == HotspotType.PUBLIC || hotspot.type == HotspotType.PRIVATE || hotspot.type == HotspotType.PARTNER) &&
								(rowCount < 200 || hotspot.priority > 0) && hotspot.longitude >= minLng && hotspot.latitude >= minLat && hotspot.longitude <= maxLng && hotspot.latitude <= maxLat &&
									!isFiltered(hotspot.type, hotspot.name, hotspot.description, hotspot.category, hotspot.ssid, null, hotspot))
							{
								filtered.add(hotspot);
								// rowCount also counts prioritized hotspots, so after the 200th
								// match only those with priority above zero are added.
								rowCount++;
							}
						}

						if (mapMode == ResultAction.FILTER && rowCount < 200) {

							for (Object member : hotspotList.values()) {
								SpotSettings hotspot = (SpotSettings)member;

								// Fill up to 200 entries regardless of map bounds
								if ((hotspot.type == HotspotType.PUBLIC || hotspot.type == HotspotType.PRIVATE || hotspot.type == HotspotType.PARTNER)) {
								
									if (rowCount >= 200)
										break;
								
									if (!isFiltered(hotspot.type, hotspot.name, hotspot.description, hotspot.category, hotspot.ssid, null, hotspot) && !filtered.contains(hotspot))
									{
										filtered.add(hotspot);
										rowCount++;
									}
								}
							}
						}
					}
					else {
						filtered = new ArrayList();

						for (Object member : hotspotList.values()) {

							SpotSettings hotspot = (SpotSettings)member;

							if ((hotspot.type == HotspotType.PUBLIC || hotspot.type == HotspotType.PRIVATE || hotspot.type == HotspotType.PARTNER) && hotspot.longitude >= minLng && hotspot.longitude <= maxLng && hotspot.latitude >= minLat && hotspot.latitude <= maxLat)
							{								
								if (!isFiltered(hotspot.type, hotspot.name, hotspot.description, hotspot.category, hotspot.ssid, null, hotspot))
								{
									SpotSettings closest = null;
									Long bestDistance = proximityRadius;
									
									// Clustering is greedy and follows map order. Each hotspot
									// joins the nearest existing item whose anchor lies within
									// proximityRadius. Anchors stay at the first member's position
									// while latitude and longitude drift to the centroid.
									for (Object listItem : filtered) {

										SpotSettings item = (SpotSettings)listItem;

										Double xDiff = Math.abs(item.anchorLatitude - hotspot.latitude);

										// The latitude difference alone is a lower bound on the
										// distance, at about 111096 m per degree. Items clearly
										// too far north or south skip the full distance call.
										if (xDiff * 111096 < bestDistance)
										{								
											Long distance = GeoUtils.distanceMeters(item.anchorLatitude, item.anchorLongitude, hotspot.latitude, hotspot.longitude);

											if (distance < bestDistance) {
												bestDistance = distance;
												closest = item;
											}
										}
									}

									if (closest != null) 
									{
										// Replace a single hotspot with a new combined cluster item
										if (closest.clusterSize == 1) {
											// A single hotspot is never turned into a cluster
											// itself. It is swapped for a fresh item anchored at
											// its position, so the stored hotspot keeps its own
											// coordinates.
											filtered.remove(closest);

											SpotSettings newItem = core.getDatabase().createHotspot();

											newItem.latitude = closest.latitude;
											newItem.longitude = closest.longitude;
											newItem.anchorLatitude = closest.latitude;
											newItem.anchorLongitude = closest.longitude;

											// Insert at front (preferred)
											filtered.add(0, newItem);

											closest = newItem;
										}

										if (hotspot.latitude != 0 || hotspot.longitude != 0) {
											// This is a running average weighted by clusterSize. A
											// cluster of 2 at latitude 10.0 joined by a hotspot at
											// 10.3 moves to (20.0 + 10.3) / 3 = 10.1. Hotspots at
											// (0, 0) still add to the count without moving the
											// centroid.
											closest.latitude = (closest.latitude * closest.clusterSize + hotspot.latitude) / (closest.clusterSize + 1);
											closest.longitude = (closest.longitude * closest.clusterSize + hotspot.longitude) / (closest.clusterSize + 1);
										}

										closest.clusterSize++;
									}
									else 
									{
										hotspot.anchorLatitude = hotspot.latitude;
										hotspot.anchorLongitude = hotspot.longitude;

										filtered.add(hotspot);
									}
								}
							}
						}
					}

					for (Object member : filtered) {
						
						SpotSettings hotspot = (SpotSettings)member;
						
						LocationState state = new LocationState(this);
						
						state.label = hotspot.id.toString();
						
						if (!autoCenter) {
							// Without auto-centering, distance is only a sort key: the sum of
							// absolute degree differences times one million. For example, 0.001
							// and 0.002 degrees give 3000. With auto-centering it is in meters,
							// and clusters stay out of markers.
							state.timeMillis = (long)(Math.abs(mapMidLat - hotspot.latitude) * 1000000) + (long)(Math.abs(mapMidLng - hotspot.longitude) * 1000000);
							state.latitude = hotspot.latitude;
							state.longitude = hotspot.longitude;			
							markers.add(state);
						}
						else {
							state.timeMillis = GeoUtils.distanceMeters(mapMidLat, mapMidLng, hotspot.latitude, hotspot.longitude);

							if (hotspot.clusterSize == 1) {
								state.latitude = hotspot.latitude;
								state.longitude = hotspot.longitude;			
								markers.add(state);
							}
						}

						SpotGroup group = null;
						TransferItem transfer = null;

						if (hotspot.clusterSize <= 1)
							group = core.getDatabase().getGroup(hotspot);

						if (group != null)
							transfer = core.getDatabase().findTransfer(group.network, group.ssid, hotspot.latitude, hotspot.longitude);
						else
							transfer = core.getDatabase().findTransfer(hotspot.network, hotspot.ssid, hotspot.latitude, hotspot.longitude);

						// Pick the icon by cluster size
						int iconResId = 0;

						// The boundaries fall on powers of ten, so 100 picks the fourth branch and
						// 1000 the third. A single hotspot with no transfer keeps 0.
						if (hotspot.clusterSize > 99999) {			
							iconResId = R.drawable.cluster_xxlarge;
						}
						else if (hotspot.clusterSize > 9999) {			
							iconResId = R.drawable.cluster_xlarge;
						}
						else if (hotspot.clusterSize > 999) {			
							iconResId = R.drawable.cluster_large;
						}
						else if (hotspot.clusterSize > 99) {			
							iconResId = R.drawable.cluster;
						}
						else if (hotspot.clusterSize > 1) {
							iconResId = R.drawable.cluster_small;
						}
						else if (transfer != null) {
							iconResId = R.drawable.pin_blacklisted;
						}						

						// Cache the snippet
						state.text = buildSnippet(state.label, hotspot, group, transfer, iconResId, state.timeMillis);

						// Skip hotspots without coordinates
						if (hotspot.latitude == 0 && hotspot.longitude == 0)
							continue;

						// No map icons while the list is shown
						if (iconsHidden) 
							continue;

						// Items with id 0 are titled "C" plus their cluster size; any other id is
						// used as it is.
						String summary = hotspot.id == 0 ? "C" + hotspot.clusterSize.toString() : hotspot.id.toString();

					    OverlayItem item = new OverlayItem(new GeoPoint((int)(hotspot.latitude * 1E6), (int)(hotspot.longitude * 1E6)), summary, state.text);
					    Drawable icon = buildIcon(iconResId, hotspot.iconName, hotspot.iconName.length() > 0 ? R.drawable.pin_hotspot : R.drawable.pin_unknown);
					    
					    navigator.updateMarker(item, icon, hotspot.clusterSize <= 1, false);
					}

					if (isDetailView) {
						
						// Show groups after zooming in
						if (clustersVisible) {

							for (Object member : groupList.values()) {
								SpotGroup group = (SpotGroup)member;

								// Only groups without a hotspot, with coordinates and fewer than 100 entries
								if (group.hotspotId == 0 && (group.latitude != 0 || group.longitude != 0) && group.count < 100 &&
										((group.longitude >= minLng && group.latitude >= minLat && group.longitude <= maxLng && group.latitude <= maxLat) || mapMode == ResultAction.FILTER) &&
										!isFiltered(-1, group.name, group.description, group.category, group.ssid, group, null))
									{
	
									LocationState state = new LocationState(this);
									
									// The "*" prefix keeps group ids apart from hotspot ids in
									// markers and overlay titles.
									state.label = "*" + group.id.toString();
									
									if (!autoCenter) {
										state.timeMillis = (long)(Math.abs(mapMidLat - group.latitude) * 1000000) + (long)(Math.abs(mapMidLng - group.longitude) * 1000000);
										
										state.latitude = group.latitude;
										state.longitude = group.longitude;			
										markers.add(state);
									}
									else {
										
										state.timeMillis = GeoUtils.distanceMeters(mapMidLat, mapMidLng, group.latitude, group.longitude);
										state.latitude = group.latitude;
										state.longitude = group.longitude;			
										markers.add(state);

									}
		
									TransferItem transfer = core.getDatabase().findTransfer(group.network, group.ssid, group.latitude, group.longitude);
									
									// Cache the snippet
									state.text = buildSnippet(state.label, null, group, transfer, R.drawable.pin_visited, state.timeMillis);
	
									if (!iconsHidden) {

										String summary = "*" + group.id.toString();
										
									    OverlayItem item = new OverlayItem(new GeoPoint((int)(group.latitude * 1E6), (int)(group.longitude * 1E6)), summary, state.text);
									    Drawable groupIcon = buildIcon(R.drawable.pin_visited, "", R.drawable.pin_visited);
									    
									    navigator.updateMarker(item, groupIcon, true, false); 
									}
								}
							}
						}
					}

					if (iconsHidden) {
						showHotspotList();
					}
					else {
						navigator.attachBalloon();
						mapView.invalidate();
					}

					long endTime = AppContext.now();
					long runtime = endTime - startTime;

					AppContext.log("Set Hotspots " + Long.toString(runtime) + " ms (" + Integer.toString(navigator.size()) + " icons out of " + Integer.toString(hotspotList.size()) + ")");
				}
			}
			catch (ConcurrentModificationException ex) {}
		} 
	}

	// Fetch hotspot icons in the background
	final void fetchIconsAsync() {

		ResetHotspotIconsTask task = new ResetHotspotIconsTask(this);

		task.execute();
	}

	final void saveIcons() {

		ArrayList connections = core.getDatabase().getConnections();

		for (Object member : connections) {

			ConnectionRecord connection = (ConnectionRecord)member;

			if (connection.iconName.length() > 0 && connection.iconUrl.length() > 0) {

				AppContext.log("Get icon for " + connection.iconName + " from " + connection.iconUrl);

				byte[] data = core.getWebClient().download(connection.iconUrl);

				if (data != null)
					saveIcon(AppContext.getStoragePath() + "/" + this.getPackageName(), connection.iconName, data);

			}
		}

		// This is recorded only after every download has been attempted.
		lastUpdateTime = core.getDatabase().getLastUpdateTime();
	}

	private Drawable tintIcon(Integer color) {
		Drawable operation = null;

		try {
		    BitmapDrawable bmp = (BitmapDrawable)hotspotCache.get(R.drawable.pin_blank);

		    Bitmap mutableBitmap = Bitmap.createBitmap(bmp.getBitmap().getWidth(), bmp.getBitmap().getHeight(), Bitmap.Config.ARGB_8888);
		    Canvas c = new Canvas(mutableBitmap);

		    c.drawBitmap(bmp.getBitmap(), 0, 0, null);
		    
		    Paint paint = new Paint();
		    paint.setStyle( Paint.Style.FILL );
		    // The OR forces at least the 0x30 alpha bits: 0x00FF0000 becomes 0x30FF0000, while an
		    // opaque color stays opaque.
		    paint.setColor(color | 0x30000000);

		    paint.setXfermode(new AvoidXfermode(0, 255, AvoidXfermode.Mode.AVOID));

		    c.drawRect( 0, 0, bmp.getBitmap().getWidth(), bmp.getBitmap().getHeight(), paint );

		    operation = new BitmapDrawable(this.getResources(), mutableBitmap);
		    operation.setBounds(bmp.getBounds());
		    
		} catch (Exception e) {
		AppContext.logException(e, false);
		}

		// This is null when the base icon is missing or drawing fails.
		return operation;
	}

	ArrayList mapItems = null;
	
	final void loadHotspotIcons() {
		
		try {
		
			Long t = AppContext.now();

			// Static, so the fixed icons are built once per process and kept across activity
			// instances.
			if (hotspotCache == null) {
				
				AppContext.log("Set hotspot icons by id");
				hotspotCache = new HashMap();
				
				// load some default icons
				hotspotCache.put(R.drawable.pin_blank, loadResourceDrawable(R.drawable.pin_blank, 40, 40));
				hotspotCache.put(R.drawable.pin_region, loadResourceDrawable(R.drawable.pin_region, 1, 1));
				hotspotCache.put(R.drawable.pin_home_m, loadResourceDrawable(R.drawable.pin_home_m, 40, 40));
				hotspotCache.put(R.drawable.pin_hotspot, loadResourceDrawable(R.drawable.pin_hotspot, 40, 40));
				hotspotCache.put(R.drawable.pin_unknown, loadResourceDrawable(R.drawable.pin_unknown, 40, 40));
				hotspotCache.put(R.drawable.location, loadResourceDrawable(R.drawable.location, 20, 20));
				hotspotCache.put(R.drawable.status_connected, loadResourceDrawable(R.drawable.status_connected, 40, 40));
				hotspotCache.put(R.drawable.status_connecting, loadResourceDrawable(R.drawable.status_connecting, 40, 40));
				hotspotCache.put(R.drawable.status_paid, loadResourceDrawable(R.drawable.status_paid, 40, 40));
				hotspotCache.put(R.drawable.status_trial, loadResourceDrawable(R.drawable.status_trial, 40, 40));
				hotspotCache.put(R.drawable.cluster42, loadResourceDrawable(R.drawable.cluster42, 58, 57));
				hotspotCache.put(R.drawable.cluster40, loadResourceDrawable(R.drawable.cluster40, 70, 69));
				hotspotCache.put(R.drawable.cluster41, loadResourceDrawable(R.drawable.cluster41, 77, 76));
				hotspotCache.put(R.drawable.cluster41a, loadResourceDrawable(R.drawable.cluster41a, 94, 93));
				hotspotCache.put(R.drawable.cluster41b, loadResourceDrawable(R.drawable.cluster41b, 114, 113));
			}
		
			
			// Held for the whole rebuild. getHotspotIcon reads bitmapCache under the same lock, so
			// it never sees the map half cleared or half filled.
			synchronized (bitmapCache) {
				
				AppContext.log("Set hotspot icons by tag");
				
				// Bitmaps are recycled before the map is cleared. A failure on one entry is
				// ignored so the rest are still recycled.
				for (Drawable d : (Collection<Drawable>) bitmapCache.values()) {
					
					try {
						((BitmapDrawable)d).getBitmap().recycle();
					} catch (Exception ex) {}
				}
				
				bitmapCache.clear();
				cacheMap.clear();
				
				ArrayList<ConnectionRecord> list;
				list = (ArrayList<ConnectionRecord>) core.getHotspotDatabase().getConnectionRecords();
				
				Drawable d = null;
				Drawable d2;
				Integer i;
	
				for (ConnectionRecord connection : list) {
					if (connection.tag.length() > 0) {
						
						// Round the color to a coarse palette so similar colors share one icon
						i = Color.rgb((Color.red(connection.color) + 25) / 51 * 51, (Color.green(connection.color) + 25) / 51 * 51, (Color.blue(connection.color) + 25) / 51 * 51 );
		
						// Each channel snaps to the nearest multiple of 51, so there are six
						// levels per channel. For example, red 130 becomes (130 + 25) / 51 * 51 =
						// 153, and 0 to 25 become 0. The hex of the rounded color names the saved
						// PNG, so connections with nearby colors share one file.
						final String folder = AppContext.getStorageDirectory() + "/" + getPackageName();
						final String fileName = folder + "/" + connection.tag + ".png";
						final String fileName2 = folder + "/" + Integer.toHexString(i) + ".png";
						
						d = null;
						
						if (connection.customIcon.length() > 0) {
							// Use custom icon
							d = loadScaledBitmap(fileName, 40, 40);
						}
						
						// Use color icon if cached
						String s = (String) cacheMap.get(i);
						
						
						// cacheMap maps a rounded color to the first tag that got a color icon in
						// this pass. A later connection with the same rounded color and no custom
						// icon reuses that tag's drawables instead of loading or tinting again.
						// cacheMap is cleared at the top of each pass; across passes the saved PNG
						// plays that role.
						if (d == null && s != null && s.length() > 0) {
							
							bitmapCache.put("pin_" + connection.tag, bitmapCache.get("pin_" + s));
							bitmapCache.put(connection.tag, bitmapCache.get(s));
						} else {
							
							// A connection with exactly this color value and no custom icon gets
							// no entry at all.
							if (d == null && connection.color != -8355712) {
								
								// Use Saved Color Icon
								d = loadScaledBitmap(fileName2, 40, 40);

								if (d == null) {
									
									// Tint default icon 
									d = tintIcon(i);
									
									// Save Icon
									try {	
									
										// A failed save is only logged. The tinted icon is still
										// used in memory and is tinted again on the next pass
										// until a PNG exists.
										Bitmap b = ((BitmapDrawable)d).getBitmap();
										ByteArrayOutputStream stream = new ByteArrayOutputStream();
										b.compress(Bitmap.CompressFormat.PNG, 100, stream);
										byte[] bytes = stream.toByteArray();
										
										if (bytes != null) {
											saveBitmap(folder, Integer.toHexString(i), bytes);
										}
										
									} catch (Exception ex) {
										AppContext.logException(ex);
									}

								}
								
								// Only the color branch registers a tag, so custom icons are never
								// shared by color.
								cacheMap.put(i, connection.tag);
								
							}
							
							if (d != null) {
								
								bitmapCache.put("pin_" + connection.tag, d);
							
								// The plain tag key gets its own drawable over a copy of the
								// bitmap, separate from the "pin_" entry.
								d2 = new BitmapDrawable(getResources(), Bitmap.createBitmap(((BitmapDrawable)d).getBitmap()));
								if (d2 != null) {
									bitmapCache.put(connection.tag, d2);
								}
							
							}

						}
					}
				}
			}
			
			AppContext.log("Set Hotspot Icons " + Long.toString(AppContext.now() - t) + " ms");
			
		
		} catch (Exception ex) {
			AppContext.logException(ex);
		}
	
	}
	
	
	/**
	 * Errors are logged and swallowed, so callers get no signal that the file was not written.
	 */
	private void saveBitmap(String storageDir, String fileName, byte[] bytes) {
		
		try {
			
			File file = null;
			FileOutputStream os = null;
			BufferedOutputStream bos = null;
			
			file = new File(storageDir);
			if (!file.exists()) {
			file.mkdir();
		    }
			
			try {
				os = new FileOutputStream(storageDir + "/" + fileName + ".png");
				bos = new BufferedOutputStream(os);
				bos.write(bytes, 0, bytes.length);
				bos.flush();
				
				AppContext.log("Saved bitmap " + storageDir + "/" + fileName + ".png");
				
			} finally {
				if( bos != null) bos.close();;
				if( os != null) os.close();
			}
			
		} catch (FileNotFoundException e) {
			AppContext.logError(e, false);
		} catch (IOException e) {
			AppContext.logError(e, false);
		} catch (Exception ex) {
			AppContext.log("Unable to save bitmap " + storageDir + "/" + fileName + ".png");
		}
	}
	
	
	private Drawable loadScaledBitmap(String fileName, Integer width, Integer height) {
		BitmapDrawable d = null;
    	
		try {

    		File file = new File(fileName);


    		if (file.exists()) {
	    		final float scale = context.getResources().getDisplayMetrics().density;
	    	    final Integer w = (int) (width * scale + 0.5f);
	    	    final Integer h = (int) (height * scale + 0.5f);
	    		
	    		// A missing file returns null. A failed decode makes createScaledBitmap throw,
	    		// which is caught below, so callers only ever see null.
	    		Bitmap b = BitmapFactory.decodeFile(fileName);

	    		b = Bitmap.createScaledBitmap(b, w, h, false);
	    		
	    		d = new BitmapDrawable(b);
				d.setGravity(Gravity.FILL);
				// The bounds anchor the bottom center on the point. For example, 40 dp at density
				// 1.5 gives (int)(40 * 1.5 + 0.5) = 60 px, so the bounds are -30, -60, 30, 0.
				d.setBounds(-w/2, -h, w/2, 0);
    		}
    		
		} catch (Exception ex) {
			AppContext.log("Unable to get bitmap " + fileName);
		}
		
		return d;
	}
	
	
	private Drawable loadResourceDrawable(Integer resource, Integer width, Integer height) {
    	
		Drawable d = context.getResources().getDrawable(resource);
		
		final float scale = context.getResources().getDisplayMetrics().density;
	    final Integer w = (int) (width * scale + 0.5f);
	    final Integer h = (int) (height * scale + 0.5f);
		
	    // Unlike file icons, resource icons are centered: 40 dp at density 1.5 gives bounds -30,
	    // -30, 30, 30.
	    d.setBounds(-w/2, -h/2, w/2, h/2);
	    
	    return d;
	}
	
	
	private Drawable getHotspotIcon(Integer resource, String tag, Integer defaultResource) {
		// hotspotCache must already be built by loadHotspotIcons, since it is read here without a
		// null check. The lookup order is the preloaded icon, then the resource itself, then the
		// tagged bitmap, then the default icon.
		Drawable d = (Drawable) hotspotCache.get(resource);
		
		if (d == null) {
			
			try {
				if (resource != 0) {
					// A drawable loaded here is not stored, so a resource that was not preloaded
					// is loaded on every call. Resource 0 goes straight to the tagged bitmaps.
					d = context.getResources().getDrawable(resource);
				
					if (d != null) {
						final float scale = context.getResources().getDisplayMetrics().density;
					    final Integer w = (int) (40 * scale + 0.5f);
					    final Integer h = (int) (40 * scale + 0.5f);
						
					    d.setBounds(-w/2, -h, w/2, 0);
					}
				}
				
			} catch (Exception ex) {
				AppContext.log("No icon resource with id " + resource.toString() + " and tag " + tag);
			}
			
			if (d == null) {
				
				synchronized (bitmapCache) {
					
					// Custom and phone pins use the "pin_" copy of the tagged bitmap; other types
					// use the plain copy.
					if (defaultResource == R.drawable.pin_hotspot || defaultResource == R.drawable.pin_unknown) {
						d = (Drawable) bitmapCache.get("pin_" + tag);
					} else {
						d = (Drawable) bitmapCache.get(tag);
					}

				}
				
			}

			if (d == null) {
				d = (Drawable) hotspotCache.get(defaultResource);
			}
			
			
		}
		
		return d;
			
		
	}

	
	
	/**
	 * Returns true only in FILTER mode with a non-empty message. "*" returns true for every type
	 * except SCANNED and USER_ADDED. "!" returns true when no shared spot is found. Any other text
	 * returns true when it occurs in none of title, address, ssid and capabilities. All four
	 * strings must be non-null, and with "!" spot must be non-null when group is null.
	 */
	private Boolean passesFilter(Integer resource, String title, String address, String ssid, String capabilities , SpotGroup group, SpotSettings spot) {
		
		Boolean matches = false;

		if (mapMode == ResultAction.FILTER && lastMessage.length() != 0) {

			if (!lastMessage.equals("*")) {

				if (lastMessage.equals("!")) {
					
					SpotSettings spot2 = null;
					
					if (group != null && spot != null) {
						spot2 = core.getHotspotDatabase().findSharedSpot(group.bssid, group.ssid, spot.latitude , spot.longitude);
					} else if (group != null) {
						// A group without a spot is looked up at coordinates 0, 0.
						spot2 = core.getHotspotDatabase().findSharedSpot(group.bssid, group.ssid, (double)0 , (double)0);
					} else {
						spot2 = core.getHotspotDatabase().findSharedSpot(spot.bssid, spot.ssid, spot.latitude, spot.longitude);
					}

					if (spot2 != null) {
						matches = false;
					} else {
						matches = true;
					}
					
				} else {
					
					
					if (title.toLowerCase().indexOf(lastMessage) >= 0) {
						matches = false;
					} else {
						if (address.toLowerCase().indexOf(lastMessage) >= 0) {
							matches = false;
						} else {
							if (ssid.toLowerCase().indexOf(lastMessage) >= 0) {
								matches = false;
							} else {
								if (capabilities.toLowerCase().indexOf(lastMessage) >= 0) {
									matches = false;
								} else {
									matches = true;
								}
							}
						}
					}
						
				}
				
				
				
			} else if (resource != HotspotType.SCANNED && resource != HotspotType.USER_ADDED) {
				matches = true;
			}
		}
		
		return matches;
		
	}
 
	
 
 
	final void showHotspotList() {
		
        ListView list = (ListView)findViewById(R.id.wifimappinpopup_list);
        View title = (View)findViewById(R.id.wifimappinpopup_list_title);
        
        if (list != null) {
            
            // The shared markers list is sorted in place and then cloned, so the click listeners
            // index into a snapshot that later changes to markers cannot shift.
            Collections.sort(markers, new HotspotTimeComparator(this));
            
    		ArrayList markers2 = (ArrayList)markers.clone();
    		ArrayList<String> items = new ArrayList<String>();
    		
    		overlayCount = 0;
    		
    		for (LocationState m : (ArrayList<LocationState>)markers2) {
    			items.add(m.text);
    			overlayCount += 1;
    			// Each row is added before the check, so at most minClusterSize (10) rows are
    			// listed.
    			if (overlayCount >= minClusterSize) {
    				break;
    			}
    		}
    		
            HotspotListAdapter adapter = new HotspotListAdapter(this, context, R.layout.hotspotlistitem, items);
            list.setAdapter(adapter);
            
            // The extra row is added only when markers were cut off; with exactly 10 markers no
            // row is added.
            if (overlayCount < markers2.size()) items.add(getString(R.string.wifimappinpopup_shownearby));
            
            // The title shows only when there are no markers to list.
            if (overlayCount > 0) {
            	title.setVisibility(View.INVISIBLE);
            } else {
            	title.setVisibility(View.VISIBLE);
            }
            
            list.setOnItemClickListener(new HotspotItemClickListener(this, markers2, adapter, list));
            list.setOnItemLongClickListener(new HotspotItemLongClickListener(this, markers2));
            
        }

		
	}
  

	
	private String buildHotspotJson(String bssid, SpotSettings spot, SpotGroup group, TransferItem hotspot, Integer resource, Long distance) {
		StringBuilder s = new StringBuilder(1000);
		
		String networkStatus = "";
		
		s.append("{\"id\":" + bssid.toString());
		s.append(",\"icon\":" + resource.toString());
		s.append(",\"dis\":" + distance.toString());
		s.append(",\"pre\":" + (spot != null ? "true" : "false"));
		
		if (spot != null) {
			s.append(",\"clu\":" + spot.clusterSize.toString());
			s.append(",\"nam\":\"" + spot.name + "\"");
			s.append(",\"tag\":\"" + spot.tag + "\"");
			s.append(",\"add\":\"" + (spot.address.length() > 0 ? spot.address : spot.altAddress.length() > 0 ? spot.altAddress : "") + "\"");
			s.append(",\"bssid\":\"" + spot.bssid + "\"");
			s.append(",\"ssid\":\"" + spot.ssid + "\"");
			s.append(",\"cap\":\"" + spot.capabilities + "\"");
			s.append(",\"lat\":" + spot.latitude.toString());
			s.append(",\"lng\":" + spot.longitude.toString());
			s.append(",\"bla\":" + (hotspot != null ? "true" : "false"));
			s.append(",\"typ\":" + spot.type.toString());
			s.append(",\"ran\":" + spot.range.toString());
		} else if (group != null) {
			s.append(",\"nam\":\"" + (group.name.length() > 0 ? group.name : group.ssid) + "\"");
			s.append(",\"add\":\"" + (group.address.length() > 0 ? group.address : group.altAddress) + "\"");
			s.append(",\"bssid\":\"" + group.bssid + "\"");
			s.append(",\"ssid\":\"" + group.ssid + "\"");
			s.append(",\"cap\":\"\"");
			s.append(",\"lat\":" + group.latitude.toString());
			s.append(",\"lng\":" + group.longitude.toString());
		}
		
		// With a group, vis and con come from the group and the live connection. Otherwise con is
		// always false, and vis is built from the hotspot's expiry and paid level, or left empty
		// when hotspot is null.
		if (group != null) {
			
			s.append(",\"vis\":\"" + this.describeNetwork(spot, group) + "\"");
			
			if (core.getConnectionManager().isConnected() && core.getWifiManager().getConnectedBssid().equalsIgnoreCase(group.bssid)) {
				s.append(",\"con\":true");
			} else {
				s.append(",\"con\":false");
			}
			
		} else {
			
			if (hotspot != null) {
				
				long delta = (long)0;
				long hr = (long)0;
				long mi = (long)0;
				long sec = (long)0;
				
				// Long.MAX_VALUE marks a hotspot with no expiry, which gets the plain label and no
				// time. Once expired, delta is negative, hr and mi stay 0, and no time is
				// appended.
				if (hotspot.expiresAt != Long.MAX_VALUE) {
					delta = hotspot.expiresAt - AppContext.now();
					
					sec = delta / 1000;
					
					if (sec <= 900000 && hotspot.paidLevel != 0) {
						networkStatus += getString(R.string.networkleveltrial);
					} else {
						networkStatus += getString(R.string.networkleveltrial2) + " " + getString(R.string.networkleveltrial2b);  
					}	
					
					// For example, 5,430,000 ms left gives sec 5430, then hr 1 with 1830 left,
					// then mi 30 with 30 left. The leftover seconds are dropped from the text.
					if (sec >= 3600) {
						hr = sec / 3600;
						sec = sec - hr * 3600;
					}
					
					if (sec >= 60) {
						mi = sec / 60;
						sec = sec - mi * 60;
					}
					
					// Round a remainder below one minute up to one minute
					if (mi == 0 && sec > 0) {
						mi += 1;
					}
					
					networkStatus += 
							(hr > 0 ? " " + Long.toString(hr) + " " + getString(R.string.d_hr) : "") +
							(mi > 0 ? " " + Long.toString(mi) + " " + getString(R.string.d_min) : "");
					
				} else {
					networkStatus += getString(R.string.networkleveltrial2);
				}
				
				// Nonzero levels without a case below add only the paid label.
				if (hotspot.paidLevel != 0) {
					
					networkStatus += " " + getString(R.string.networkstatuspaid) + " ";
					
					if (hotspot.paidLevel == 1) { networkStatus += getString(R.string.networkstatuspaid_a); }
					if (hotspot.paidLevel == 2) { networkStatus += getString(R.string.networkstatuspaid_b); }
					if (hotspot.paidLevel == 3) { networkStatus += getString(R.string.networkstatuspaid_c); }
					if (hotspot.paidLevel == 4) { networkStatus += getString(R.string.networkstatuspaid_d); }
					if (hotspot.paidLevel == 7) { networkStatus += getString(R.string.networkstatuspaid_e); }
					if (hotspot.paidLevel == 5) { networkStatus += getString(R.string.networkstatuspaid_f); }
					if (hotspot.paidLevel == 6) { networkStatus += getString(R.string.networkstatuspaid_g); }
					if (hotspot.paidLevel == 9) { networkStatus += getString(R.string.networkstatuspaid_h); }
	
				}

			}
		
			s.append(",\"vis\":\"" + networkStatus + "\"");
			s.append(",\"con\":false");
		
		}
		
		s.append("}");
		
		return s.toString();
		
	}
	
    
    
    
    
    
    public void setMapMode(String message, ResultAction mode) {
    
    	// This acts only when the mode changes. Calling it with the current mode leaves
    	// lastMessage and the search box untouched.
    	if (mapMode != mode) {
    		mapMode = mode;

    		stopScanThread();
    		
    		TextView text = (TextView) findViewById(R.id.search_bar);
    		ImageButton button = (ImageButton)findViewById(R.id.search_clear);
    		text.setText("");
    		button.setVisibility(View.INVISIBLE);
    		
    		lastMessage = message;
    		
    		if (mapMode == ResultAction.JUMP) {
    			text.setHint(R.string.googlemap_searchhint);
    		} else if (mapMode == ResultAction.FILTER) {
    			text.setHint(R.string.googlemap_filterhint);
    		}
    		
    		refreshHotspots2();
    		
    	}
    }
    
	
    
    
	public void btnMapSearchClear(View v) {

		try {
			
			stopScanThread();

			TextView text = (TextView)findViewById(R.id.search_bar);
			text.setText("");
			
			ImageButton button = (ImageButton)findViewById(R.id.search_clear);
			button.setVisibility(View.INVISIBLE);
			
	        ImageView imageView = (ImageView) findViewById(R.id.search_icon);
	        ProgressBar progressBar = (ProgressBar) findViewById(R.id.search_progress);

	        imageView.setVisibility(View.VISIBLE);
	        progressBar.setVisibility(View.INVISIBLE);
	        
	        // An empty lastMessage makes passesFilter return false for every item.
	        lastMessage = "";
	        
	        refreshHotspots2();
	        
	        getMapView().invalidate();
	        
			if (navigator != null) navigator.clearClusters();
			
			text.requestFocus();
			showKeyboard(R.id.search_bar);
			
			View l = findViewById(R.id.layoutMap);
			l.invalidate();
			
		} catch (Exception ex) {
			AppContext.logException(ex);
		}
	}

	public void startScanThread() {
		
    	// Only one SearchThread is kept: the previous one is interrupted and its posted runnables
    	// removed before a new one starts.
    	stopScanThread();

    	wifiScanner = new SearchThread(this);
    	
		if (wifiScanner != null) {
			wifiScanner.start();
		}
		
        ImageView imageView = (ImageView) findViewById(R.id.search_icon);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.search_progress);

        imageView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
		
	}
	
	public void stopScanThread() {
    	if (wifiScanner != null) {
    		
    		try {
    			// interrupt only asks the thread to stop. Removing the posted runnables below
    			// keeps results already queued by it from showing.
    			wifiScanner.interrupt();
			} catch (Exception ex) {
				
			}
    		
    		wifiScanner = null;
    	}
    	
    	handler.removeCallbacks(mapTask);
    	handler.removeCallbacks(panTask);
    	
    	overlayItems = null;
    	
    	ListView list = (ListView) findViewById(R.id.search_list);
		if (list != null) {
			list.setVisibility(View.INVISIBLE);
		}
		
	}
	
	public void submitMapSearch() {
		
		stopScanThread();
		
		TextView text = (TextView) findViewById(R.id.search_bar);
		
		LinearLayout l = (LinearLayout)findViewById(R.id.layoutSearch);
		l.requestFocus();
		
		hideKeyboardById(R.id.search_bar);
		
		if (text.getText().length() > 0) {
			
			if (mapMode == ResultAction.JUMP) {
				
				AppContext.log(">>> MAP SEARCH: " + text.getText().toString());
				
				Double lat, lng;
				lat = 0.0;
				lng = 0.0;
				
				MapView map = getMapView();
				if (map != null) {
	    			GeoPoint g = map.getMapCenter();
	    			// This converts E6 to degrees, so 37,422,000 becomes 37.422. If the map is
	    			// missing, the center stays 0, 0 and the flag passed to search is true.
	    			lat = g.getLatitudeE6() / 1000000d;
	    			lng = g.getLongitudeE6() / 1000000d;
				}
				
				ArrayList<SearchResult> results = core.getGeocoder().search(text.getText().toString().trim(), (lat == 0.0 && lng == 0.0), lat, lng);
								
				if (results.size() == 0) {
					
					
					Toast toast = Toast.makeText(this, getString(R.string.search_noresults), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
					toast.show();
					
					
				} else {

					BxService.setQuietPeriod(1000L);
					
	    			handler.removeCallbacks(checkTask);
	    			
					MapController mapController = map.getController();
					mapController.setZoom(14);
					
					// Only the first result is used.
					SearchResult r = results.get(0);
					
					// This converts degrees to E6 by truncation, so 37.4219999 gives 37,421,999.
					int latPx = (int)(r.latitude * 1E6);
			    	int lngPx = (int)(r.longitude * 1E6);
			    	GeoPoint point = new GeoPoint(latPx, lngPx);
			    	
			    	// When the search indicator is visible, the map jumps and hotspots refresh at
			    	// once. Otherwise the map animates and hands the end of the move to the
			    	// navigator's callback, if there is one.
			    	if (findViewById(R.id.search_indicatorlayout).getVisibility() == View.VISIBLE) {
			    		
			    		mapController.setCenter(point);
			    		
			    		refreshHotspots2();
			    		
				        ImageView imageView = (ImageView) findViewById(R.id.search_icon);
				        ProgressBar progressBar = (ProgressBar) findViewById(R.id.search_progress);

				        imageView.setVisibility(View.VISIBLE);
				        progressBar.setVisibility(View.INVISIBLE);
				        
			    	} else {
			    		
			    		mapController.animateTo(point, (navigator != null ? navigator.getAnimationCallback() : null));

			    	}
			    	
					if (navigator != null) {
						// Remove clusters
						navigator.clearClusters();
					}
				}
			} else if (mapMode == ResultAction.FILTER) {

				// The filter text is lowercased here and passesFilter lowercases the fields, so
				// matching ignores case.
				lastMessage = text.getText().toString().toLowerCase().trim();
				
				AppContext.log(">>> MAP FILTER: " + lastMessage);
				
				refreshHotspots2();
				
				getMapView().invalidate();

				if (navigator != null) navigator.clearClusters();
				
		        ImageView imageView = (ImageView) findViewById(R.id.search_icon);
		        ProgressBar progressBar = (ProgressBar) findViewById(R.id.search_progress);

		        imageView.setVisibility(View.VISIBLE);
		        progressBar.setVisibility(View.INVISIBLE);
				
			}
		}
		
	}

    /**
     * Checks the edit dialog in a fixed order. The first failing rule shows a toast or prompt and
     * nothing is saved. Any exception is logged and the dialog stays open.
     */
    public void btnEditHotspotOk(View v) {
        try {
            TextView txtName = (TextView) getMessageView().findViewById(R.id.txtEditHotspotName);
            TextView txtCapabilities = (TextView) getMessageView().findViewById(R.id.txtEditHotspotCapabilities);
            TextView txtSecurityKey = (TextView) getMessageView().findViewById(R.id.txtEditHotspotSecurityKey);
            TextView txtUsername = (TextView) getMessageView().findViewById(R.id.txtEditHotspotUsername);
            TextView txtAccountName = (TextView) getMessageView().findViewById(R.id.txtEditHotspotAccountName);
            TextView txtPassword = (TextView) getMessageView().findViewById(R.id.txtEditHotspotPassword);
            TextView txtAltPassword = (TextView) getMessageView().findViewById(R.id.txtEditHotspotAltPassword);

            String name = txtName.getText().toString();
            // The username falls back to the account name field, and the password to the alternate
            // password field, when the first field is empty.
            String username = txtUsername.getText().toString().length() > 0 ? txtUsername.getText().toString() : txtAccountName.getText().toString();
            String password = txtPassword.getText().toString().length() > 0 ? txtPassword.getText().toString() : txtAltPassword.getText().toString();

            if (name.length() == 0) {
                Toast.makeText(this, getString(R.string.edit_error_invalid_name), Toast.LENGTH_SHORT).show();
            } else if (password.length() > 0 && password.length() < 8  && txtCapabilities.getVisibility() != View.VISIBLE) {
                Toast.makeText(this, getString(R.string.register_password_length), Toast.LENGTH_SHORT).show();
            } else if (txtAccountName.getVisibility() == View.VISIBLE && username.length() == 0) {
                Toast.makeText(this, getString(R.string.edit_address_required), Toast.LENGTH_SHORT).show();
            } else if ((currentNetwork.type == HotspotType.USER_ADDED || currentNetwork.type == HotspotType.USER_SHARED) && password.length() == 0) {
                showMessage(getString(R.string.edit_paid_password_title), getString(R.string.edit_paid_password_message), new SimpleActionClickListener(this), new FocusFieldClickListener(this));
            } else {
                saveHotspot();
            }

        } catch (Exception ex) {
            AppContext.logException(ex);
        }
    }

    /**
     * Writes the edit dialog back to storage, updates sharing and redraws the map. Requires
     * currentNetwork to be set and the edit dialog to be showing.
     */
    public void saveHotspot() {
        TextView lblTitle = (TextView) getMessageView().findViewById(R.id.lblEditHotspotTitle);
        TextView lblAction = (TextView) getMessageView().findViewById(R.id.lblEditHotspotAction);
        TextView txtName = (TextView) getMessageView().findViewById(R.id.txtEditHotspotName);
        TextView txtCapabilities = (TextView) getMessageView().findViewById(R.id.txtEditHotspotCapabilities);
        TextView txtSecurityKey = (TextView) getMessageView().findViewById(R.id.txtEditHotspotSecurityKey);
        TextView txtUsername = (TextView) getMessageView().findViewById(R.id.txtEditHotspotUsername);
        TextView txtAccountName = (TextView) getMessageView().findViewById(R.id.txtEditHotspotAccountName);
        TextView txtPassword = (TextView) getMessageView().findViewById(R.id.txtEditHotspotPassword);
        TextView txtAltPassword = (TextView) getMessageView().findViewById(R.id.txtEditHotspotAltPassword);
        TextView txtAddress = (TextView) getMessageView().findViewById(R.id.txtEditHotspotAddress);
        CheckBox cbxShareHotspot = (CheckBox) getMessageView().findViewById(R.id.cbxEditHotspotShare);

        String title = lblTitle.getText().toString();
        ArrayList actions = new ArrayList();
        // Each ';'-separated segment of the action label becomes one action. "a;b" gives two
        // entries, and an empty label gives one empty entry.
        String[] segments = lblAction.getText().toString().split(";");

        for (String segment : segments) {
            actions.add(segment);
        }

        String name = txtName.getText().toString();
        String capabilities = txtCapabilities.getText().toString();
        String securityKey = txtSecurityKey.getText().toString();

        // Choosing the "auto" button text means no explicit key, which is stored as an empty
        // string.
        if (securityKey.equals(getString(R.string.edit_button_auto))) {
            securityKey = "";
        }

        String username = txtUsername.getText().toString().length() > 0 ? txtUsername.getText().toString() : txtAccountName.getText().toString();
        String password = txtPassword.getText().toString().length() > 0 ? txtPassword.getText().toString() : txtAltPassword.getText().toString();

        // When an account name is asked for, the login details are stored as one combined credential
        if (txtAccountName.getVisibility() == View.VISIBLE) {
            // The combined credential replaces the plain password in everything saved below.
            password = core.getConnector().buildCredentials(username, password, capabilities, securityKey, "");
        }

        String address = txtAddress.getText().toString();

        // Stays the network's own id unless a user hotspot is saved below. It is later used to
        // focus the map pin.
        Long originalId = currentNetwork.id;

        // Only user hotspots have an editable address that can move their pin.
        if (currentNetwork.type == HotspotType.USER_ADDED || currentNetwork.type == HotspotType.USER_SHARED || currentNetwork.type == HotspotType.USER_IMPORTED) {
            if (!address.equals(currentNetwork.address)) {
                AppContext.logDebug("Check if address has a location");

                try {
                    ArrayList results = core.getGeocoder().findLocations(address, false, currentNetwork.latitude, currentNetwork.longitude);

                    if (results.size() > 0) {
                        AppContext.logDebug("Address has a location: " + Double.toString(((SearchResult) results.get(0)).latitude) + ", " + Double.toString(((SearchResult) results.get(0)).longitude));

                        // The MAX_VALUE start means a network with no coordinates (0,0) always
                        // takes the geocoded position.
                        Long distance = Long.MAX_VALUE;

                        if (currentNetwork.latitude != 0.0 || currentNetwork.longitude != 0.0) {
                            core.getGeocoder();

                            distance = GeoUtils.distanceMeters(currentNetwork.latitude, currentNetwork.longitude, ((SearchResult) results.get(0)).latitude, ((SearchResult) results.get(0)).longitude);

                            AppContext.logDebug("Distance of user-added hotspot to address: " + distance.toString() + "m");
                        }

                        // The pin only moves when the address resolves more than 100 m away. A
                        // result 40 m off keeps the current position.
                        if (distance > 100) {
                            currentNetwork.latitude = ((SearchResult) results.get(0)).latitude;
                            currentNetwork.longitude = ((SearchResult) results.get(0)).longitude;

                            AppContext.logDebug("Move map pin for user-added hotspot to address");

                            if (activeShare != null) {
                                // The shared entry is moved too, so it keeps matching the
                                // hotspot's new position.
                                core.getHotspotManager().moveHotspot(activeShare.network, activeShare.domain, currentNetwork.latitude, currentNetwork.longitude, 100L);
                            }
                        }
                    }
                } catch (Exception ex) {

                }
            }

            // Returns the id under which the user hotspot was stored, which replaces originalId.
            originalId = core.getSettings().saveUserHotspot(currentNetwork.type, title, address, currentNetwork.venueName, currentNetwork.venueCategory, actions, name, password, core.getHotspotManager().resolveSourceType(currentNetwork.sourceType), currentNetwork.latitude, currentNetwork.longitude, 100L, 0L, currentNetwork.accessFee, currentNetwork.phone, currentNetwork.website, currentNetwork.openHours, currentNetwork.city, currentNetwork.region, currentNetwork.postalCode, currentNetwork.country, currentNetwork.rating, currentNetwork.reviewCount, currentNetwork.addedBy, currentNetwork.captureTime, true);
        }

        if (cbxShareHotspot.isChecked()) {
            // When a share is active, its domain and position are used instead of the network's
            // own.
            if (activeShare != null) {
                core.getSettings().addSharedHotspot(currentNetwork.networks, activeShare.domain, activeShare.latitude, activeShare.longitude, currentNetwork.expiration, false, 0);
            } else {
                core.getSettings().addSharedHotspot(currentNetwork.networks, currentNetwork.domain, currentNetwork.latitude, currentNetwork.longitude, currentNetwork.expiration, false, 0);
            }

            // Syncing only happens while connected to a network the manager already knows.
            if (core.getConnector().isConnected() && core.getHotspotManager().isHotspotKnown(core.getSettings().getCurrentNetwork(), core.getSettings().getCurrentDomain(), 0.0, 0.0)) {
                core.getSettings().syncHotspots();
            }
        } else {
            if (activeShare != null) {
                core.getHotspotManager().removeSharedHotspot(currentNetwork.networks, activeShare != null ? activeShare.domain : currentNetwork.domain, currentNetwork.latitude, currentNetwork.longitude);
            } else {
                core.getHotspotManager().removeSharedHotspot(currentNetwork.networks, activeShare != null ? activeShare.domain : currentNetwork.domain, currentNetwork.latitude, currentNetwork.longitude);
            }
        }

        dismissDialog();

        if (!core.getConnector().isConnected() && !core.getSettings().isScanDisabled()) {
            startScan();
        }

        // A zero delay runs the update on the next pass of the main loop rather than inside this
        // call.
        handler.postDelayed(stopTask, 0L);
        refreshHotspots2();
        
        refreshHotspots3();

        if (navigator != null) {
            navigator.clearItems();
            // Pins are looked up by their id rendered as text.
            navigator.setFocusByTitle(originalId.toString(), false);
        }

        resetState();
    }

    /**
     * Offers connection durations for a hotspot. The share's domain takes precedence over the
     * network's when picking the id passed on. A null network shows a connection-failed message
     * instead.
     */
    public void showHotspotOptions(SpotSettings net, SpotGroup share) {
        if (net != null) {
            String masterId = "";

            if (share != null) {
                masterId = share.domain;
            } else if (net != null) {
                masterId = net.domain;
            }

            ArrayList durationValues = new ArrayList();
            // The listener receives these three choices in this order: 1 hour, 1 day, until
            // cancelled.
            durationValues.add(getString(R.string.connect_options_1_hour));
            durationValues.add(getString(R.string.connect_options_1_day));
            durationValues.add(getString(R.string.connect_options_until_cancelled));

            String notes = "";
            ArrayList devices = core.getHotspotManager().getDevices(masterId);

            for (Object deviceObj : devices) {
                DeviceRecord record = (DeviceRecord) deviceObj;

                // One exclusive device is enough to show the note, so the loop stops at the first.
                if (record.exclusive) {
                    notes = getString(R.string.signin_notes_exclusive);
                    break;
                }
            }

            showDropdown(getString(R.string.connect_options_title), getString(R.string.connect_options_description), getString(R.string.connect_options_label), notes, getString(R.string.connect_options_remember_label), durationValues, new ConnectWithDurationClickListener(this, masterId, share, net));
        } else {
            showMessage2(getString(R.string.connect_options_connection_failed_title), getString(R.string.connect_options_connection_failed_description), new ConnectionOptionClickListener(this));
        }
    }

    /**
     * Reloads hotspots into the map. With sourceOnly, the shared entries of every user hotspot are
     * removed first. With detailsOnly, details are refreshed after the main refresh.
     */
    public void refreshHotspots(Boolean sourceOnly, Boolean detailsOnly) {
        if (navigator != null) {
            navigator.clearItems();
        }

        if (sourceOnly) {
            for (SpotSettings current : (Collection<SpotSettings>) core.getHotspotManager().getHotspots().values()) {
                if (current.type == HotspotType.USER_ADDED || current.type == HotspotType.USER_SHARED || current.type == HotspotType.USER_IMPORTED) {
                    // Coordinates of 0,0 are passed here rather than each hotspot's own position.
                    core.getHotspotManager().removeSharedHotspot(current.networks, current.domain, Double.valueOf(0.0), Double.valueOf(0.0));
                }
            }
        }

        core.getHotspotManager().refresh(sourceOnly, detailsOnly);

        if (detailsOnly) {
            core.getHotspotManager().refreshDetails();
        }
    }

    public void clearAllData() {
        core.getHistory().clear();
        core.getHotspotManager().clearHotspots();
        core.getHotspotManager().clearDevices();
    }

    /**
     * Opens the feedback form when either a network or a share is given. Both are stored for the
     * send handler, even when both are null and nothing is shown.
     */
    public void showFeedbackForm(SpotSettings net, SpotGroup share) {
        currentNetwork = net;
        activeShare = share;

        if (currentNetwork != null || activeShare != null) {
            View body = inflateView(R.layout.dialog_send_hotspot_feedback);

            TextView txtName = (TextView) body.findViewById(R.id.txtSendHotspotFeedbackName);
            txtName.setText(getUserName());

            TextView txtEmail = (TextView) body.findViewById(R.id.txtSendHotspotFeedbackEmail);
            txtEmail.setText(getAccountEmail());

            bindTextWatcher((EditText) body.findViewById(R.id.txtSendHotspotFeedbackEmail));

            TextView txtSubject = (TextView) body.findViewById(R.id.txtSendHotspotFeedbackSubject);
            txtSubject.setOnClickListener(new SendFeedbackSubjectClickListener(this));

            showDialog(getString(R.string.send_feedback_title), body);
        }
    }

    /**
     * Each ';'-separated entry of the subject resource has the form "title:value", and only the
     * part after the first colon is listed. An entry without a colon throws; the error is logged
     * and no list appears.
     */
    public void btnSendHotspotFeedbackSubject(View v) {
        try {
            ArrayList subjects = new ArrayList();
            String[] pairs = getString(R.string.send_feedback_subject_titles_and_values).split(";");

            for (String pair : pairs) {
                subjects.add(pair.split(":")[1]);
            }

            showTitledList(getString(R.string.newtwork_history_titlebar_title), subjects, new SplitPairDialogListener(this, pairs));
        } catch (Exception ex) {
            AppContext.logException(ex);
        }
    }


    public void btnSendHotspotFeedbackCancel(View v) {
        try {
            dismissDialog();
        } catch (Exception ex) {
            AppContext.logException(ex);
        }
    }


    /**
     * Validation runs in order: name, email presence, email format, subject, then comments. The
     * first failure shows a toast and keeps the dialog open.
     */
    public void btnSendHotspotFeedbackSend(View v) {
        try {
            TextView txtName = (TextView) getMessageView().findViewById(R.id.txtSendHotspotFeedbackName);
            TextView txtEmail = (TextView) getMessageView().findViewById(R.id.txtSendHotspotFeedbackEmail);
            TextView txtType = (TextView) getMessageView().findViewById(R.id.txtSendHotspotFeedbackType);
            TextView txtSubject = (TextView) getMessageView().findViewById(R.id.txtSendHotspotFeedbackSubject);
            TextView txtComments = (TextView) getMessageView().findViewById(R.id.txtSendHotspotFeedbackComments);
            String name = txtName.getText().toString().trim();
            String email = txtEmail.getText().toString().trim();
            String reasonId = txtType.getText().toString().trim();
            String subject = txtSubject.getText().toString().trim();
            String comments = txtComments.getText().toString().trim();
            String[] pairs = getString(R.string.send_feedback_subject_titles_and_values).split(";");

            if (name.length() == 0) {
                Toast.makeText(this, getString(R.string.feedback_name_required), Toast.LENGTH_SHORT).show();
            } else if (email.length() == 0) {
                Toast.makeText(this, getString(R.string.feedback_email_required), Toast.LENGTH_SHORT).show();
            } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                Toast.makeText(this, getString(R.string.feedback_verify_email), Toast.LENGTH_SHORT).show();
            } else if (subject.length() == 0) {
                Toast.makeText(this, getString(R.string.feedback_subject_required), Toast.LENGTH_SHORT).show();
            } else if (subject.equals(pairs[pairs.length - 1].split(":")[1]) && comments.length() == 0) {
                Toast.makeText(this, getString(R.string.feedback_comments_required), Toast.LENGTH_SHORT).show();
            } else {
                dismissDialog();

                // The network name is the first of the network's names, else the share's network,
                // else empty.
                String network = currentNetwork != null && currentNetwork.networks.size() > 0 ? (String) currentNetwork.networks.get(0) : activeShare != null ? activeShare.network : "";
                String domain = currentNetwork != null ? currentNetwork.domain : activeShare.domain;
                Double lat = currentNetwork != null ? currentNetwork.latitude : activeShare.latitude;
                Double lon = currentNetwork != null ? currentNetwork.longitude : activeShare.longitude;
                // Without a network there is no capture time, so 0 is sent.
                Long captureTime = currentNetwork != null ? currentNetwork.captureTime.longValue() : 0L;

                // The type field must hold integer text. Otherwise parseInt throws after the
                // dialog is already dismissed, and the error is only logged. The message body is
                // sent as "<name> (<email>) - <comments>".
                core.getHotspotManager().sendFeedback(network, domain, lat, lon, captureTime, name, email, Integer.parseInt(reasonId), subject, name + " (" + email + ") - " + comments);
                showMessage2(getString(R.string.send_feedback_sent_title), getString(R.string.send_feedback_success_message), new SendMessageClickListener(this, subject, comments));
            }
        } catch (Exception ex) {
            AppContext.logException(ex);
        }
    }


    /**
     * Shows the loading dialog before starting the task; the task is expected to close it.
     */
    public void sendLog(String contents) {
        AppContext.logDebug("Send log");
        showLoadingDialog();

        SendLogTask task = new SendLogTask(this, contents);
        task.execute();
    }


    public String getUserName() {
        return core.getSettings().getStoredName();
    }

    /**
     * The stored email wins. Otherwise the first Google account with a non-empty name is used. If
     * reading accounts throws, the stored email is returned.
     */
    public String getAccountEmail() {
        String email = core.getSettings().getStoredEmail();

        try {
            if (email.length() == 0) {
                AccountManager accountManager = AccountManager.get(this);
                Account[] accounts = accountManager.getAccountsByType("com.google");

                for (Account a : accounts) {
                    if (a.name.length() == 0) {
                        continue;
                    }

                    return a.name;
                }
            }
        } catch (Exception ex) {

        }

        return email;
    }

    // Returns the first Google account whose name starts with the given prefix, or an empty string
    public String findGoogleAccount(String hint) {
        String email = "";

        try {
            if (email.length() == 0) {
                AccountManager accountManager = AccountManager.get(this);
                Account[] accounts = accountManager.getAccountsByType("com.google");

                for (Account a : accounts) {
                    // An empty hint matches every non-empty account name.
                    if (a.name.length() == 0 || !a.name.startsWith(hint))
                    {
                        continue;
                    }

                    return a.name;
                }
            }
        } catch (Exception ex) {

        }

        return email;
    }
    

    /**
     * currentTitle keeps the field's text as it was when the watcher was attached.
     */
    public void bindTextWatcher(EditText field) {
        currentTitle = field.getText().toString();
        field.addTextChangedListener(new FormattingTextWatcher(this, field));
    }

    /**
     * An empty account token means signed out. Register and login are then shown, while logout and
     * change password, with their dividers, are hidden; signed in shows the opposite set.
     */
    public void showAccountView() {
        loadView(R.id.dryAccount, R.layout.account);
        showChildView(findViewById(R.id.dryAccount), currentView);
        
        TextView lblAccountTitle = (TextView) findViewById(R.id.lblAccountTitle);
        TextView lblAccountName = (TextView) findViewById(R.id.lblAccountName);

        if (core.getSettings().getAccountToken().length() == 0) {
            lblAccountTitle.setText(R.string.account_information_title);
            lblAccountName.setVisibility(View.GONE);
            findViewById(R.id.btnAccountRegister).setVisibility(View.VISIBLE);
            findViewById(R.id.btnAccountLogin).setVisibility(View.VISIBLE);
            findViewById(R.id.btnAccountLogout).setVisibility(View.GONE);
            findViewById(R.id.dividerAccountLogout).setVisibility(View.GONE);
            findViewById(R.id.btnAccountChangePassword).setVisibility(View.GONE);
            findViewById(R.id.dividerAccountChangePassword).setVisibility(View.GONE);
        } else {
            lblAccountTitle.setText(R.string.myaccount_understanding);
            lblAccountName.setText(core.getSettings().getAccountName());
            lblAccountName.setVisibility(View.VISIBLE);
            findViewById(R.id.btnAccountRegister).setVisibility(View.GONE);
            findViewById(R.id.btnAccountLogin).setVisibility(View.GONE);
            findViewById(R.id.btnAccountLogout).setVisibility(View.VISIBLE);
            findViewById(R.id.dividerAccountLogout).setVisibility(View.VISIBLE);
            findViewById(R.id.btnAccountChangePassword).setVisibility(View.VISIBLE);
            findViewById(R.id.dividerAccountChangePassword).setVisibility(View.VISIBLE);
        }

        // When this check passes for the threshold, the scroll area is re-laid full width and
        // centered horizontally.
        if (isNotLargeScreen(highSignalThreshold)) {
            ScrollView scroll = (ScrollView) findViewById(R.id.scrollAccountContents);
            RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layout.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            scroll.setLayoutParams(layout);
        }
    }

    public void btnAccountRegister(View v) {
        try {
            showRegisterDialog();
        } catch (Exception ex) {
            AppContext.logException(ex);
        }
    }

    public void btnAccountLogin(View v) {
        try {
            showLoginDialog();
        } catch (Exception ex) {
            AppContext.logException(ex);
        }
    }

    public void btnAccountChangePassword(View v) {
        try {
            showChangePasswordDialog();
        } catch (Exception ex) {
            AppContext.logException(ex);
        }
    }

    public void btnAccountLogout(View v) {
        try {
            confirmSignOut();

        } catch (Exception ex) {
            AppContext.logException(ex);
        }
    }

    public void showLoginDialog() {
        View body = inflateView(R.layout.sign_in);

        EditText txtEmail = (EditText) body.findViewById(R.id.txtSignInEmail);
        TextView txtPassword = (TextView) body.findViewById(R.id.txtSignInPassword);

        ToggleButton tbtnPassword = (ToggleButton) body.findViewById(R.id.tbtnSignInPassword);
        tbtnPassword.setChecked(false);
        tbtnPassword.setOnClickListener(new SecondPasswordVisibilityToggleListener(this));

        txtEmail.setText(getAccountEmail());
        bindTextWatcher((EditText) txtEmail);

        showDialog(getString(R.string.sign_in_title), body);
    }

    /**
     * Email and password are trimmed before the emptiness checks, so whitespace-only input is
     * rejected.
     */
    public void btnLoginOk(View v) {
        try {
            TextView txtEmail = (TextView) getMessageView().findViewById(R.id.txtSignInEmail);
            TextView txtPassword = (TextView) getMessageView().findViewById(R.id.txtSignInPassword);
            String email = txtEmail.getText().toString().trim();
            String password = txtPassword.getText().toString().trim();

            if (email.length() == 0) {
                Toast.makeText(this, getString(R.string.sign_in_email_required), Toast.LENGTH_SHORT).show();
            } else if (password.length() == 0) {
                Toast.makeText(this, getString(R.string.sign_in_password_required), Toast.LENGTH_SHORT).show();
            } else {
                showLoadingDialog();

                LoginTask task = new LoginTask(this, email, password);
                task.execute();
            }
        } catch (Exception ex) {
            AppContext.logException(ex);
        }
    }

    /**
     * A connection offers to restore from backup. Otherwise allowSidebarAnim chooses between the
     * intro and the account view.
     */
    public void handleAccountState(Boolean isConnected) {
        if (isConnected) {
            showMessage(getString(R.string.firstsignin_welcome), getString(R.string.firstsignin_restore_from_backup), new RestoreBackupClickListener(this), new SkipRestoreClickListener(this));
        } else if (allowSidebarAnim) {
            continueToIntro();
        } else {
            showAccountView();
        }
    }

    public void btnLoginForgot(View v) {
        try {
            // The current dialog's title is saved before dismissing, so cancelling the reset can
            // return to the dialog it came from.
            TextView lblTitle = (TextView) dialog2.findViewById(R.id.lblDialogTitle);
            forgotEmail = lblTitle.getText().toString();

            dismissDialog();

            View body = inflateView(R.layout.forgot_password);
            EditText txtEmail2 = (EditText) body.findViewById(R.id.txtSignInEmail);

            txtEmail2.setText(getAccountEmail());
            bindTextWatcher((EditText) txtEmail2);

            showDialog(getString(R.string.forgot_password_title), body);
        } catch (Exception ex) {
            AppContext.logException(ex);
        }
    }


    public void btnForgotPasswordOk(View v) {
        try {
            TextView txtEmail = (TextView) getMessageView().findViewById(R.id.txtSignInEmail);
            String email = txtEmail.getText().toString().trim();

            if (email.length() == 0) {
                Toast.makeText(this, getString(R.string.forgot_password_name_required), Toast.LENGTH_SHORT).show();
            } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                Toast.makeText(this, getString(R.string.forgot_password_validate_email), Toast.LENGTH_SHORT).show();
            } else {
                showLoadingDialog();

                ForgotPasswordTask task = new ForgotPasswordTask(this, email);
                task.execute();
            }
        } catch (Exception ex) {
            AppContext.logException(ex);
        }
    }
    

    /**
     * The dialog reopened depends on the saved title: sign in or change password. Any other title
     * just closes the reset dialog.
     */
    public void btnForgotPasswordCancel(View v) {
        try {
            dismissDialog();

            if (forgotEmail.equals(getString(R.string.sign_in_title))) {
                showLoginDialog();
            } else if (forgotEmail.equals(getString(R.string.change_password_title))) {
                showChangePasswordDialog();
            }
        } catch (Exception ex) {
            AppContext.logException(ex);
        }
    }


    /**
     * Prefills registration from the stored name and account email, with an empty password.
     */
    public void showRegisterDialog() {
        showVerifyDialog(getUserName(), getAccountEmail(), "");
    }

    public void showVerifyDialog(String name, String email, String password) {
        View body = inflateView(R.layout.register_verify);

        TextView txtName = (TextView) body.findViewById(R.id.txtRegisterName);
        EditText txtEmail = (EditText) body.findViewById(R.id.txtRegisterEmail);
        TextView txtPassword = (TextView) body.findViewById(R.id.txtRegisterPassword);

        ToggleButton tbtnPassword = (ToggleButton) body.findViewById(R.id.tbtnRegisterPassword);
        tbtnPassword.setChecked(false);
        tbtnPassword.setOnClickListener(new PasswordVisibilityListener(this));

        txtName.setText(name);
        txtEmail.setText(email);
        bindTextWatcher((EditText) txtEmail);
        txtPassword.setText(password);

        showDialog(getString(R.string.register_first_verify_title), body);
    }

    /**
     * After validation, the values are shown again in a greyed, read-only dialog for the user to
     * confirm before registering.
     */
    public void btnRegisterVerify(View v) {
        try {
            TextView txtName = (TextView) getMessageView().findViewById(R.id.txtRegisterName);
            TextView txtEmail = (TextView) getMessageView().findViewById(R.id.txtRegisterEmail);
            TextView txtPassword = (TextView) getMessageView().findViewById(R.id.txtRegisterPassword);
            String name = txtName.getText().toString().trim();
            String email = txtEmail.getText().toString().trim();
            String password = txtPassword.getText().toString().trim();

            if (name.length() == 0) {
                Toast.makeText(this, getString(R.string.register_name_required), Toast.LENGTH_SHORT).show();
            } else if (email.length() == 0) {
                Toast.makeText(this, getString(R.string.register_email_required), Toast.LENGTH_SHORT).show();
            } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                Toast.makeText(this, getString(R.string.register_verify_email), Toast.LENGTH_SHORT).show();
            } else if (password.length() == 0) {
                Toast.makeText(this, getString(R.string.register_password_required), Toast.LENGTH_SHORT).show();
            } else {
                dismissDialog();

                View body = inflateView(R.layout.register_recheck);

                TextView txtName2 = (TextView) body.findViewById(R.id.txtRegisterName);
                TextView txtEmail2 = (TextView) body.findViewById(R.id.txtRegisterEmail);
                TextView txtPassword2 = (TextView) body.findViewById(R.id.txtRegisterPassword);

                txtName2.setEnabled(false);
                txtName2.setTextColor(Color.parseColor("#808080"));
                txtEmail2.setEnabled(false);
                txtEmail2.setTextColor(Color.parseColor("#808080"));
                txtPassword2.setEnabled(false);
                txtPassword2.setTextColor(Color.parseColor("#808080"));

                ToggleButton tbtnPassword2 = (ToggleButton) body.findViewById(R.id.tbtnRegisterPassword);
                tbtnPassword2.setChecked(false);
                tbtnPassword2.setOnClickListener(new PasswordVisibilityToggleListener2(this));

                txtName2.setText(name);
                txtEmail2.setText(email);
                txtPassword2.setText(password);

                showDialog(getString(R.string.register_first_recheck_title), body);
            }
        } catch (Exception ex) {
            AppContext.logException(ex);
        }
    }

    /**
     * While the first-run panel is visible, confirmation goes to the first-time registration path.
     * Otherwise the confirmed values are checked again before registering.
     */
    public void btnRegisterYes(View v) {
        try {
            dismissDialog();

            View firstRun = findViewById(R.id.pnlRegisterIntro);

            if (firstRun != null && firstRun.getVisibility() == View.VISIBLE) {
                btnRegisterFirstTime(v);
            } else {
                TextView txtName = (TextView) getMessageView().findViewById(R.id.txtRegisterName);
                TextView txtEmail = (TextView) getMessageView().findViewById(R.id.txtRegisterEmail);
                TextView txtPassword = (TextView) getMessageView().findViewById(R.id.txtRegisterPassword);
                String name = txtName.getText().toString().trim();
                String email = txtEmail.getText().toString().trim();
                String password = txtPassword.getText().toString().trim();

                if (name.length() == 0) {
                    Toast.makeText(this, getString(R.string.register_name_required), Toast.LENGTH_SHORT).show();
                } else if (email.length() == 0) {
                    Toast.makeText(this, getString(R.string.register_email_required), Toast.LENGTH_SHORT).show();
                } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    Toast.makeText(this, getString(R.string.register_verify_email), Toast.LENGTH_SHORT).show();
                } else if (password.length() == 0) {
                    Toast.makeText(this, getString(R.string.register_password_required), Toast.LENGTH_SHORT).show();
                } else {
                    showLoadingDialog();

                    RegistrationTask task = new RegistrationTask(this, name, email, password);
                    task.execute();
                }
            }
        } catch (Exception ex) {
            AppContext.logException(ex);
        }
    }


    /**
     * During first run this only closes the dialog. Otherwise the editable form reopens with the
     * trimmed values so they can be corrected.
     */
    public void btnRegisterNo(View v) {
        try {
            dismissDialog();

            View firstRun = findViewById(R.id.pnlRegisterIntro);

            if (firstRun != null && firstRun.getVisibility() == View.VISIBLE) {
                return;
            }

            TextView txtName = (TextView) getMessageView().findViewById(R.id.txtRegisterName);
            TextView txtEmail = (TextView) getMessageView().findViewById(R.id.txtRegisterEmail);
            TextView txtPassword = (TextView) getMessageView().findViewById(R.id.txtRegisterPassword);

            showVerifyDialog(txtName.getText().toString().trim(), txtEmail.getText().toString().trim(), txtPassword.getText().toString().trim());

        } catch (Exception ex) {
            AppContext.logException(ex);
        }
    }


    /**
     * Changing the password requires a stored account token. Without one, a notice is shown
     * instead.
     */
    public void showChangePasswordDialog() {
        if (core.getSettings().getAccountToken().length() == 0) {
            showNotice(getString(R.string.myaccount_must_be_signed_in));
        } else {
            View body = inflateView(R.layout.change_password);

            ToggleButton tbtnPassword = (ToggleButton) body.findViewById(R.id.tbtnChangePasswordPassword);
            tbtnPassword.setChecked(false);
            tbtnPassword.setOnClickListener(new PasswordToggleListener(this));

            ToggleButton tbtnPassword2 = (ToggleButton) body.findViewById(R.id.tbtnChangePasswordPassword2);
            tbtnPassword2.setChecked(false);
            tbtnPassword2.setOnClickListener(new ConfirmPasswordToggleListener(this));

            showDialog(getString(R.string.change_password_title), body);
        }
    }

	private static HashMap valueCache = null;
	private static HashMap lookupCache = null;
	private Boolean isClosing = false;
	Long mediumDelay = 400L;
	private ArrayList itemList = new ArrayList<>();
	String currentName = "";
	ArrayList resultList = null;
	private Long refreshInterval = 20000L;

	public void confirmSignOut() {
		
		if (core.settings().getAccountName().length() == 0) {
			showMessage(getString(R.string.account_backup_msg));
		} else {
			showMessage2(getString(R.string.account_signout_msg), getString(R.string.action_yes), new SignOutClickListener(this));
		}
	}

	public void btnChangePasswordOk(View v) {
		try {
			TextView passwordView = (TextView)getMessageView().findViewById(R.id.messageChangePasswordPasswordValue);
			TextView newPasswordView = (TextView)getMessageView().findViewById(R.id.messageChangePasswordNewPasswordValue);
			final String password = passwordView.getText().toString().trim();
			final String newPassword = newPasswordView.getText().toString().trim();

			if (password.length() == 0) {
				Toast.makeText(this, getString(R.string.signin_message_password_empty), Toast.LENGTH_SHORT).show();
			} else if (newPassword.length() == 0) {
				Toast.makeText(this, getString(R.string.signin_message_new_password_empty), Toast.LENGTH_SHORT).show();
			} else {
				showLoadingDialog();
				new ChangePasswordTask(this, password, newPassword).execute(); 
			}
		} catch (Exception e) {
			AppContext.reportError(e);
		}
	}

	public void btnAccountBackup(View v) {
		try {
			showMessage2(getString(R.string.account_backup_prompt), getString(R.string.action_continue), new BackupClickListener(this));
		} catch (Exception e) {
			AppContext.reportError(e);
		}
	}

	public void btnAccountRestore(View v) {
		try {
			showMessage2(getString(R.string.account_restore_prompt), getString(R.string.account_restore_continue), new RestoreClickListener2(this));
		} catch (Exception e) {
			AppContext.reportError(e);
		}
	}

	public String importAccountSettings() {
		String info = "";

		try {
			JSONObject jsonObject = new JSONObject();

			info = core.accountBackup().restore(jsonObject);
			if (info.length() == 0) { 
				if (jsonObject.length() > 0) {
					info = getString(R.string.account_restore_success);

					core.settings().setDistanceUnit(jsonObject.getString("dis").equals(Language.ENGLISH.toString()) ? Language.ENGLISH : Language.METRIC);
					core.notifications().setLevel(jsonObject.getString("not").equals(NotificationService.LEVEL_DEFAULT.toString()) ? NotificationService.LEVEL_DEFAULT : NotificationService.TYPE_CALL);
					core.notifications().setActive(false);
					core.signIn().setNotify(jsonObject.getString("sig").equals("true") ? true : false);
					core.settings().setAvoid(jsonObject.getString("avo").equals("true") ? true : false);

					BxService.refresh(context);

					setRefreshState(true, true);
				} else {
					info = getString(R.string.account_no_settings);
				}
			}
		} catch (Exception e) {
			AppContext.logException(e, Boolean.valueOf(false));
		}

		return info;
	}

	public void refreshPreferencesView() {
		loadView(R.id.preferencesContainer, R.layout.preferences_layout);
		showChildView(findViewById(R.id.preferencesContainer), currentView);

		if (isNotLargeScreen(highSignalThreshold)) { 
			ScrollView preferencesScrollViewContainer = (ScrollView)findViewById(R.id.preferencesScrollViewContainer);
			RelativeLayout.LayoutParams preferencesTextViewContentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			preferencesTextViewContentParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			preferencesScrollViewContainer.setLayoutParams(preferencesTextViewContentParams);
		}

		TextView distanceHeader = (TextView)findViewById(R.id.preferencesDistanceHeader);
		TextView notificationsHeader = (TextView)findViewById(R.id.preferencesNotificationsHeader);
		TextView notificationsText = (TextView)findViewById(R.id.preferencesNotificationsText);
		ImageButton notificationsImageRight = (ImageButton)findViewById(R.id.preferencesNotificationsImageRight);
		TextView wifiEnablingHeader = (TextView)findViewById(R.id.preferencesWifiEnablingHeader);
		TextView wifiEnablingText = (TextView)findViewById(R.id.preferencesWifiEnablingText);
		ImageButton wifiEnablingImageRight = (ImageButton)findViewById(R.id.preferencesWifiEnablingImageRight);
		TextView signInHeader = (TextView)findViewById(R.id.preferencesSignInHeader);
		TextView signInText = (TextView)findViewById(R.id.preferencesSignInText);
		ImageButton signInImageRight = (ImageButton)findViewById(R.id.preferencesSignInImageRight);
		TextView goodSignalText = (TextView)findViewById(R.id.preferencesGoodSignalText);
		TextView shareText = (TextView)findViewById(R.id.preferencesShareText);

		String shareInfo = "";
		shareInfo = shareInfo + "";

		shareInfo = shareInfo + getString(R.string.mi_status_on) + ": " + (core.status().isConnected() ? getString(R.string.action_ok) : getString(R.string.action_cancel));
		shareInfo = shareInfo + "\n" + getString(R.string.mi_status_off) + ": " + (core.status().isRegistered() ? getString(R.string.action_ok) : getString(R.string.action_cancel));

		distanceHeader.setText(core.settings().getDistanceUnit() == Language.ENGLISH ? R.string.distance_value_miles : R.string.distance_value_km);
		notificationsHeader.setVisibility(!isWifiEnabled ? View.GONE : View.VISIBLE);
		notificationsText.setVisibility(!isWifiEnabled ? View.GONE : View.VISIBLE);
		notificationsImageRight.setVisibility(!isWifiEnabled ? View.GONE : View.VISIBLE);
		if (core.notifications().getLevel().intValue() >= NotificationService.LEVEL_DEFAULT.intValue()) {
			notificationsText.setText(core.notifications().isActive() ? R.string.notifications_from_open : R.string.notifications_from_api_19);
		} else {
			notificationsText.setText(R.string.notifications_from);
		}
		wifiEnablingHeader.setVisibility(!isGpsEnabled ? View.GONE : View.VISIBLE);
		wifiEnablingText.setVisibility(!isGpsEnabled ? View.GONE : View.VISIBLE);
		wifiEnablingImageRight.setVisibility(!isGpsEnabled ? View.GONE : View.VISIBLE);
		wifiEnablingText.setText(core.settings().isWifiEnablingOn() ? R.string.wifi_enabling_on : R.string.wifi_enabling_off);
		signInHeader.setVisibility(!isSoundOn ? View.GONE : View.VISIBLE);
		signInText.setVisibility(!isSoundOn ? View.GONE : View.VISIBLE);
		signInImageRight.setVisibility(!isSoundOn ? View.GONE : View.VISIBLE);
		signInText.setText(core.signIn().isNotify() ? R.string.preferences_signin_notify_yes : R.string.preferences_signin_notify_no);
		goodSignalText.setText(core.settings().isGoodSignalOn() ? R.string.good_signal_on : R.string.good_signal_off);
		shareText.setText(shareInfo);

		distanceHeader.setOnClickListener(new DistanceClickListener(this));
		notificationsText.setOnClickListener(new NotificationsClickListener(this));
		wifiEnablingText.setOnClickListener(new WifiEnablingRowClickListener(this));
		signInText.setOnClickListener(new SignInRowClickListener(this));
		goodSignalText.setOnClickListener(new GoodSignalRowClickListener(this));
		shareText.setOnClickListener(new ShareInfoClickListener(this));
	}

	public void btnPreferencesDistance(View v) {
		try {			
			ArrayList<String> choices = new ArrayList<String>();

			choices.add(getString(R.string.distance_value_miles));
			choices.add(getString(R.string.distance_value_km));

			showTitledList(getString(R.string.distance_title), choices, new DistanceChoiceListener(this, choices));
		} catch (Exception e) {
			AppContext.reportError(e);
		}
	}

	public void btnPreferencesNotifications(View v) {
		try {					
			
			ArrayList<String> choices = new ArrayList<String>();

			choices.add(buildTitleItem(getString(R.string.notifications_from_api_19), getString(R.string.notifications_from_api_19_description)));
			choices.add(buildTitleItem(getString(R.string.notifications_from), getString(R.string.notifications_from_description)));

			showTitledList(getString(R.string.notifications_title), choices, new NotificationsChoiceListener(this));
		} catch (Exception e) {
			AppContext.reportError(e);
		}
	}

	public void btnPreferencesWifiEnabling(View v) {
		try {					
			ArrayList<String> choices = new ArrayList<String>();

			choices.add(buildTitleItem(getString(R.string.wifi_enabling_on), getString(R.string.wifi_enabling_on_description)));
			choices.add(buildTitleItem(getString(R.string.wifi_enabling_off), getString(R.string.wifi_enabling_off_description)));

			showTitledList(getString(R.string.wifi_enabling_title), choices, new WifiEnablingChoiceListener(this));
		} catch (Exception e) {
			AppContext.reportError(e);
		}
	}

	public void btnPreferencesSignIn(View v) {
		try {					
			
			ArrayList<String> choices = new ArrayList<String>();

			choices.add(buildTitleItem(getString(R.string.preferences_signin_notify_yes), getString(R.string.preferences_signin_notify_yes_description)));
			choices.add(buildTitleItem(getString(R.string.preferences_signin_notify_no), getString(R.string.preferences_signin_notify_no_description)));

			showTitledList(getString(R.string.preferences_signin_notify_title), choices, new SignInChoiceListener(this));
		} catch (Exception e) {
			AppContext.reportError(e);
		}
	}

	public void btnPreferencesGoodSignal(View v) {
		try {					
			
			ArrayList<String> choices = new ArrayList<String>();

			choices.add(buildTitleItem(getString(R.string.good_signal_on), getString(R.string.good_signal_on_description)));
			choices.add(buildTitleItem(getString(R.string.good_signal_off), getString(R.string.good_signal_off_description)));

			showTitledList(getString(R.string.good_signal_title), choices, new GoodSignalChoiceListener(this));
		} catch (Exception e) {
			AppContext.reportError(e);
		}
	}

	public void btnLocationServices(View v) {
		try {
			startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
		} catch (Exception e) {
			AppContext.reportError(e);
		}
	}

	

	public void showExpirationRow(SpotSettings hotspot, SpotGroup share) {
		currentHotspot2 = hotspot;
		currentShare = share;
		currentExpiration = hotspot.expiration;
		View messageView = inflateView(R.layout.share_expiration_layout);
		TextView expirationText = (TextView)messageView.findViewById(R.id.shareHotspotExpirationValue);
		ImageButton expirationImageRight = (ImageButton)messageView.findViewById(R.id.shareHotspotExpirationImageRight);

		// A hotspot received through a share keeps its expiration and cannot be changed
		if ((hotspot.type.intValue()==HotspotType.SHARED) && (hotspot.expiration<Long.MAX_VALUE)) {
			expirationText.setText(formatRemaining(hotspot.expiration));
			expirationText.setEnabled(false);
			expirationImageRight.setEnabled(false);
		}
		else expirationText.setOnClickListener(
				new ExpirationClickListener(this)
				);

		showDialog("", messageView);
	}

	public void btnShareHotspotExpiration(View v) {
		try {
			ArrayList<String> choices = new ArrayList<String>();

			choices.add(getString(R.string.expiration_value_1h));
			choices.add(getString(R.string.expiration_value_24h));
			choices.add(getString(R.string.expiration_value_48h));
			choices.add(getString(R.string.expiration_value_7days));
			choices.add(getString(R.string.expiration_value_forever));
			if (core.settings().isTestMode() ) choices.add("5 minutes");

			showTitledList(getString(R.string.expiration_title), choices, new ExpirationChoiceListener(this, choices));
		} catch (Exception e) {
			AppContext.reportError(e);
		}
	}

	public void btnShareHotspotMessage(View v) {
		try {
			dismissDialog();
			shareHotspot(currentHotspot2, currentShare, currentExpiration, false);		
		} catch (Exception e) {
			AppContext.reportError(e);
		}
	}

	public void btnShareHotspotQrCode(View v) {
		try {
			dismissDialog();
			shareHotspot(currentHotspot2, currentShare, currentExpiration, true);		
		} catch (Exception e) {
			AppContext.reportError(e);
		}
	}

	public void shareHotspot(SpotSettings hotspot2, SpotGroup share, Long expiration, Boolean showQrCode) {
		String title = getString(R.string.share_hotspot_subject);
		Integer type = HotspotType.NETWORK;
		String hotspotName = "";
		String network = "";
		String address = "";
		Double latitude = 0.0;
		Double longitude = 0.0;
		Long profileId = 0L;
		String shortInstructions = "";
		Long shareExpiration = expiration;

		if (hotspot2 != null) {
			type = hotspot2.type;
			shortInstructions = hotspot2.name;
			hotspotName = hotspot2.ssid;
			network = core.hotspots().decryptKey(hotspot2.encryptedKey);
			network = core.credentials().isComposite(network) ?
					core.credentials().compose("", "", core.credentials().getIdentity(network), core.credentials().getPassword(network), "")
					: network;
			address = hotspot2.address.length() > 0 ?
					hotspot2.address :
						hotspot2.altAddress.length() > 0 ?
								hotspot2.altAddress :
									"";
					profileId = hotspot2.profileId;
					latitude = hotspot2.latitude;
					longitude = hotspot2.longitude;

					AppContext.debug("Existing expiration: " + AppContext.formatDate(hotspot2.expiration, false));
					shareExpiration = Math.min(hotspot2.expiration, expiration);
		} else if (share != null) {
			shortInstructions = share.name;
			hotspotName = share.name;
			address = share.address.length() > 0 ?
					share.address :
						share.altAddress.length() > 0 ?
								share.altAddress :
									"";
					latitude = share.latitude;
					longitude = share.longitude;

					shareExpiration = expiration;
		}

		String shareUrl = "";
		if (shortInstructions.length() > 0) {
			
			if ( (type.intValue() == HotspotType.NETWORK) || (type.intValue() == HotspotType.PERSONAL) || (type.intValue() == HotspotType.SHARED) ) {
				try {
					AppContext.debug("Share expiration: " + AppContext.formatDate(shareExpiration, false));

					title += " \"" + shortInstructions + "\"";
					if (!shortInstructions.equalsIgnoreCase(hotspotName)) title += " (" + hotspotName + ")";
					if (address.length() > 0) title += " " + address;

					shareUrl = "netshare://share.netshare.example?" + buildShareUrl(shortInstructions, hotspotName, network, address, latitude, longitude, shareExpiration);
				}  catch (Exception e) {
					AppContext.logException(e, Boolean.valueOf(false));
					shareUrl = "";
				}
			} else { 

				shareUrl = getString(R.string.share_hotspot_message);
				shareUrl = shareUrl.replace("(1)", "\"" + shortInstructions + "\"" + (address.length() > 0 ? (" (" + address.replace("\n", ", ") + ")") : ""));

				SessionInfo site = core.hotspots().getLink("hotspotinfo");
				if (site != null)
					shareUrl = shareUrl.replace("(2)", site.token + profileId.toString());
				else shareUrl = shareUrl.replace("(2)", "www.netshare.example");

				SessionInfo store = core.hotspots().getLink("playstore");
				if (store != null)
					shareUrl = shareUrl.replace("(3)", store.token);
				else shareUrl = shareUrl.replace("(3)", "play.google.com");
			}
		}

		if (shareUrl.length() > 0) {
			if (showQrCode) { 
				Bitmap bm;

				try {
					bm = new QrCodeGenerator(shareUrl, null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), 1000).encodeAsBitmap();

					
					View qrcode = findViewById(R.id.qrcode);
					ImageView qrcodeImage = (ImageView)findViewById(R.id.qrcode_image);

					if ((qrcode != null) && (qrcodeImage != null)) {
						qrcodeImage.setImageBitmap(bm);

						qrcode.setVisibility(View.VISIBLE);
						qrcode.bringToFront();

						
						qrcode.setOnClickListener(new QrCodeCloseListener(this));
					}
				} catch (Exception e) {
					AppContext.logException(e, Boolean.valueOf(false));
					showMessage(getString(R.string.share_hotspot_error));
				} 
			} else {
				try {
					
					Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
					shareIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);

					ArrayList<Uri> uris = new ArrayList<Uri>();
					String qrCodePath = saveQrCodeFile(shareUrl);

					if (qrCodePath.length() > 0) {
						// Climb from the external storage root back up to the filesystem root
						String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath();
						String rootDir2 = rootDir + (new String(new char[rootDir.replaceAll("[^/]", "").length()]).replace("\0", "/..") );

						File qrCodeFile = new File(qrCodePath.contains("/data/") ? (rootDir2 + qrCodePath) : qrCodePath);

						AppContext.debug("Attach qrcode file: " + Uri.fromFile(qrCodeFile));

						if (qrCodeFile.exists()) {
							uris.add(Uri.fromFile(qrCodeFile));
						} else {
							AppContext.debug("Unable to get qrcode file: " + qrCodePath);
						}
					} else AppContext.debug("No qrcode file");
					shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

					
					startActivity(Intent.createChooser(shareIntent, getString(R.string.share_hotspot_chooser_title)));
				} catch (Exception e) {
					AppContext.logException(e, Boolean.valueOf(false));
					showMessage(getString(R.string.share_hotspot_error));
				}
			}

		} else {
			showMessage(getString(R.string.share_hotspot_no_data));
		}
	}

	public String buildShareUrl(String wifiName, String hotspotName, String network, String address, Double latitude, Double longitude, Long expiration) {
		String val = "";
		String rval = "";

		val += 	"nam=" + URLEncoder.encode(wifiName) + "&" + 
		"sid=" + URLEncoder.encode(hotspotName) + "&" + 
		"key=" + URLEncoder.encode(network) + "&" + 
		"add=" + URLEncoder.encode(address) + "&" +
		"lat=" + latitude.toString() + "&" +
		"lng=" + longitude.toString() + "&" + 
		"exp=" + expiration.toString();

		rval = prefixKey + AesCipher.encrypt(shareKey, val) + shareSuffix;

		return rval;
	}

	public Boolean isShareLink(String text2) {
		
		return decodeShare(text2).length() > 0 ? true : false;
	}

	public String saveQrCodeFile(String text2) {
		String path = "";

		try {
			FileOutputStream fos = null;
			BufferedOutputStream bos = null;
			String dir = AppContext.getStorageDir() + "/" + AppContext.getContext().getPackageName();
			path = dir + "/" + getString(R.string.share_hotspot_subject) + ".png";

			Bitmap bm;

			bm = new QrCodeGenerator(text2, null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), 1000).encodeAsBitmap();
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
			byte[] byteArray = (byte[])stream.toByteArray();

			
			File pngFile = new File(path);
			if (pngFile.exists()) pngFile.delete();
			try {
				fos = new FileOutputStream(path);
				bos = new BufferedOutputStream(fos);
				bos.write(byteArray, 0, byteArray.length);
				bos.flush();
			} finally {
				if (bos != null) bos.close();
				if (fos != null) fos.close();
			}

			if (!path.contains("/")) path = AppContext.getContext().getFilesDir().toString() + "/" + path;
		} catch (FileNotFoundException e) {
			AppContext.log("EXCEPTION: " + AppContext.describe(e), false);
			path = "";
		} catch (IOException e) {
			AppContext.log("EXCEPTION: " + AppContext.describe(e), false);
			path = "";
		} catch (Exception e) {
			AppContext.log("EXCEPTION: " + AppContext.describe(e), false);
			path = "";
		}

		return path;
	}

	// The share payload is the encrypted text between the prefix and suffix markers
	public String decodeShare(String text) {
		
		text = text.replace(" ", "");
		text = text.replace("\n", "");

		int shareStart = text.indexOf(prefixKey);
		int shareEnd = text.lastIndexOf(shareSuffix);

		if ((shareStart >= 0) && (shareEnd >= shareStart)) {
			String shareText = text.substring(shareStart+prefixKey.length(), shareEnd);

			try {
				shareText = AesCipher.decrypt(shareKey, shareText);
			} catch (Exception e) {
				AppContext.debug("Unable to decrypt share");
				shareText = "";
			}
			return shareText;
		} else {
			return "";
		}
	}

	public void handleShareLink(String text2) {
		try {
			String shareLink = decodeShare(text2);
			if (shareLink.length() == 0) {
				AppContext.debug("Share does not contain prefix/suffix");
			} else {
				AppContext.debug("Share: " + AppContext.maskForLog(shareLink));

				ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE); 
				if (clipboard.hasText() && isShareLink(clipboard.getText().toString())) {
					clipboard.setText("");
				}

				
				shareParams = new HashMap();
				String params[] = shareLink.split("&");
				for (String s : params) {
					String name = s.substring(0, s.indexOf("="));
					String value = s.substring(s.indexOf("=")+1);
					try {
						
						value = URLDecoder.decode(value);
					} catch (Exception e) {
					}
					shareParams.put(name, value);
				}
				currentExpiration = Long.MAX_VALUE;
				if (shareParams.containsKey("exp")) currentExpiration = Long.parseLong((String)shareParams.get("exp"));

				if (currentExpiration < (AppContext.currentTime() + (1 * 60 * 1000))) {
					AppContext.debug("Share has expired");
					allowMessage = false;
					showMessage(getString(R.string.share_hotspot_message_expiration_has_expired));
				} else {
					AppContext.debug("Share expiration: " + AppContext.formatDate(currentExpiration, false));

					SpotSettings hotspot2 = core.hotspots().find("", (String)shareParams.get("sid"), Double.parseDouble((String)shareParams.get("lat")), Double.parseDouble((String)shareParams.get("lng")), 0L);

					
					if ((hotspot2 != null) && (currentExpiration < hotspot2.expiration)) {
						currentExpiration = hotspot2.expiration;
						AppContext.debug("Existing expiration: " + AppContext.formatDate(currentExpiration, false));
					}
					String shortDesc = (String)shareParams.get("nam");
					String shortExp = getString(R.string.share_hotspot_message_expiration) + " " + formatRemaining(currentExpiration);
					String longDesc = (((String)shareParams.get("nam")).equalsIgnoreCase((String)shareParams.get("sid"))) ? "" : (String)shareParams.get("sid");
					longDesc = longDesc + ((longDesc.length() > 0) ? ("\n") : "") + (((String)shareParams.get("add")).length() > 0 ? (String)shareParams.get("add") : "");
					longDesc = longDesc + ((longDesc.length() > 0) ? ("\n") : "") + shortExp;

					View messageView = inflateView(R.layout.share_hotspot_layout);
					TextView shortDescriptionView = (TextView)messageView.findViewById(R.id.shareHotspotLayoutShortDescription);
					shortDescriptionView.setText(shortDesc);
					TextView longDescriptionView = (TextView)messageView.findViewById(R.id.shareHotspotLayoutLongDescription);
					longDescriptionView.setText(longDesc);

					showDialog("", messageView);
				}
			} 
		} catch (Exception e) {
			AppContext.reportError(e);
		}
	}

	public String formatRemaining(Long remaining) {

		String output = getString(R.string.forever);

		// remaining is an absolute expiry time, and Long.MAX_VALUE means no expiry, which shows as
		// "forever". Otherwise the time left is floored to whole minutes.
		if(remaining < Long.MAX_VALUE) {
			remaining = remaining - AppContext.currentTime();
	        NumberFormat nf = NumberFormat.getInstance();
	        nf.setMaximumFractionDigits(0);

			Double value = Math.floor(remaining / 60000.0);
			// Less than one whole minute, including an expiry already passed, is shown as "1
			// minute".
			if(value < 1) {
				output = "1 " + getString(R.string.minute);
			}
			else if(value < 2) {
				output = nf.format(value) + " " + getString(R.string.minute);
			}
			else if(value < 60) {
				output = nf.format(value) + " " + getString(R.string.minutes);
			}
			else if(value < 120) {
				// The unit is chosen from the floored minutes, but the count is divided and then
				// rounded to whole numbers. For example, 200 minutes gives 3.33, shown as "3
				// hours", and 3000 minutes gives 2.08, shown as "2 days".
				output = nf.format(value / 60) + " " + getString(R.string.hour);
			}
			else if(value < 24*60) {
				output = nf.format(value / 60) + " " + getString(R.string.hours);
			}
			else if(value < 2*24*60) {
				output = nf.format(value / (24*60)) + " " + getString(R.string.day);
			}
			else {
				output = nf.format(value / (24*60)) + " " + getString(R.string.days);
			}
		}
		return output;
	}
	
	/**
	 * shareParams must hold "lat" and "lng" as decimal strings. Otherwise parseDouble throws
	 * before anything is saved, although the dialog is already dismissed.
	 */
	public void btnReceiveHotspotShare(View v) {
		
		//Close the dialog
		dismissDialog();

		//Save the admission
		AppContext.log("Preparing to add share " + (String)shareParams.get("sid") + " " +
					  Double.parseDouble((String)shareParams.get("lat")) + "," +
					  Double.parseDouble((String)shareParams.get("lng")));
    	Long assetId = 0L;
		//See if this device is pre-authorized
		NetworkRecord network = core.getServer().findNetwork("?", (String)shareParams.get("sid"), Double.parseDouble((String)shareParams.get("lat")), Double.parseDouble((String)shareParams.get("lng")), 100L);
		if(network != null) {
			AppContext.log("Preapproved found, certainty " + network.certainty.toString());
		}
		else {
			AppContext.log("Preapproved not found");
		}

		// An existing network is reused only when its certainty reaches HotspotType.MIN_CERTAINTY.
		// Otherwise a new SHARED hotspot is stored that expires at currentExpiration.
		if((network == null) || (network.certainty < HotspotType.MIN_CERTAINTY)) {
	        assetId = core.getHotspots().addHotspot(
						HotspotType.SHARED, 
						(String)shareParams.get("nam"), 
						(String)shareParams.get("add"), 
						"", 
						false, 
						"", 
						(String)shareParams.get("sid"), 
						(String)shareParams.get("key"), 
						"", 
						Double.parseDouble((String)shareParams.get("lat")), 
						Double.parseDouble((String)shareParams.get("lng")), 
						0L, 
						0L,
						0L,
						0L,
						0L,
						0L,
						0F,
						"",
						0L,
						0F,
						"",
						currentExpiration,
						0L,
						0L,
			            true);
		}
		else {
	    	//Use the existing share
			assetId = network.id;
		}

		AppContext.log("Preapproved share " + assetId.toString());

		//Not associated yet: run the hide task right away
		if(!core.getWifi().isAssociated()) {
			// Removing before posting leaves a single pending hideTask. A delay of 0 runs it on
			// the next pass of the handler's queue, not inline.
			handler.removeCallbacks(hideTask);
			handler.postDelayed(hideTask, 0L);
		}

		if(!core.getWifi().isAvailable((String)shareParams.get("sid"))) {
			showMessage(getString(R.string.tip_not_available));
		}
		else {
			//Notify user
			showMessage(getString(R.string.tip_connect), "", new ShareAcceptListener(this, assetId));
		}
	}
	
	public void btnShareApp(View v) {
		
		try {
	    	String message = getString(R.string.app_invite);
	    	SessionInfo session = core.getServer().getSessionInfo("playstore");
	    	// When no "playstore" session exists, the built-in store link fills the "(1)"
	    	// placeholder instead.
	    	if(session != null) {
	    		message = message.replace("(1)", session.token);
	    	}
	    	else {
	    		message = message.replace("(1)", "play.google.com/store/apps/details?id=com.rallerix.spotwifi");
	    	}

	        //Share via the standard chooser
			try {
				Intent share = new Intent(android.content.Intent.ACTION_SEND);        
				share.setType("text/plain");
				share.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_share_title));
				share.putExtra(android.content.Intent.EXTRA_TEXT, message);
				startActivity(Intent.createChooser(share, getString(R.string.app_share)));
			}
			catch(Exception e) {
				showMessage(getString(R.string.dlg_no_share));
			}
		} catch (Exception e) {
			AppContext.logException(e);
		}
	}
	
	public void showContactDialog() {

		View view = inflateView(R.layout.contact_dialog);
		
		//Pre-fill name and the email address
		((TextView)view.findViewById(R.id.textContactName)).setText(getUserName());
		((TextView)view.findViewById(R.id.textContactEmail)).setText(getAccountEmail());
		// The watcher is attached to the pre-filled email field.
		bindTextWatcher((EditText)view.findViewById(R.id.textContactEmail));
		
		//Show the dialog
		showDialog(getString(R.string.app_contact_title), view);
	}
	
	public void btnContactUsCancel(View v) {
		
		try {
			//Cancel Dialog
			dismissDialog();
		} catch (Exception e) {
			AppContext.logException(e);
		}
	}
	
	public void btnContactUsSend(View v) {

		try {
			// The fields are read from the message view before dismissDialog, which runs only
			// after validation passes.
			TextView textName = (TextView)getMessageView().findViewById(R.id.textContactName);
			TextView textEmail = (TextView)getMessageView().findViewById(R.id.textContactEmail);
			TextView textMessage = (TextView)getMessageView().findViewById(R.id.textContactMessage);
			String name = textName.getText().toString().trim();
			String email = textEmail.getText().toString().trim();
			String message = textMessage.getText().toString().trim();
			
			//Validate
			if(name.length() == 0) {
				Toast.makeText(this, getString(R.string.message_name), Toast.LENGTH_SHORT).show();
			}
			else if(email.length() == 0) {
				Toast.makeText(this, getString(R.string.message_email), Toast.LENGTH_SHORT).show();
			}
			else if(!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches())  {
				Toast.makeText(this, getString(R.string.message_email_invalid), Toast.LENGTH_SHORT).show();
			}
			else if(message.length() == 0) {
				Toast.makeText(this, getString(R.string.message_message), Toast.LENGTH_SHORT).show();
			}
			else {
				//Dismiss the dialog
				dismissDialog();
				
				//Log the action
				core.getServer().logEvent("", "", 0.0, 0.0, 0L, name, email, 100, "", name + " (" + email + ") - " + message);
				core.getServer().sendFeedback(name, email, "", message, "", false);

				//Ask to upload the log file
				showMessage2(getString(R.string.tip_feedback_log), getString(R.string.tip_upload), new ContactSendListener(this, message));
			}
		} catch (Exception e) {
			AppContext.logException(e);
		}
	}

	public void btnSendUsYourLog(View v) {
		

		showMessage2(getString(R.string.tip_feedback_upload1), getString(R.string.tip_upload1), new SendLogListener(this));
	}
	
	public void populateSettings() {

		String[] mobile_values = new String[] {"", "", "", "", "", "", ""};
		String[] usage_labels = new String[] {"Lifetime:", "YTD:", "MTD:", "WTD:", "Today:", "This Hour:"};
		String[] wifi_values = new String[] {"", "", "", "", "", "", ""};

		//Show the main panel if hidden
		loadView(R.id.content_layout_id, R.layout.settings_panel);
		showChildView(findViewById(R.id.content_layout_id), currentView);
		
		//Perform state initialization for all widgets
		CheckBox checkBox = (CheckBox)findViewById(R.id.checkBoxSettingsFastScan);
		// Fast scan counts as on only when the interval is exactly 5000 ms. Any other interval
		// leaves the box unchecked.
		checkBox.setChecked(core.getScanner().getScanInterval() == 5000L);
		checkBox.setOnClickListener(new FastScanToggleListener(this));

		//Perform state setting for all widgets
		checkBox = (CheckBox)findViewById(R.id.checkBoxSettingsOfflineMode);
		checkBox.setChecked(core.getOptions().isOfflineMode());
		checkBox.setOnClickListener(new OfflineModeToggleListener(this));

		checkBox = (CheckBox)findViewById(R.id.checkBoxSettingsPowerSavingMode);
		// Power saving is shown as on only at NotificationService.LEVEL_HIGH.
		checkBox.setChecked(core.getOptions().getPowerLevel() == NotificationService.LEVEL_HIGH);
		checkBox.setOnClickListener(new PowerSaveToggleListener(this));
		
		checkBox = (CheckBox)findViewById(R.id.checkBoxSettingsShowNotifications);
		checkBox.setChecked(core.getOptions().isNotificationsEnabled());
		checkBox.setOnClickListener(new NotifyToggleListener(this));

		checkBox = (CheckBox)findViewById(R.id.checkBoxSettingsShowHelpOnMap);
		checkBox.setChecked(clustersVisible);
		checkBox.setOnClickListener(new HideHelpToggleListener(this));
		
		checkBox = (CheckBox)findViewById(R.id.checkBoxSettingsSilentUpdates);
		checkBox.setChecked(core.getAppUpdater().isSilentUpdates());
		checkBox.setOnClickListener(new AutoUpdateToggleListener(this));

		checkBox = (CheckBox)findViewById(R.id.checkBoxSettingsDebugLog);
		checkBox.setChecked(core.getAccount().isDebugLog());
		checkBox.setOnClickListener(new DebugLogToggleListener(this));
		
		checkBox = (CheckBox)findViewById(R.id.checkBoxSettingsBackgroundScan);
		checkBox.setChecked(core.getConnectivity().isBackgroundScan());
		checkBox.setOnClickListener(new BackgroundScanToggleListener(this));
		
		checkBox = (CheckBox)findViewById(R.id.checkBoxSettingsHotspotAlerts);
		checkBox.setChecked(core.getAccount().isHotspotAlerts());
		checkBox.setOnClickListener(new HotspotAlertToggleListener(this));
		
		checkBox = (CheckBox)findViewById(R.id.checkBoxSettingsAutoConnect);
		checkBox.setChecked(core.getHotspots().isAutoConnect());
		checkBox.setOnClickListener(new AutoConnectToggleListener(this));
		
		checkBox = (CheckBox)findViewById(R.id.checkBoxSettingsMapLayer);
		checkBox.setChecked(core.getMapSettings().isLayerEnabled());
		checkBox.setOnClickListener(new MapLayerToggleListener(this));
		
		checkBox = (CheckBox)findViewById(R.id.checkBoxSettingsMobileNetwork);
		checkBox.setChecked(core.getConnectivity().isMobileNetworkEnabled());
		checkBox.setOnClickListener(new CellularToggleListener(this));
		
		TextView textView = (TextView)findViewById(R.id.textSettingsServer);
		textView.setText(core.getAccount().getServerUrl());
		textView.setOnClickListener(new ServerLabelClickListener(this));
		
		//Gather mobile and WiFi usage totals for the various metering periods
		for(BandwidthSample sample : (ArrayList<BandwidthSample>)core.getServer().getUsageStats()) {
			// Only samples with index 0 count toward the totals; all others are skipped.
			if(sample.index == 0) {
				for(KeyedValue keyedValue : (ArrayList<KeyedValue>)sample.values) {
		    		if(keyedValue.key.equalsIgnoreCase("MOBILE")) {
		    			// Bytes for a period are megabytes times 1,000,000 plus bytes, less
		    			// baseline. For example, megabytes 3, bytes 250000 and baseline 50000 give
		    			// 3,200,000 bytes. sample.period indexes the 7-slot arrays, so it must be
		    			// in 0..6 or this throws.
		    			mobile_values[sample.period] = AppContext.formatBytes((keyedValue.value * 1000000L) + keyedValue.end - keyedValue.start);
		    		}
		    		else if(keyedValue.key.equalsIgnoreCase("WIFI")) {
		    			wifi_values[sample.period] = AppContext.formatBytes((keyedValue.value * 1000000L) + keyedValue.end - keyedValue.start);
		    		}
		    	}
			}
		}
		String usage = "";
		// Only periods 0..5 have labels, so a value stored at period 6 is never shown. A period
		// with no sample shows as an empty string on each side of the slash.
		for(int i=0;i<6;i++) {
			usage += "<b>" + usage_labels[i] + "</b> " + mobile_values[i] + " / " + wifi_values[i] + "<br />";
		}
		TextView textUsage = (TextView)findViewById(R.id.textSettingsUsage);
		// This trims the final "<br />" (6 characters), so the text does not end with a blank
		// line.
		if(usage.endsWith("<br />")) {
			usage = usage.substring(0, usage.length() - 6);
		}
		textUsage.setText(Html.fromHtml(usage), TextView.BufferType.SPANNABLE);

		usage  = "<b>Network:</b> " + core.getMobileNetwork().getOperator() + "<br />";
		usage += "<b>Connection:</b> " + core.getMobileNetwork().getConnection() + " (" + AppContext.formatNetworkType(core.getMobileNetwork().getNetworkType()) + ")<br />";
		usage += "<b>ID:</b> " + core.getMobileNetwork().getCellId() + "<br />";
		usage += "<b>RSSI:</b> " + Integer.toString(core.getMobileNetwork().getRssi()) + "dBm<br />";
		TextView textNetworkInfo = (TextView)findViewById(R.id.textSettingsNetworkInfo);
		if(usage.endsWith("<br />")) {
			usage = usage.substring(0, usage.length() - 6);
		}
		textNetworkInfo.setText(Html.fromHtml(usage), TextView.BufferType.SPANNABLE);
		
		String wifiInfo = "";
        if(!core.getWifi().isEnabled()) {
			wifiInfo += "<b>Wifi:</b> Disabled<br />";
        	wifiInfo += "<b>Associated:</b> None<br />";
        }
        else {
			wifiInfo += "<b>Wifi:</b> Enabled<br />";
			wifiInfo += "<b>Associated:</b> ";
			wifiInfo += (core.getWifi().isAssociated() ? "\"" + core.getWifi().getSsid() + "\"" : "None");
			wifiInfo += "<br />";
			wifiInfo += "<b>RSSI:</b> ";
			wifiInfo += (core.getWifi().isAssociated() ? core.getWifi().getRssi().toString() + "dBm" : "None");
			wifiInfo += "<br />";
			wifiInfo += "<b>Scan:</b><br />";
			ArrayList scanResults = core.getWifi().getScanResults(false);
			if(scanResults.size() > 0) {
				for(NetworkEntry network : (ArrayList<NetworkEntry>)scanResults) {
					wifiInfo += "-  <b>" + network.bssid + "</b> " + network.level + "dBm " + network.ssid + " Ch" + network.channel + "<br />";
				}
			}
			else {
	        	wifiInfo += "None<br />";
			}
        }
		TextView textWiFiInfo = (TextView)findViewById(R.id.textSettingsWiFiInfo);
		if(wifiInfo.endsWith("<br />")) {
			wifiInfo = wifiInfo.substring(0, wifiInfo.length() - 6);
		}
		textWiFiInfo.setText(Html.fromHtml(wifiInfo), TextView.BufferType.SPANNABLE);
	}

	public void btnDevelopmentSendLog(View view) {
		
		//Report the event
		AppContext.log(">>> SEND LOG");

		//Send the log
		sendLog("");
	}

	public void btnDevelopmentViewLog(View view) {
		
		//Report the event
		AppContext.log(">>> VIEW LOG");

		//Show Progress Dialog
		showLoadingDialog();
		new DevelopmentLogTask(this).execute();
	}
	
	public void btnFilterLog(View view) {
		
		try {
			showInput("Filter the Log", "Filter", "", bannerUrl, new LogFilterListener(this));
		} catch (Exception e) {
			AppContext.logException(e);
		}
	}

	public void btnDevelopmentServer(View view) {
		try {
			//Build a server list
			ArrayList servers = new ArrayList();
			String[] domains = new String[]{"api", "dogfood", "apix"};
			servers.add(buildTitleItem("Production", "https://" + domains[0] + ".spotservice.example/spotwifi.php"));
			servers.add(buildTitleItem("Dogfood", "http://" + domains[1] + ".spotservice.example/spotwifi.php"));
			servers.add(buildTitleItem("Development", "http://" + domains[2] + ".spotservice.example/spotwifi.php"));

			//Present server choice
			showList(servers, new ServerChoiceListener(this, servers));
		} catch (Exception e) {
			AppContext.logException(e);
		}
	}
	
	public void btnDevelopmentDashboard(View view) {
		try {
			//Get the current session info
			String session = core.getAccount().getSessionId();
			
			//Retrieve results of network action
			JSONObject data = core.getAccount().request(session);
			JSONArray items = data.getJSONArray("dsh");
			String output = "";
			for(int i=0;i<items.length();i++) {
				JSONObject item = items.getJSONObject(i);
				String nam = item.optString("nam", "");
				String cnt = item.optString("cnt", "");
				// Entries without "nam" are skipped, and a missing "cnt" shows as empty. A missing
				// "dsh" array or a failed request ends in the generic message. An empty array
				// shows an empty message.
				if(nam.length() > 0) {
					output += (output.length() > 0 ? "\n" : "") + nam + "=" + cnt;
				}
			}
			showMessage(output);
		} catch (Exception e) {
			showMessage("Unable to get dashboard.");
		}
	}

	public void btnDevelopmentRequestRange(View view) {
		try {

			//Build range choices
			ArrayList choices = new ArrayList();
			// Each label is marked "(current)" when the stored range equals the value paired with
			// it. The dialog reports the chosen position, so the order must match
			// RequestRangeChoiceListener.
			choices.add("10 mi" + (core.getHotspots().getRequestRange() == 16 ? " (current)": ""));
			choices.add("50 mi" + (core.getHotspots().getRequestRange() == 80 ? " (current)": ""));
			choices.add("100 mi" + (core.getHotspots().getRequestRange() == 160 ? " (current)": ""));
			choices.add("200 mi" + (core.getHotspots().getRequestRange() == 320 ? " (current)": ""));

			//Present option choice
			new AlertDialog.Builder(this)
				.setTitle("Request Range")
				.setAdapter(new ListItemAdapter(this, this, R.layout.list_row_image_icon, choices), new RequestRangeChoiceListener(this))
				.create()
				.show();
		} catch (Exception e) {
			AppContext.logException(e);
		}
	}

	public void btnDevelopmentSuspend(View view) {
		try {

			//Clear any existing
			if(navigator != null) {
				navigator.clear();
			}
			
			//Create choices
			ArrayList choices = new ArrayList();
			choices.add("15 Seconds");
			choices.add("30 Seconds");
			choices.add("45 Seconds");
			choices.add("1 Minute");
			choices.add("2 Minutes");

			//Present option choice
			new AlertDialog.Builder(this)
				.setTitle("Suspend")
				.setAdapter(new ListItemAdapter(this, this, R.layout.list_row_image_icon, choices), new RefreshIntervalClickListener(this))
				.create()
				.show();
		} catch (Exception e) {
			AppContext.logException(e);
		}
	}

	public void btnDevelopmentSpeedTest(View view) {
		try {
			showMessage("Speed: " + AppContext.formatSpeed(core.getConnectivity().getSpeed(), 1));
		} catch (Exception e) {
			AppContext.logException(e);
		}
	}

	public void btnDevelopmentClearFirstTimes(View view) {
		try {
			// Clearing these flags makes first-run screens and tips appear again. Setting the
			// *HelpOverlay flags to false makes the help overlays show once more.
			core.getSettingsEditor().putString("FirstTime", "");
			core.getSettingsEditor().putString("FirstTimeAcceptedTerms", "");
			core.getSettingsEditor().putString("FirstTimeRegistered", "");
			core.getSettingsEditor().putString("FirstTimeIntro", "");
			core.getSettingsEditor().putString("DontShowHomeManualScan", "");
			core.getSettingsEditor().putString("DontShowHomeAddHotspot", "");
			core.getSettingsEditor().putString("DontShowConnectAddHotspot", "");
			core.getSettingsEditor().putString("DontShowMapDownloadHotspots", "");
			core.getSettingsEditor().putString("DontShowMapDownloadingHotspots", "");
			core.getSettingsEditor().putBoolean("HomeHelpOverlay", false);
			core.getSettingsEditor().putBoolean("MapHelpOverlay", false);
			core.getSettingsEditor().putBoolean("SettingsHelpOverlay", false);
			core.getSettingsEditor().putBoolean("HelpHelpOverlay", false);
			core.setSetupComplete(false);
			core.getAssetUpdater().reset();
		} catch (Exception e) {
			AppContext.logException(e);
		}
	}

	public void btnDevelopmentClearDownloaded(View view) {
		try {
			//Ask for confirmation
			showMessage2(getString(R.string.tip_download_yn), getString(R.string.download), new StopClickListener(this));
		} catch (Exception e) {
			AppContext.logException(e);
		}
	}

	public void btnDevelopmentClearAll(View view) {
		try {
			//Ask for confirmation
			showMessage2(getString(R.string.tip_download_all), getString(R.string.download), new StartClickListener(this));
		} catch (Exception e) {
			AppContext.logException(e);
		}
	}


	public void btnDevelopmentClearFrequents(View view) {
		try {
			core.getServer().clearFrequents();
		} catch (Exception e) {
			AppContext.logException(e);
		}
	}

	public void btnDevelopmentDemoFrequents(View view) {
		try {
			// The counter is zeroed before the demo starts, so the count starts from nothing.
			demoFrequentCount = 0L;
			core.getFrequents().runDemo();
		} catch (Exception e) {
			AppContext.logException(e);
		}
	}

	public void btnDevelopmentUpdateAssets(View view) {
		try {
			//Reset and refresh the assets
			core.getAssetUpdater().reset();
			core.getAssetUpdater().update(false);
		} catch (Exception e) {
			AppContext.logException(e);
		}
	}
	
	public void btnDevelopmentFlush(View view) {
		try {
			core.getHotspots().flush();
		} catch (Exception e) {
			AppContext.logException(e);
		}
	}
	
	public void showHomePanel() {

		hideSidebar();
		View homePanelView = findViewById(R.id.homePanelView);
		View connectSection = findViewById(R.id.connectSection);
		View demoSection = findViewById(R.id.demoSection);
		View reportSection = findViewById(R.id.reportSection);
		View helpSection = findViewById(R.id.pushTabSection);
		View visibleSection = null;

		//Find the visible section, the later ones taking precedence
		if((connectSection != null) && (connectSection.getVisibility() == View.VISIBLE)) {
			visibleSection = connectSection;
		}
		if((demoSection != null) && (demoSection.getVisibility() == View.VISIBLE)) {
			visibleSection = demoSection;
		}
		if((reportSection != null) && (reportSection.getVisibility() == View.VISIBLE)) {
			visibleSection = reportSection;
		}
		if((helpSection != null) && (helpSection.getVisibility() == View.VISIBLE)) {
			visibleSection = helpSection;
		}

		//Flip close, if possible
		if((visibleSection != null) && (homePanelView.getVisibility() == View.VISIBLE)) {
			hideChildView(visibleSection, homePanelView);
			showOverlay(homePanelView, true);
		}
		//Show or possibly switch views
		else if(homePanelView.getVisibility() != View.VISIBLE) {
			
			//Show appropriate sidebar
			showOverlay(homePanelView, true);

			// The second button is selected and the menu filled before the panel is shown, so it
			// never appears empty.
			selectSecondButton();
			
			//Setup help menu list
			setupMenuList();
			
			//Now show the sidebar
			showParentView(homePanelView);
		}
		
		//Show the help overlay
		showHelpHelpOverlay();
	}
	
	private void setupMenuList() {

		ListView sidebarList = (ListView)findViewById(R.id.homePanelList);
		if(sidebarList != null) {
			// The order of the items fixes the positions HelpItemClickListener receives.
			ArrayList items = new ArrayList();
			items.add(getString(R.string.help_account));
			items.add(getString(R.string.app_contact_us));
			items.add(getString(R.string.app_rate_us));
			items.add(getString(R.string.app_share));
			items.add(getString(R.string.app_help));
			sidebarList.setAdapter(new ListItemAdapter(this, context, R.layout.list_row, items));
			sidebarList.setOnItemClickListener(new HelpItemClickListener(this));
		}
	}
	
	public void showHomeHelpOverlay() {

		View overlay;
		try {
			overlay = findViewById(R.id.homeHelpOverlay);
			if(overlay != null) {
				//Show the overlay only while its flag is cleared
				String action = "Home";
				// The default is true, so a missing key keeps the overlay hidden. Only a stored
				// false shows it, which is the value btnDevelopmentClearFirstTimes writes.
				if(core.getSettings().getBoolean(action + "HelpOverlay", true) == false) {
					//Show overlay
			        overlay.setVisibility(View.VISIBLE);
			        // Its OK hides the inner view, which a re-armed overlay shows again.
			        findViewById(R.id.helpOverlayHome).setVisibility(View.VISIBLE);
				}
				else {
					return;
				}
			}
			else {
				return;
			}
			
			try {
				Display display = getWindowManager().getDefaultDisplay(); 
				
				// On displays not reporting RGBA_8888, the overlay gets a translucent black
				// background with alpha 0xC0, about 75% opaque. If the display cannot be read, the
				// inner catch leaves the overlay visible without this background.
				if(display.getPixelFormat() != PixelFormat.RGBA_8888) {
					overlay.setBackgroundColor(0xC0000000);
				}
			}
			catch(Exception e) {
				//Unable to get window display
			}
		}
		catch (Exception e) {
			AppContext.logException(e);
		}
	}
	
	public void showMapHelpOverlay() {

		View overlay;
		try {
			overlay = findViewById(R.id.mapHelpOverlay);
			if(overlay != null) {
				//Show the overlay only while its flag is cleared
				String action = "Map";
				if(core.getSettings().getBoolean(action + "HelpOverlay", true) == false) {
					//Show overlay
			        overlay.setVisibility(View.VISIBLE);
			        findViewById(R.id.helpOverlayMap).setVisibility(View.VISIBLE);
				}
				else {
					return;
				}
			}
			else {
				return;
			}
			
			try {
				Display display = getWindowManager().getDefaultDisplay(); 
				
				if(display.getPixelFormat() != PixelFormat.RGBA_8888) {
					overlay.setBackgroundColor(0xC0000000);
				}
			}
			catch(Exception e) {
				//Unable to get window display
			}
		}
		catch (Exception e) {
			AppContext.logException(e);
		}
	}
	
	public void showSettingsHelpOverlay() {

		View overlay;
		try {
			overlay = findViewById(R.id.settingsHelpOverlay);
			if(overlay != null) {
				//Show the overlay only while its flag is cleared
				String action = "Settings";
				if(core.getSettings().getBoolean(action + "HelpOverlay", true) == false) {
					//Show overlay
			        overlay.setVisibility(View.VISIBLE);
			        findViewById(R.id.helpOverlayActions).setVisibility(View.VISIBLE);
				}
				else {
					return;
				}
			}
			else {
				return;
			}
			
			try {
				Display display = getWindowManager().getDefaultDisplay(); 
				
				if(display.getPixelFormat() != PixelFormat.RGBA_8888) {
					overlay.setBackgroundColor(0xC0000000);
				}
			}
			catch(Exception e) {
				//Unable to get window display
			}
		}
		catch (Exception e) {
			AppContext.logException(e);
		}
	}
	
	public void showHelpHelpOverlay() {

		View overlay;
		try {
			overlay = findViewById(R.id.helpHelpOverlay);
			if(overlay != null) {
				//Show the overlay only while its flag is cleared
				String action = "Help";
				if(core.getSettings().getBoolean(action + "HelpOverlay", true) == false) {
					//Show overlay
			        overlay.setVisibility(View.VISIBLE);
			        findViewById(R.id.helpOverlayHelp).setVisibility(View.VISIBLE);
				}
				else {
					return;
				}
			}
			else {
				return;
			}
			
			try {
				Display display = getWindowManager().getDefaultDisplay(); 
				
				if(display.getPixelFormat() != PixelFormat.RGBA_8888) {
					overlay.setBackgroundColor(0xC0000000);
				}
			}
			catch(Exception e) {
				//Unable to get window display
			}
		}
		catch (Exception e) {
			AppContext.logException(e);
		}
	}

	public void btnHomeHelpOverlay(View theOick) {
		
		try {
			
			// Acts only while the overlay is visible, so repeated taps do nothing; the
			// "HomeHelpOverlay" preference records that it was dismissed.
			View homeHelpOverlay = findViewById(R.id.homeHelpOverlay);
			if(homeHelpOverlay != null && homeHelpOverlay.getVisibility() == View.VISIBLE) {
				findViewById(R.id.helpOverlayHome).setVisibility(View.GONE);
				core.getEditor().putBoolean("HomeHelpOverlay", true);
				core.setPrefsChanged(false);
			}
		
		} catch(Exception e) { AppContext.logException(e); }
	}
	
	public void btnMapHelpOverlay(View theOick) {
		
		try {
			
			View mapHelpOverlay = findViewById(R.id.mapHelpOverlay);
			if(mapHelpOverlay != null && mapHelpOverlay.getVisibility() == View.VISIBLE) {
				findViewById(R.id.helpOverlayMap).setVisibility(View.GONE);
				core.getEditor().putBoolean("MapHelpOverlay", true);
				core.setPrefsChanged(false);
			}

		} catch(Exception e) { AppContext.logException(e); }
		
	}
	
	public void btnSettingsHelpOverlay(View theOick) {
		
		try {

			View settingsHelpOverlay = findViewById(R.id.settingsHelpOverlay);
			if(settingsHelpOverlay != null && settingsHelpOverlay.getVisibility() == View.VISIBLE) {
				findViewById(R.id.helpOverlayActions).setVisibility(View.GONE);
				core.getEditor().putBoolean("SettingsHelpOverlay", true);
				core.setPrefsChanged(false);
			}
			
		} catch(Exception e) { AppContext.logException(e); }
		
	}
	
	public void btnHelpHelpOverlay(View theOick) {

		try {

			View helpHelpOverlay = findViewById(R.id.helpHelpOverlay);
			if(helpHelpOverlay != null && helpHelpOverlay.getVisibility() == View.VISIBLE) {
				findViewById(R.id.helpOverlayHelp).setVisibility(View.GONE);
				core.getEditor().putBoolean("HelpHelpOverlay", true);
				core.setPrefsChanged(false);
			}
			
		} catch(Exception e) { AppContext.logException(e); }
		
	}
	
	public void showTextPage(String theTitle, String theFilePrefix) {

		clearReplacements();

		// Placeholders are filled before any page loads. A string resource of exactly "false"
		// hides its block; any other value shows it.
		putReplacement("$REGISTRATION$", (getString(R.string.registration_enabled).equals("false")) ? "none" : "block");
		putReplacement("$SUSPEND$", (getString(R.string.registration_suspend).equals("false")) ? "none" : "block");
		putReplacement("$CONTACTUS$", (getString(R.string.registration_contact).equals("false")) ? "display: none" : "");
		
		loadView(R.id.textView, R.layout.text);
		
		TextView textTitle = (TextView) findViewById(R.id.textTitle);
		if(textTitle != null) textTitle.setText(theTitle);

		showChildView(findViewById(R.id.textView), currentView);

		// The raw resource is found by name, "<prefix>_text". An unknown prefix gives id 0 from
		// getIdentifier.
		Integer anId = context.getResources().getIdentifier(theFilePrefix + "_text", "raw", context.getPackageName());
		loadPageByResId(R.id.textBody, anId, false);
		
	}
	
	public void setupTutorial() {
		
		clearReplacements();

		putReplacement("$REGISTRATION$", (getString(R.string.registration_enabled).equals("false")) ? "none" : "block");
		putReplacement("$SUSPEND$", (getString(R.string.registration_suspend).equals("false")) ? "none" : "block");
		putReplacement("$CONTACTUS$", (getString(R.string.registration_contact).equals("false")) ? "display: none" : "");

		// With the sidebar animation on, the overlay is inflated into its own parent and just made
		// visible; otherwise it slides in as a child of the current screen.
		if(allowSidebarAnim) {
			findOrInflateView(R.id.tutorialOverlay, R.layout.overlaytutorial, R.id.app_view);
		} else {
			loadView(R.id.tutorialOverlay, R.layout.overlaytutorial); 
		}
		
		if(allowSidebarAnim) {
			findViewById(R.id.tutorialOverlay).setVisibility(View.VISIBLE);
		} else {
			showChildView(findViewById(R.id.tutorialOverlay), currentView);
		}
		
		tutorialPage = 1;
		// Must stay within 1..9, the only pages the two getters below can return; past that they
		// give null and this method throws.
		tileCount = 9;
	    
	    Integer page1 = R.raw.tutorial1;
	    Integer page2 = R.raw.tutorial10;
	    Integer page3 = R.raw.tutorial12;
	    Integer page4 = R.raw.tutorial13;
	    Integer page5 = R.raw.tutorial20;
	    Integer page6 = R.raw.tutorial22;
	    Integer page7 = R.raw.tutorial23;
	    Integer page8 = R.raw.tutorial25;
	    Integer page9 = R.raw.tutorial26;
	    
		// Slots are filled in a different order from the page variables: slot 1 shows tutorial22,
		// slot 5 shows tutorial1 and slot 9 shows tutorial20.
		loadPageByResId(R.id.tutorialPage1, page6, true);
		loadPageByResId(R.id.tutorialPage2, page9, true);
		loadPageByResId(R.id.tutorialPage3, page7, true);
		loadPageByResId(R.id.tutorialPage4, page8, true);
		loadPageByResId(R.id.tutorialPage5, page1, true);
		loadPageByResId(R.id.tutorialPage6, page2, true);
		loadPageByResId(R.id.tutorialPage7, page3, true);
		loadPageByResId(R.id.tutorialPage8, page4, true);
		loadPageByResId(R.id.tutorialPage9, page5, true);

		// One gesture listener is shared by every page, but each page gets its own
		// GestureDetector.
		TutorialGestureListener tutorialGestureListener = new TutorialGestureListener(this);
	    for(int i = 1; i <= tileCount; i++) {
	    	UiGestureWebView page = getTutorialPage(i);
	    	page.setVisibility(View.INVISIBLE);
		    page.getSettings().setDefaultFontSize(15);
		    page.setGestureDetector(new GestureDetector(tutorialGestureListener));
		    ImageView pageIndicator = getTutorialIndicator(i);
		    pageIndicator.setVisibility(View.VISIBLE);
		    pageIndicator.setImageResource(R.drawable.section_indicator_inactive);
	    }
	    
	    // Every page is hidden and every indicator set inactive first, so only page 1 is visible
	    // and active after setup.
	    getTutorialPage(1).setVisibility(View.VISIBLE);
	    getTutorialIndicator(1).setImageResource(R.drawable.section_indicator_active);

		findViewById(R.id.btnTutorialLeft).setVisibility(View.INVISIBLE);
		findViewById(R.id.btnTutorialRight).setVisibility(View.VISIBLE);
		
	}

	/**
	 * Maps a 1-based page number to its web view; any number outside 1..9 returns null.
	 */
	public UiGestureWebView getTutorialPage(Integer thePage) {

		return (thePage == 1) ? (UiGestureWebView) findViewById(R.id.tutorialPage1) : 
			(thePage == 2) ? (UiGestureWebView) findViewById(R.id.tutorialPage2) : 
			(thePage == 3) ? (UiGestureWebView) findViewById(R.id.tutorialPage3) : 
			(thePage == 4) ? (UiGestureWebView) findViewById(R.id.tutorialPage4) : 
			(thePage == 5) ? (UiGestureWebView) findViewById(R.id.tutorialPage5) : 
			(thePage == 6) ? (UiGestureWebView) findViewById(R.id.tutorialPage6) : 
			(thePage == 7) ? (UiGestureWebView) findViewById(R.id.tutorialPage7) : 
			(thePage == 8) ? (UiGestureWebView) findViewById(R.id.tutorialPage8) : 
			(thePage == 9) ? (UiGestureWebView) findViewById(R.id.tutorialPage9) : null;
		
	}
	
	/**
	 * Same 1-based mapping for the page indicators; outside 1..9 returns null.
	 */
	public ImageView getTutorialIndicator(Integer thePageIndex) {
		
		return (thePageIndex == 1) ? (ImageView) findViewById(R.id.ivTutorialDots1) : 
			(thePageIndex == 2) ? (ImageView) findViewById(R.id.ivTutorialDots2) : 
			(thePageIndex == 3) ? (ImageView) findViewById(R.id.ivTutorialDots3) : 
			(thePageIndex == 4) ? (ImageView) findViewById(R.id.ivTutorialDots4) : 
			(thePageIndex == 5) ? (ImageView) findViewById(R.id.ivTutorialDots5) : 
			(thePageIndex == 6) ? (ImageView) findViewById(R.id.ivTutorialDots6) : 
			(thePageIndex == 7) ? (ImageView) findViewById(R.id.ivTutorialDots7) : 
			(thePageIndex == 8) ? (ImageView) findViewById(R.id.ivTutorialDots8) : 
			(thePageIndex == 9) ? (ImageView) findViewById(R.id.ivTutorialDots9) : null;
		
	}
	
	public void btnTutorialDone(View theClick) {
		
		try {

			// The sidebar-animation path stores "FirstTimeIntro" as "Viewed" so the intro counts
			// as seen; the other path only rewinds to page 1 and closes.
			if(allowSidebarAnim) {
				core.getEditor().putString("FirstTimeIntro", "Viewed");
				core.setPrefsChanged(false);
				showIntroIfNeeded();
			} else {
				tutorialPage = 1;
				closeTutorial();
			}
			
		} catch(Exception e) { AppContext.logException(e); }
		
	}
	
	public void btnTutorialLeft(View theClick) {
		
		try {

			if(tutorialPage > 1) {
				
				BxService.setQuietPeriod(1000L);
				
				// The outgoing and incoming views are looked up before tutorialPage changes;
				// moving the decrement above these lines would pick the wrong pages.
				UiGestureWebView animOut = getTutorialPage(tutorialPage);
				ImageView indicatorOut = getTutorialIndicator(tutorialPage);
				UiGestureWebView animIn = getTutorialPage(tutorialPage - 1);
				ImageView indicatorIn = getTutorialIndicator(tutorialPage - 1);
				
				tutorialPage--;
				
				if(tutorialPage == 1) {
					findViewById(R.id.btnTutorialLeft).setVisibility(View.INVISIBLE);
				}
				
				if(tutorialPage < tileCount) {
					findViewById(R.id.btnTutorialRight).setVisibility(View.VISIBLE);
				}

				indicatorOut.setImageResource(R.drawable.section_indicator_inactive);
				indicatorIn.setImageResource(R.drawable.section_indicator_active);

				// The current page slides right by its own width while the previous page slides in
				// from one width to the left. Both use the same duration, so they move together.
				TranslateAnimation anim = new TranslateAnimation(0, animOut.getWidth(), animOut.getTop(), animOut.getTop());
				anim.setInterpolator(new AccelerateDecelerateInterpolator());
				anim.setDuration(shortDelayMs);
				anim.setAnimationListener(new TutorialLeftAnimationListener(this, animOut));
				animOut.startAnimation(anim);
				
				anim = new TranslateAnimation(-animIn.getWidth(), 0, animIn.getTop(), animIn.getTop());
				anim.setInterpolator(new AccelerateDecelerateInterpolator());
				anim.setDuration(shortDelayMs);
				animIn.startAnimation(anim);
				
				// Made visible after its slide starts so it is not drawn at its final place for a
				// frame first.
				animIn.setVisibility(View.VISIBLE);
				
			}

			
		} catch(Exception e) { AppContext.logException(e); }
		
	}
	
	public void btnTutorialRight(View theClick) {
		
		try {

			if(tutorialPage < tileCount) {
			
				BxService.setQuietPeriod(1000L);
				
				UiGestureWebView animOut = getTutorialPage(tutorialPage);
				ImageView indicatorOut = getTutorialIndicator(tutorialPage);
				UiGestureWebView animIn = getTutorialPage(tutorialPage + 1);
				ImageView indicatorIn = getTutorialIndicator(tutorialPage + 1);
				
				tutorialPage++;
				
				if(tutorialPage > 1) {
					findViewById(R.id.btnTutorialLeft).setVisibility(View.VISIBLE);
				}
				
				if(tutorialPage == tileCount) {
					findViewById(R.id.btnTutorialRight).setVisibility(View.INVISIBLE);
				}
				
				// Stops any slide still running on the outgoing page, so a fast second tap starts
				// from a settled page.
				Animation currentAnimation = animOut.getAnimation();
				if(currentAnimation != null)
					currentAnimation.cancel();
				
				currentAnimation = animOut.getAnimation();
				if(currentAnimation != null)
					currentAnimation.cancel();
				
				indicatorOut.setImageResource(R.drawable.section_indicator_inactive);
				indicatorIn.setImageResource(R.drawable.section_indicator_active);

				// Mirror of the left move: the current page leaves toward the left and the next
				// page enters from the right.
				TranslateAnimation anim = new TranslateAnimation(0, -animOut.getWidth(), animOut.getTop(), animOut.getTop());
				anim.setInterpolator(new AccelerateDecelerateInterpolator());
				anim.setDuration(shortDelayMs);
				anim.setAnimationListener(new TutorialRightAnimationListener(this, animOut));
				animOut.startAnimation(anim);
				
				anim = new TranslateAnimation(animIn.getWidth(), 0, animIn.getTop(), animIn.getTop());
				anim.setInterpolator(new AccelerateDecelerateInterpolator());
				anim.setDuration(shortDelayMs);
				animIn.startAnimation(anim);			
			
				animIn.setVisibility(View.VISIBLE);
				
			}
			
		} catch(Exception e) { AppContext.logException(e); }
		
	}
	
	public void refreshAboutView() {
		
		loadView(R.id.aboutView, R.layout.about);

		// Terms open on top of About, so when terms are visible this goes back to About; otherwise
		// About is shown only if it is not already visible.
		View previousView = findViewById(R.id.termsOverlay);
		if (previousView == null || previousView.getVisibility() != View.VISIBLE) {
			previousView = null;
		}
		if (previousView != null) {
			hideChildView(previousView, findViewById(R.id.aboutView));
		} else if (findViewById(R.id.aboutView).getVisibility() != View.VISIBLE) {
			showChildView(findViewById(R.id.aboutView), currentView);
		}

		TextView appVersion = (TextView) findViewById(R.id.appVersion);
		TextView appDate = (TextView) findViewById(R.id.appDate);
		// Shown as "<versionName>.<buildNumber>".
		appVersion.setText(AppContext.getVersionName() + "." + AppContext.getBuildNumber());
		appDate.setText(AppContext.getBuildDate());

	}
	
	public void btnAboutTerms(View theClick) {

		try {
			showTerms();
		} catch (Exception e) { AppContext.logException(e); }
		
	}
	
	public void showTerms() {
		loadView(R.id.termsOverlay, R.layout.overlayterms);
		showChildView(findViewById(R.id.termsOverlay), currentView);
		if ("".length() > 0) {
			loadPageByUrl(R.id.terms, "", false);
		} else {
			loadPageByResId(R.id.terms, R.raw.terms, false);
		}
	}
	
	public View loadView(Integer theId, Integer theResource) {
		return findOrInflateView(theId, theResource, R.id.currentView);
	}
	
	/**
	 * Inflates theResource into theParentId only when theId is not yet in the hierarchy, so
	 * repeated calls reuse the same view. The layout must contain a view with theId, or this
	 * returns null.
	 */
	public View findOrInflateView(Integer theId, Integer theResource, Integer theParentId) {
		
		View thisView = findViewById(theId);
		if(thisView == null) {
			AppContext.log("Load view " + getResources().getResourceEntryName(theResource));
			LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			li.inflate(theResource, (ViewGroup) findViewById(theParentId));
			thisView = findViewById(theId);
		}
		
		return thisView;
	}
	
	/**
	 * Passing null resets tabs, touch overlay and sidebar but hides no screens. Any exception ends
	 * the method silently, so a missing view also skips the steps after it.
	 */
	public void showOverlay(View theOverlay, Boolean blinkTabs) {
		
		try {

			resetOverlays();
			showTouchOverlay();
			hideSidebar();
	
			hideKeyboardById(R.id.removeNameLayout);
	
			View current = theOverlay;
	
			View tutorial1 = findViewById(R.id.homeHelpOverlay);
			View tutorial2 = findViewById(R.id.mapHelpOverlay);
			View tutorial3 = findViewById(R.id.settingsHelpOverlay);
			View tutorial4 = findViewById(R.id.helpHelpOverlay);

			if(blinkTabs) {
				if(tutorial1 != current)
					deselectFirstTab();
				if(tutorial2 != current)
					deselectSecondTab();
				if(tutorial3 != current)
					selectFirstButton();
				if(tutorial4 != current)
					selectSecondButton();
			}
			
			// Hides every other overlay and screen so only the requested overlay stays on top; the
			// current screen is kept visible beneath it.
			if(current != null) {
	
				findViewById(R.id.helpOverlay).setVisibility(View.INVISIBLE);
	
				if(tutorial1 != current)
					tutorial1.setVisibility(View.INVISIBLE);

				if(tutorial2 != current)
					tutorial2.setVisibility(View.INVISIBLE);

				if(tutorial3 != current)
					tutorial3.setVisibility(View.INVISIBLE);

				if(tutorial4 != current)
					tutorial4.setVisibility(View.INVISIBLE);

				if(findViewById(R.id.signin_view) != null)
					findViewById(R.id.signin_view).setVisibility(View.INVISIBLE);

				if(findViewById(R.id.networks_view) != null)
					findViewById(R.id.networks_view).setVisibility(View.INVISIBLE);

				if(findViewById(R.id.account_view) != null)
					findViewById(R.id.account_view).setVisibility(View.INVISIBLE);
				
				if(findViewById(R.id.termsOverlay) != null)
					findViewById(R.id.termsOverlay).setVisibility(View.INVISIBLE);

				if(findViewById(R.id.share_view) != null)
					findViewById(R.id.share_view).setVisibility(View.INVISIBLE);

				if(findViewById(R.id.contact_us_view) != null)
					findViewById(R.id.contact_us_view).setVisibility(View.INVISIBLE);

				if(findViewById(R.id.aboutView) != null)
					findViewById(R.id.aboutView).setVisibility(View.INVISIBLE);

				if(findViewById(R.id.development_view) != null)
					findViewById(R.id.development_view).setVisibility(View.INVISIBLE);
				
				if(currentView != null && currentView != current) {
					currentView.setVisibility(View.VISIBLE);
				}
				
			}
			
			// Stops the pending flush, location updates and navigator work each time an overlay is
			// shown.
			handler.removeCallbacks(flushTask);
			
			if(locationOverlay != null) locationOverlay.disableMyLocation();
			
			if(navigator != null) navigator.reset(); 

			((ProgressBar) findViewById(R.id.progress)).setVisibility(View.INVISIBLE);
		
		} catch(Exception e) {}

	}

	// A newly shown screen starts without the keyboard of the previous one.
	public void onViewShown() {
		hideKeyboard(currentView);
	}

	// Pop-ups and the home menu of the screen left behind are closed before a child view slides in.
	public void prepareForChildView() {
		buttonHidePopups();
		hideHomeMenu();
	}

	// The home menu, the map's menus, its balloon and the QR code close before an overlay is shown.
	public void resetOverlays() {
		hideHomeMenu();
		if(findViewById(R.id.menu_modal_background) != null)
			findViewById(R.id.menu_modal_background).setVisibility(View.INVISIBLE);
		if(findViewById(R.id.menu_map_submenu) != null)
			findViewById(R.id.menu_map_submenu).setVisibility(View.INVISIBLE);
		if(findViewById(R.id.mapsub) != null)
			findViewById(R.id.mapsub).setVisibility(View.INVISIBLE);
		if(findViewById(R.id.qrcode) != null)
			findViewById(R.id.qrcode).setVisibility(View.GONE);
		if(navigator != null) navigator.hideBalloon();
	}

	/**
	 * Settings in the sidebar: an open settings screen goes back to the settings menu; otherwise
	 * the menu is brought up, like showHomePanel does for help.
	 */
	public void toggleNetworkPanel() {

		hideSidebar();
		View networkPanel = findViewById(R.id.NetworkPanel);

		if(networkPanel.getVisibility() == View.VISIBLE && currentView != networkPanel) {
			hideSettingsPanel();
			showOverlay(networkPanel, true);
		}
		else if(networkPanel.getVisibility() != View.VISIBLE) {
			showOverlay(networkPanel, true);
			populateMenuList();
			showParentView(networkPanel);
		}

		showSettingsHelpOverlay();
	}

	// The tutorial opened from the help menu slides back to it.
	public void closeTutorial() {
		hideChildView(findViewById(R.id.tutorialOverlay), findViewById(R.id.homePanelView));
	}

	// After a long press on the Home tab: Home, with its help overlay shown again.
	public void closeHomeHelp() {
		try {
			updateStatusView();
			showHomeHelpOverlay();
		} catch(Exception e) { AppContext.logException(e); }
	}

	// After a long press on the Map tab: the map, which shows its help overlay again.
	public void closeMapHelp() {
		try {
			showMap();
		} catch(Exception e) { AppContext.logException(e); }
	}

	public Drawable loadDrawable(Integer resource, Integer width, Integer height) { return loadResourceDrawable(resource, width, height); }

	public void loadPageByUrl(Integer viewId, String url, Boolean clear) {
		try {
			WebView wv = (WebView) findViewById(viewId);
			wv.getSettings().setJavaScriptEnabled(true);
			wv.setWebViewClient(new SpotWebViewClient(this));
			wv.loadUrl(url);
			if (clear) wv.setBackgroundColor(0);
		} catch(Exception e) { AppContext.logException(e); }
	}

	public void pauseSidebar() { handler.removeCallbacks(autoHideTask); }

	// Messages queued to show later are dropped while the activity is paused.
	public void pauseMessages() {
		handler.removeCallbacks(refreshTask3);
		handler.removeCallbacks(reloadTask);
		handler.removeCallbacks(startTask);
		handler.removeCallbacks(notifyTask);
		handler.removeCallbacks(saveTask);
	}

	public void showParentView(View theView) {
		
		BxService.setQuietPeriod(1000L);
		
		AppContext.log(">>> NAVIGATE to " + getResources().getResourceEntryName(theView.getId()) + (currentView != null ? " (from " + getResources().getResourceEntryName(currentView.getId()) : "") + ")");
		logAnalyticsEvent(getResources().getResourceEntryName(theView.getId()));

		theView.setVisibility(View.VISIBLE);
		theView.bringToFront();
		ViewHintUtils.attachHints(theView);
		onViewShown();
		
		// currentView moves to the new view before the fade; the previous view goes to the
		// animation listener.
		View parent = currentView;
		currentView = theView;
		Animation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setDuration(fadeDuration);
		anim.setStartOffset(200);
		anim.setAnimationListener(new ShowPageAnimationListener(this, parent));
		currentView.startAnimation(anim);
	}
	
	public void showChildView(View theView, View theParent) {
		showChildViewAnimated(theView, theParent, true);
	}
	
	/**
	 * Does nothing if the view is already visible, so repeated calls cannot restart the slide or
	 * log the screen twice.
	 */
	public void showChildViewAnimated(View theView, View theParent, Boolean animated) {
		prepareForChildView();

		if(theView.getVisibility() != View.VISIBLE) {
			BxService.setQuietPeriod(1000L);
			AppContext.log(">>> SHOW CHILD " + getResources().getResourceEntryName(theView.getId()) + " of " + getResources().getResourceEntryName(theParent.getId()));
			logAnalyticsEvent(getResources().getResourceEntryName(theView.getId()));
			// Resets overlays without hiding screens, because the argument is null.
			showOverlay(null, false);
			theParent.setVisibility(View.VISIBLE);
			theView.setVisibility(View.VISIBLE);
			theView.bringToFront();
			if(animated) {
				// The child slides in from the parent's right edge while the parent slides left
				// out of the way; with the 200 ms offset both finish about 800 ms after the call.
				TranslateAnimation anim = new TranslateAnimation(theParent.getWidth(), 0, theParent.getTop(), theParent.getTop());
				anim.setInterpolator(new AccelerateDecelerateInterpolator());
				anim.setDuration(shortDelayMs);
				anim.setStartOffset(200);
				theView.startAnimation(anim);
				anim = new TranslateAnimation(0, -theParent.getWidth(), theParent.getTop(), theParent.getTop());
				anim.setInterpolator(new AccelerateDecelerateInterpolator());
				anim.setDuration(shortDelayMs);
				anim.setStartOffset(200);
				theParent.startAnimation(anim);
			}
			currentView = theView;
			ViewHintUtils.attachHints(currentView);
			
			onViewShown();
		}
	}
		
	public void hideChildView(final View theView, View theParent) {
		hideChildViewAnimated(theView, theParent, true);
	}
	
	/**
	 * Does nothing unless the view is visible. Analytics logs the parent, the screen being
	 * returned to.
	 */
	public void hideChildViewAnimated(final View theView, View theParent, Boolean animated) {
		if(theView.getVisibility() == View.VISIBLE) {
			BxService.setQuietPeriod(1000L);
			AppContext.log(">>> HIDE CHILD " + getResources().getResourceEntryName(theView.getId()) + " of " + getResources().getResourceEntryName(theParent.getId()));
			logAnalyticsEvent(getResources().getResourceEntryName(theParent.getId()));
			// The animated path leaves hiding the view to its listener at the end of the slide;
			// the other path hides it at once.
			if(animated) {
				TranslateAnimation anim = new TranslateAnimation(0, theParent.getWidth(), theParent.getTop(), theParent.getTop());
				anim.setInterpolator(new AccelerateDecelerateInterpolator());
				anim.setDuration(animDuration);
				anim.setStartOffset(200);
				anim.setAnimationListener(new HideChildAnimationListener(this, theView));
				theView.startAnimation(anim);
				anim = new TranslateAnimation(-theParent.getWidth(), 0, theParent.getTop(), theParent.getTop());
				anim.setInterpolator(new AccelerateDecelerateInterpolator());
				anim.setDuration(animDuration);
				anim.setStartOffset(200);
				theParent.startAnimation(anim);		
			} else {
				theView.setVisibility(View.INVISIBLE);
			}
			// currentView moves back to the parent at once, before any slide ends.
			currentView = theParent;
			ViewHintUtils.attachHints(currentView);
		}
	}
	
	/**
	 * Returns a tinted copy of a drawable, cached per drawable id and then per color, so each pair
	 * is rendered only once. Returns null if loading or drawing fails.
	 */
	private Drawable getTintedDrawable(Integer bmpId, Integer highlightColor) {
		
		HashMap subCache;
		Drawable tintedBitmap;	
		BitmapDrawable originalDrawable;
		
		try {
			
			if(imageCache == null) {
				imageCache = new HashMap();
			}
			
			subCache = (HashMap)imageCache.get(bmpId);
			if(subCache == null) {
				subCache = new HashMap();
				imageCache.put(bmpId, subCache);
			}
			
			tintedBitmap = (BitmapDrawable)subCache.get(highlightColor);
			if(tintedBitmap != null) {
			    return tintedBitmap;
			}
		
			originalDrawable = (BitmapDrawable)loadDrawable(bmpId, 90, 90);
			
			// The original is copied onto a new ARGB_8888 bitmap so the tint is drawn on the copy
			// and the loaded drawable is left unchanged.
			Bitmap tintedImage = Bitmap.createBitmap(originalDrawable.getBitmap().getWidth(), originalDrawable.getBitmap().getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(tintedImage);
			canvas.drawBitmap(originalDrawable.getBitmap(), 0, 0, null);
			
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			// ORing in 0x30000000 sets alpha bits without clearing any. For 0x00805020 the paint
			// is 0x30805020, about 19% opaque; a color whose alpha is already 0xFF stays fully
			// opaque.
			paint.setColor(0x30000000 | highlightColor);
			paint.setXfermode(new AvoidXfermode(Color.TRANSPARENT, 255, AvoidXfermode.Mode.AVOID));
			canvas.drawRect(0, 0, originalDrawable.getBitmap().getWidth(), originalDrawable.getBitmap().getHeight(), paint);          

			tintedBitmap = new BitmapDrawable(this.getResources(), tintedImage);
		
		} catch(Exception e)  { tintedBitmap = null; AppContext.logException(e, false); return tintedBitmap; }
		
		try {
		    // The copy takes the original's bounds and is cached only after every earlier step has
		    // succeeded.
		    tintedBitmap.setBounds(originalDrawable.getBounds());
		    subCache.put(highlightColor, tintedBitmap);
		} catch(Exception e)  { AppContext.logException(e, false); }
	    return tintedBitmap;
	}

	private void selectFirstTab() {
		
		try {
			
			ImageButton anImage = (ImageButton) findViewById(R.id.firstButton);
			anImage.setSelected(true);
			anImage.setImageDrawable(getTintedDrawable(R.drawable.firstbtn, getResources().getColor(R.color.brown_highlight)));
			ImageView anEffect = (ImageView) findViewById(R.id.firstGlow);
			anEffect.setVisibility(View.VISIBLE);
			
		} catch(Exception e) { }
		
	}
	
	private void deselectFirstTab() {

		try {

			ImageButton anImage = (ImageButton) findViewById(R.id.firstButton);
			anImage.setSelected(false);
			anImage.setImageDrawable(getTintedDrawable(R.drawable.firstbtn, getResources().getColor(R.color.brown_base)));
			ImageView anEffect = (ImageView) findViewById(R.id.firstGlow);
			anEffect.setVisibility(View.GONE);
			
		} catch(Exception e) { }
		
	}
	
	private void selectSecondTab() {
		
		try {

			ImageButton anImage = (ImageButton) findViewById(R.id.secondButton);
			anImage.setSelected(true);
			anImage.setImageDrawable(getTintedDrawable(R.drawable.secondbtn, getResources().getColor(R.color.brown_highlight)));
			ImageView anEffect = (ImageView) findViewById(R.id.secondGlow);
			anEffect.setVisibility(View.VISIBLE);

		} catch(Exception e) { }
		
	}
	
	private void deselectSecondTab() {
		
		try {
			
			ImageButton anImage = (ImageButton) findViewById(R.id.secondButton);
			anImage.setSelected(false);
			anImage.setImageDrawable(getTintedDrawable(R.drawable.secondbtn, getResources().getColor(R.color.brown_base)));
			ImageView anEffect = (ImageView) findViewById(R.id.secondGlow);
			anEffect.setVisibility(View.GONE);

		} catch(Exception e) { }
		
	}

	private String pendingTag = "";
	
	ArrayList queuedItems = null;
	public Runnable updateRunnable = new UpdateStatusRunnable(this);
	public Runnable refreshRunnable = new RefreshRunnable2(this);
	
    /**
     * Exceptions are swallowed, so a layout without these views leaves the sidebar state
     * unchanged.
     */
    private void selectFirstButton() {
		try {
			ImageButton btn = (ImageButton) findViewById(R.id.SidebarButtonHome);
			ImageView img = (ImageView) findViewById(R.id.SidebarHomeImage);
			
			btn.setSelected(true);
			int iconId = R.drawable.ic_sidebar_home;
			int color = getResources().getColor(R.color.blue);
			btn.setImageDrawable(getTintedDrawable(iconId,color));
			
			img.setVisibility(View.VISIBLE);
		} catch (Exception ex) {}
    }

    
    private void deselectFirstButton() {
		try {
			ImageButton btn = (ImageButton) findViewById(R.id.SidebarButtonHome);
			ImageView img = (ImageView) findViewById(R.id.SidebarHomeImage);
			
			btn.setSelected(false);
			int iconId = R.drawable.ic_sidebar_home;
			int color = getResources().getColor(R.color.gray);
			btn.setImageDrawable(getTintedDrawable(iconId,color));
			
			img.setVisibility(View.GONE);
		} catch (Exception ex) {}
    }

    
    private void selectSecondButton() {
		try {
			ImageButton btn = (ImageButton) findViewById(R.id.SidebarButtonMap);
			ImageView img = (ImageView) findViewById(R.id.SidebarMapImage);
			
			btn.setSelected(true);
			int iconId = R.drawable.ic_sidebar_map;
			int color = getResources().getColor(R.color.blue);
			btn.setImageDrawable(getTintedDrawable(iconId,color));
			
			img.setVisibility(View.VISIBLE);
		} catch (Exception ex) {}
    }

    
    private void deselectSecondButton() {
		try {
			ImageButton btn = (ImageButton) findViewById(R.id.SidebarButtonMap);
			ImageView img = (ImageView) findViewById(R.id.SidebarMapImage);
			
			btn.setSelected(false);
			int iconId = R.drawable.ic_sidebar_map;
			int color = getResources().getColor(R.color.gray);
			btn.setImageDrawable(getTintedDrawable(iconId,color));
			
			img.setVisibility(View.GONE);
		} catch (Exception ex) {}
    }

    
	public void showTouchOverlay() {
		View blockingView = findViewById(R.id.BlockingView);
		blockingView.setVisibility(View.VISIBLE);
		blockingView.bringToFront();
		// The gesture detector is created once and reused. The touch listener is replaced on every
		// call.
		if (gestureDetector==null) gestureDetector = new GestureDetector(new SwipeGestureListener(SpotWiFi.this));
		WebViewTouchListener touchListener = new WebViewTouchListener(SpotWiFi.this);
		blockingView.setOnTouchListener(touchListener);
		
	}
	
	public void showSidebar() {
		BxService.setQuietPeriod(1000L);
		View sidebarView = findViewById(R.id.SidebarPanel);
		View sidebarBkgnd = findViewById(R.id.SidebarBkgnd);

		// The current view's drawing cache is rebuilt at high quality before the sidebar animates
		// over it.
		if (currentView!=null) {
			currentView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
			currentView.setDrawingCacheEnabled(true);
			currentView.destroyDrawingCache();
			currentView.buildDrawingCache(true);
		}
		
		if (!isSidebarItemAvailable()) {
			View sidebarItem = findViewById(R.id.SidebarExtraItem);
			sidebarItem.setVisibility(View.GONE);
		}
		
		AppContext.log(">>> Show sidebar");
		// Cancels any pending autoHideTask so it cannot run while the sidebar is opening.
		handler.removeCallbacks(autoHideTask);
		sidebarBkgnd.bringToFront();
		sidebarBkgnd.setVisibility(View.VISIBLE);
		
		try {
			int pixelFormat = getWindowManager().getDefaultDisplay().getPixelFormat();
			// On displays not using RGBA_8888 the background becomes fixed translucent black. An
			// alpha of 0x70 is 112/255, about 44% opacity.
			if (pixelFormat != PixelFormat.RGBA_8888) {
				sidebarBkgnd.setBackgroundColor(0x70000000);
			}
		} catch (Exception ex) {}
		
		sidebarView.bringToFront();
		sidebarView.setVisibility(View.VISIBLE);

		Animation fadeAnimation = new AlphaAnimation(0.0f,1.0f);
		fadeAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		fadeAnimation.setDuration(shortDelay);
		fadeAnimation.setStartOffset(200);
		sidebarBkgnd.startAnimation(fadeAnimation);
		
		// Slides from one panel width off-screen left to x = 0. A 200 ms offset plus the 200 ms
		// duration in shortDelay ends the slide 400 ms after the call, together with the
		// background fade.
		Animation slideAnimation = new TranslateAnimation(-sidebarView.getWidth(),0,sidebarView.getTop(),sidebarView.getTop());
		slideAnimation.setInterpolator(new DecelerateInterpolator());
		slideAnimation.setDuration(shortDelay);
		slideAnimation.setStartOffset(200);
		slideAnimation.setAnimationListener(new ClearDrawingCacheListener(SpotWiFi.this));
		sidebarView.startAnimation(slideAnimation);

		sidebarBkgnd.setOnClickListener(new ConnectRetryClickListener(SpotWiFi.this));
	}
	
	public void hideSidebar() {
		BxService.setQuietPeriod(1000L);
		View sidebarView = findViewById(R.id.SidebarPanel);
		View sidebarBkgnd = findViewById(R.id.SidebarBkgnd);
		
		// Does nothing when the sidebar is already hidden.
		if (sidebarView.getVisibility()==View.VISIBLE) {
			Animation hideAnimation;

			AppContext.log(">>> Hide sidebar");
			// Removing before posting leaves at most one autoHideTask queued. It runs 2000 ms
			// after the hide starts.
			handler.removeCallbacks(autoHideTask);
			handler.postDelayed(autoHideTask, 2000L);
			
			hideAnimation = new TranslateAnimation(0,-sidebarView.getWidth(),sidebarView.getTop(),sidebarView.getTop());
			hideAnimation.setInterpolator(new AccelerateInterpolator());
			hideAnimation.setDuration(hideDurationMs);
			hideAnimation.setStartOffset(200);
			// The listener receives both the panel and its background, since both must end hidden.
			hideAnimation.setAnimationListener(new HideTwoViewsListener(SpotWiFi.this,sidebarView,sidebarBkgnd));
			sidebarView.startAnimation(hideAnimation);
			
			hideAnimation = new AlphaAnimation(1,0);
			hideAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
			hideAnimation.setDuration(hideDurationMs);
			hideAnimation.setStartOffset(200);
			sidebarBkgnd.startAnimation(hideAnimation);
		}
	}
	
	public void btnShowFullSidebar(View v) {
		View sidebarView = findViewById(R.id.SidebarPanel);
		if (sidebarView!=null && sidebarView.getVisibility()==View.VISIBLE) {
			hideSidebar();
		} else if (isDialogShowing() || isMessageShowing() || allowSidebarAnim) {
		} else {
			View view = findViewById(R.id.ConnectView);
			// An open connect view is backed out of before the panel checks below.
			if (view!=null && view.getVisibility()==View.VISIBLE) handleBackPressed();
			
			view = findViewById(R.id.HomePanel);
			if (view!=null && view.getVisibility()==View.VISIBLE) {
				showSidebar();
				
			} else {
				// The search panel is reset before the sidebar opens over the web layout.
				view = findViewById(R.id.WebLayout1);
				if (view!=null && view.getVisibility()==View.VISIBLE) {
					resetSearchPanel();
					showSidebar();

				} else {
					view = findViewById(R.id.NetworkPanel);
					if (view!=null && view.getVisibility()==View.VISIBLE) {
						showSidebar();

					} else {
						view = findViewById(R.id.HelpPanel1);
						if (view!=null && view.getVisibility()==View.VISIBLE) showSidebar();
					}
				}
			}
		}
	}
	
	public void btnHideFullSidebar(View v) {
		hideSidebar();
	}
	public void btnSidebarHome(View v) {
		// Each sidebar button first clears the help overlays of the other three sections, then
		// navigates.
		try {
			btnMapHelpOverlay(v);
			btnSettingsHelpOverlay(v);
			btnHelpHelpOverlay(v);
			hideSidebar();
			updateStatusView();
		} catch (Exception ex) {
			AppContext.logException(ex);
		}
	}
	
	public void btnSidebarMap(View v) {
		try {
			btnHomeHelpOverlay(v);
			btnSettingsHelpOverlay(v);
			btnHelpHelpOverlay(v);
			showMap();
		} catch (Exception ex) {
			AppContext.logException(ex);
		}
	}
	
	public void btnSidebarSettings(View v) {
		try {
			btnHomeHelpOverlay(v);
			btnMapHelpOverlay(v);
			btnHelpHelpOverlay(v);
			toggleNetworkPanel();
		} catch (Exception ex) {
			AppContext.logException(ex);
		}
	}
	
	public void btnSidebarHelp(View v) {
		try {
			btnHomeHelpOverlay(v);
			btnMapHelpOverlay(v);
			btnSettingsHelpOverlay(v);
			showHomePanel();
		} catch (Exception ex) {
			AppContext.logException(ex);
		}
	}

	
	public void showKeyboard(Integer editViewId) {
		try {
			EditText editText = (EditText) findViewById(editViewId);
			InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
		} catch (Exception ex) {}
	}
	
	public void hideKeyboardById(Integer editViewId) {
		View view = findViewById(editViewId);
		hideKeyboard(view);
	}

	/**
	 * Exceptions are swallowed, for example when v is null or has no window token.
	 */
	public void hideKeyboard(View v) {
		try {
			InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
		} catch (Exception ex) {}
	}
	
	public View inflateView(Integer viewId) {
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View view = null;
		// An id of 0 returns null without inflating anything.
		if (viewId!=0) view = inflater.inflate(viewId, null);
		return view;
	}
	
	public View getMessageView() {
		return contentView;
	}
	
	public void showDialog(String message, View view) {
		showDialog(message, -1, view);
	}
	
	public void showDialog(String message, Integer lines, View view) {
		BxService.setQuietPeriod(1000L);

		// Only one dialog2 exists at a time. A dialog that was closed elsewhere is dropped so a
		// new one can be built. While one is showing, later calls do nothing.
		if (dialog2!=null && !dialog2.isShowing()) dialog2 = null;
		if (dialog2==null) {
			AppContext.log(">>> SHOW DIALOG "+getResources().getResourceEntryName(view.getId())+" \""+message+"\"");
			dialog2 = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
			dialog2.setOnCancelListener(new CancelDialogListener(SpotWiFi.this));

			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			contentView = inflater.inflate(R.layout.message, null);
			
			TextView textView = (TextView)contentView.findViewById(R.id.MessageMessage);
			// An empty message hides the text view. A lines value below 1, such as the -1 from the
			// two-argument overload, keeps the layout's own line count.
			if (message.length()==0) textView.setVisibility(View.GONE);
			
			if (lines>=1) textView.setLines(lines);
			textView.setText(message);
			ViewGroup dialogLayout = (ViewGroup)contentView.findViewById(R.id.MessageDialogLayout);
			if (view!=null) dialogLayout.addView(view);
			setAdjustDialogButtons(contentView);
			dialog2.setContentView(contentView);
			dialog2.show();
		}
	}
	
	public void setAdjustDialogButtons(View view) {
		// The attempt counter starts again at zero for each dialog whose layout is watched.
		adjustAttempts = 0;
		ViewTreeObserver vto = view.getViewTreeObserver(); 
        vto.addOnGlobalLayoutListener(new GlobalLayoutListener(SpotWiFi.this, view));
	}
	
    /**
     * Walks the whole view tree depth-first, so buttons nested at any depth are reached.
     */
    public void adjustDialogButtons(View view) {
		if (view instanceof ViewGroup) {
			ViewGroup v = (ViewGroup) view;
			for(int i = 0; i < v.getChildCount(); i++) {
				View child = v.getChildAt(i);
				if (child!=null) {
					// CheckBox is a subclass of Button, so this empty branch keeps the checkbox
					// text out of shrinkTextToFit. Its children are still visited below.
					if (child instanceof CheckBox);
					else if (child instanceof Button) {
						shrinkTextToFit((Button) child, 40);
					}
					adjustDialogButtons(child);
				}
			}
		}

    }
    
	public Boolean isDialogShowing() {
		if (dialog2!=null && dialog2.isShowing()) return true;
		else return false;
	}
	
	/**
	 * Hides the keyboard from the dialog's content before dismissing. The reference is cleared so
	 * the next showDialog builds a new dialog.
	 */
	public void dismissDialog() {
		dismissDialog("");
	}
	
	public void dismissDialog(String message) {
		if (dialog2!=null) {
			AppContext.log(">>> DISMISS DIALOG "+message);
			hideKeyboard(contentView);
			dialog2.dismiss();
			dialog2 = null;
		}
	}

	public void btnDialogCancel(View view) {
		try {
			dismissDialog();
		} catch (Exception ex) {
			AppContext.logException(ex);
		}
	}
	
	public void showNotice(String message) { showMessage(message); }
	
	public void showAlert(String message, String title, OnClickListener listener) { showMessage(message, title, listener); }
	
	public void showMessageAndThen(String message, OnClickListener listener) { showMessage(message, listener); }
	
	/**
	 * The negative button comes first among the buttons and the positive listener first among the
	 * listeners: the approval prompt's Proceed runs the first listener and its Cancel the second.
	 */
	public void showMessageWithButtons(String message, String title, Integer negativeButton, Integer positiveButton, Integer negativeButton2, Integer positiveButton2,
			OnClickListener positiveListener, OnClickListener negativeListener, OnClickListener positiveListener2, OnClickListener negativeListener2) {
		showMessage(message, title, positiveButton, positiveButton2, negativeButton2, negativeButton, positiveListener, positiveListener2, negativeListener2, negativeListener);
	}
	
	/**
	 * The text is the message, or the string messageId when the message is empty. Each button runs
	 * the listener of its name; negativeListener2 has no button.
	 */
	public void showButtonsDialog(String title, String message, Integer messageId, Integer positiveButton2, Integer positiveButton, Integer negativeButton,
			OnClickListener positiveListener, OnClickListener positiveListener2, OnClickListener negativeListener, OnClickListener negativeListener2) {
		showMessage(message.length() > 0 ? message : getString(messageId), title, positiveButton, positiveButton2, 0, negativeButton, positiveListener, positiveListener2, negativeListener2, negativeListener);
	}
	
	public void showConfirmDialog(String title, String message, OnClickListener listener) { showMessage2(message, title, listener); }
	
	public void showOptionsDialog(String title, String text1, String selection, String checkText, String entry, ArrayList list, OnClickListener listener) { showDropdown(title, text1, selection, checkText, entry, list, listener); }
	
	public Boolean isAnyMessageShowing() { return isMessageShowing(); }
	
	public View inflateLayout(Integer layoutId) { return inflateView(layoutId); }
	
	public void showMessage(String message) {
		showMessage(message, "", R.string.dialogOk, 0, 0, 0, null,  null, null, null);
	}
	
	public void showMessage(String message, String title) {
		showMessage(message, title, R.string.dialogOk, 0, 0, 0, null,  null, null, null);
	}
	
	public void showMessage(String message, String title, String key) {
		showMessage(message, title, R.string.dialogOk, 0, 0, 0, null,  null, null, null, key);
	}
	
	public void showMessage(String message, OnClickListener listener) {
		showMessage(message, "", R.string.dialogOk, 0, 0, 0, listener,  null, null, null);
	}
	
	public void showMessage(String message, String title, OnClickListener listener) {
		showMessage(message, title, R.string.dialogOk, 0, 0, 0, listener,  null, null, null);
	}
	
	public void showMessage(String message, String title, OnClickListener listener, String key) {
		showMessage(message, title, R.string.dialogOk, 0, 0, 0, listener,  null, null, null, key);
	}
	
	public void showMessage2(String message, String title, OnClickListener listener) {
		showMessage(message, title, R.string.dialogYes, 0, 0, R.string.dialogNo, listener,  null, null, null);
	}
	
	public void showMessage(String message, String title, OnClickListener listener1, OnClickListener listener2) {
		showMessage(message, title, R.string.dialogYes, 0, 0, R.string.dialogNo, listener1,  null, null, listener2);
	}
	
	public void showMessage2(String message, String title, OnClickListener listener1, OnClickListener listener2) {
		showMessage(message, title, R.string.dialogYes, R.string.dialogNo, 0, R.string.dialogCancel, listener1,  listener2, null, null);
	}
	
	public void showMessage(String message, String title, Integer positiveButton, Integer positiveButton2, Integer negativeButton2, Integer negativeButton, OnClickListener positiveListener, OnClickListener positiveListener2, OnClickListener negativeListener2, OnClickListener negativeListener) {
		showMessage(message, title, positiveButton, positiveButton2, negativeButton2, negativeButton, positiveListener, positiveListener2, negativeListener2, negativeListener, "");
	}
	
	public void showMessage(String message, String title, Integer positiveButton, Integer positiveButton2, Integer negativeButton2, Integer negativeButton, OnClickListener positiveListener, OnClickListener positiveListener2, OnClickListener negativeListener2, OnClickListener negativeListener, String dialogKey) {
		
		BxService.setQuietPeriod(1000L);

		// Any message still open is dismissed first, and that runs one of its stored listeners.
		dismissMessage();
		
		// A dialog closed outside these methods, for example by the cancel listener, leaves a
		// stale reference. Clearing it here lets a new message be built.
		if (dialog3!=null && !dialog3.isShowing()) {
			dialog3 = null;
			dialogTag = "";
			this.dialogKey = "";
		}
		
		if (dialog3==null) {
			// Returns without showing when messaging is disabled, or when the state refuses
			// messages while allowMessage is true. Either way allowMessage is then set back to
			// true.
			if (AppContext.isMessagingDisabled() || (!core.getState().canShowMessages() && allowMessage)) return;
			allowMessage = true;
			
			AppContext.log(">>> SHOW MESSAGE \""+message+"\"");
			dialog3 = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
			dialog3.setOnCancelListener(new CancelMessageListener(SpotWiFi.this));

			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			homeView = inflater.inflate(R.layout.message2, null);
		
			dialogTag = message;
			TextView textView = (TextView) homeView.findViewById(R.id.MessageText);
			textView.setText(Html.fromHtml(dialogTag));
			
			// Set the title
			textView = (TextView) homeView.findViewById(R.id.MessageTitle);
			if (title!=null && title.length()>0) textView.setText(title);
			else textView.setVisibility(View.GONE);
			
			// Setup the "Positive #1" button
			Button button1 = (Button) homeView.findViewById(R.id.MessagePositiveButton);
			if (positiveButton!=0) button1.setText(positiveButton);
			else button1.setVisibility(View.GONE);
			this.positiveListener = positiveListener;
			
			// Setup the "Positive #2" button
			Button button2 = (Button) homeView.findViewById(R.id.MessagePositiveButton2);
			if (positiveButton2!=0) button2.setText(positiveButton2);
			else button2.setVisibility(View.GONE);
			this.clickListener = positiveListener2;

			// Setup the "Negative #1" button
			Button button3 = (Button) homeView.findViewById(R.id.MessageNegativeButton);
			if (negativeButton!=0) button3.setText(negativeButton);
			else button3.setVisibility(View.GONE);
			this.closeClickListener = negativeListener;
			
			// Setup the "Negative #2" button
			Button button4 = (Button) homeView.findViewById(R.id.MessageNegativeButton2);
			if (negativeButton2!=0) button4.setText(negativeButton2);
			else button4.setVisibility(View.GONE);
			this.cancelListener = negativeListener2;
			
			// Check if only one button
			if ((positiveButton!=0 && positiveButton2==0 && negativeButton==0 && negativeButton2==0) ||
					(positiveButton==0 && positiveButton2!=0 && negativeButton==0 && negativeButton2== 0) ||
					(positiveButton==0 && positiveButton2==0 && negativeButton!=0 && negativeButton2==0) ||
					(positiveButton==0 && positiveButton2==0 && negativeButton==0 && negativeButton2!=0))
			{
				// Add fill spaces around the button
				homeView.findViewById(R.id.MessageSpace1).setVisibility(View.VISIBLE);
				homeView.findViewById(R.id.MessageSpace2).setVisibility(View.VISIBLE);
			}
			
			// The "don't show" checkbox appears only when a key is given. The chosen answer is
			// stored under "DontShow" + key.
			if (dialogKey.length()>0) {
				homeView.findViewById(R.id.MessageDontShowCheckbox).setVisibility(View.VISIBLE);
			}
			
			setAdjustDialogButtons(homeView);
			dialog3.setContentView(homeView);

			// With a key and a stored answer, the dialog is built but never shown, and the
			// matching button handler runs instead. The checkbox was never seen and stays
			// unchecked, so the handler does not rewrite the preference.
			this.dialogKey = dialogKey;
			if (this.dialogKey.length()>0) {
				// A stored answer replaces showing the message
				String result = getDontShowPreference(this.dialogKey);
				if (result.length()>0) {
					AppContext.log(">>> DON'T SHOW MESSAGE "+result);
					if (result.equalsIgnoreCase("positive")) btnMessagePositive(button1);
					else if (result.equalsIgnoreCase("positive2")) btnMessagePositive2(button2);
					else if (result.equalsIgnoreCase("negative2")) btnMessagePositive2(button4);
					else btnMessageNegative(button3);
					return;
				}
			}
			
			dialog3.show();
		}
	}
	
	/**
	 * Returns "" when no answer has been stored for this key.
	 */
	public String getDontShowPreference(String key) {
		String result = core.getPrefs().getString("DontShow"+key, "");
		return result;
	}
	
	public Boolean isMessageShowing() {
		if (dialog3!=null && dialog3.isShowing()) return true;
		else return false;
	}
	
	public Boolean isMessageShowing(String message) {
		// Compares against the raw message passed to showMessage, before it is formatted as HTML.
		if (dialog3!=null && dialog3.isShowing() && dialogTag.equals(message)) return true;
		else return false;
	}
	
	/**
	 * Saves the current message's dialog, four button listeners, dialogClickListener, layout, text
	 * and key at index 0 of nine parallel lists. Every push adds exactly one entry to each list,
	 * so an index names the same saved message in all nine. Clearing dialog3 afterwards makes the
	 * next showMessage build a new dialog rather than reuse this one.
	 */
	public void pushMessageState() {
		dialogStack.add(0,dialog3);
		hotspots.add(0,positiveListener);
		actionList.add(0,clickListener);
		favoriteList.add(0,closeClickListener);
		nearby.add(0,cancelListener);
		cancelStack.add(0,dialogClickListener);
		layoutStack.add(0,homeView);
		pendingList.add(0,dialogTag);
		keyStack.add(0,dialogKey);
		
		dialog3 = null;
		dialogTag = "";
		dialogKey = "";
	}
	
	public void popMessageState() {
		// Pops only when something was pushed and restores all nine values together, keeping the
		// lists in step. With an empty stack the current fields stay as they are.
		if (dialogStack.size()>0) {
			dialog3 = (Dialog) dialogStack.remove(0);
			positiveListener = (View.OnClickListener) hotspots.remove(0);
			clickListener = (View.OnClickListener) actionList.remove(0);
			closeClickListener = (View.OnClickListener) favoriteList.remove(0);
			cancelListener = (View.OnClickListener) nearby.remove(0);
			dialogClickListener = (DialogInterface.OnClickListener) cancelStack.remove(0);
			homeView = (View) layoutStack.remove(0);
			dialogTag = (String) pendingList.remove(0);
			dialogKey = (String) keyStack.remove(0);
		}
	}
	
	public void dismissMessage() {
		dismissMessage("");
	}
	
	/**
	 * Runs at most one stored listener, chosen by which button is visible: negative, then negative
	 * #2, then positive #2, then positive. The listener is cleared before performClick, so a
	 * nested dismiss cannot run it a second time.
	 */
	public void dismissMessage(String message) {
		if (dialog3!=null) {
			AppContext.log(">>> DISMISS MESSAGE "+message);
			hideKeyboard(homeView);
			
			Button button1 = (Button) homeView.findViewById(R.id.MessagePositiveButton);
			Button button2 = (Button) homeView.findViewById(R.id.MessagePositiveButton2);
			Button button3 = (Button) homeView.findViewById(R.id.MessageNegativeButton);
			Button button4 = (Button) homeView.findViewById(R.id.MessageNegativeButton2);
			if (button3!=null && button3.getVisibility()==View.VISIBLE) {
				if  (closeClickListener!=null) {
					button3.setOnClickListener(closeClickListener);
					this.closeClickListener = null;
					button3.performClick();
				}
			} else if (button4!=null && button4.getVisibility()==View.VISIBLE) {
				if  (cancelListener!=null) {
					button4.setOnClickListener(cancelListener);
					this.cancelListener = null;
					button4.performClick();
				}
			} else if (button2!=null && button2.getVisibility()==View.VISIBLE) {
				if  (clickListener!=null) {
					button2.setOnClickListener(clickListener);
					this.clickListener = null;
					button2.performClick();
				}
			} else if (button1!=null) {
				if (positiveListener!=null) {
					button1.setOnClickListener(positiveListener);
					this.positiveListener = null;
					button1.performClick();
				}
			}

			dialog3.dismiss();
			dialog3 = null;
			dialogTag = "";
			this.dialogKey = "";
			
			// Restores any pushed message. Because showMessage calls dismissMessage first, a
			// restored dialog that is still showing makes that showMessage call skip building the
			// new message.
			popMessageState();
		}
	}

	public void btnMessageCancel(View view) {
		dismissMessage();
	}
	
	/**
	 * The clicked view takes the stored listener and is clicked again, so the listener receives
	 * this button as its view. Clearing the listener first stops that click from running it twice.
	 * The saved message state is then restored.
	 */
	public void btnMessagePositive(View view) {
		try {
			if (dialog3!=null) {
				if (dialogKey.length()>0) {
					if (((CheckBox)dialog3.findViewById(R.id.MessageDontShowCheckbox)).isChecked()) {
						AppContext.log(">>> DON\'T SHOW MESSAGE AGAIN");
						core.getPrefsEditor().putString("DontShow"+dialogKey, "positive");
						core.commitPrefs();
					}
				}
				AppContext.log(">>> DISMISS MESSAGE positive");
				dialog3.dismiss();
				dialog3 = null;
				dialogTag = "";
				dialogKey = "";
			}
			
			if (positiveListener!=null) {
				view.setOnClickListener(positiveListener);
				this.positiveListener = null;
				view.performClick();
			}
			
			popMessageState();
		} catch (Exception ex) {
			AppContext.logException(ex);
		}
	}
	
	public void btnMessagePositive2(View view) {
		try {
			if (dialog3!=null) {
				if (dialogKey.length()>0) {
					if (((CheckBox)dialog3.findViewById(R.id.MessageDontShowCheckbox)).isChecked()) {
						AppContext.log(">>> DON\'T SHOW MESSAGE AGAIN");
						core.getPrefsEditor().putString("DontShow"+dialogKey, "positive2");
						core.commitPrefs();
					}
				}
				AppContext.log(">>> DISMISS MESSAGE positive2");
				dialog3.dismiss();
				dialog3 = null;
				dialogTag = "";
				dialogKey = "";
			}
			
			if (clickListener!=null) {
				view.setOnClickListener(clickListener);
				this.clickListener = null;
				view.performClick();
			}
			
			popMessageState();
		} catch (Exception ex) {
			AppContext.logException(ex);
		}
	}

	public void btnMessageNegative(View view) {
		try {
			if (dialog3!=null) {
				if (dialogKey.length()>0) {
					if (((CheckBox)dialog3.findViewById(R.id.MessageDontShowCheckbox)).isChecked()) {
						AppContext.log(">>> DON\'T SHOW MESSAGE AGAIN");
						core.getPrefsEditor().putString("DontShow"+dialogKey, "negative");
						core.commitPrefs();
					}
				}
				AppContext.log(">>> DISMISS MESSAGE negative");
				dialog3.dismiss();
				dialog3 = null;
				dialogTag = "";
				dialogKey = "";
			}
			
			if (closeClickListener!=null) {
				view.setOnClickListener(closeClickListener);
				this.closeClickListener = null;
				view.performClick();
			}
			
			popMessageState();
		} catch (Exception ex) {
			AppContext.logException(ex);
		}
	}

	// ===== INPUT ENTRY DATA MEMBERS =====
	private String inputText = "", cachedValue = "";

	public void btnMessageNegative2(View b) {
		try {
			if (dialog3 != null) {
				// The "don't show again" choice is saved only for messages that have a non-empty
				// key. It is stored under "DontShow" followed by that key.
				if (dialogKey.length() > 0) {
					if (((CheckBox) getMessageView().findViewById(
							R.id.msg_check)).isChecked()) {
						AppContext.log(">>> DON'T SHOW MESSAGE AGAIN");
						core.getPrefsEditor().putString("DontShow" + dialogKey, "negative2");
						core.commitPrefs();
					}
				}

				AppContext.log(">>> DISMISS MESSAGE negative2");
				dialog3.dismiss();
				dialog3 = null;
				dialogTag = "";
				dialogKey = "";
			}
			
			// Unlike the other negative handlers, this one runs the cancel listener and pops the
			// state even when no dialog is open.
			if (cancelListener != null) {
				// The cancel listener is fired through the button and then cleared, the same way
				// as the positive listener.
				b.setOnClickListener(cancelListener);
				cancelListener = null;
				
				b.performClick();
			}
			
			popMessageState();
		}
		catch (Exception x) {
    		AppContext.logException(x);
		}
	}

	public void showInput(String title, String text1, String text2,
			String entry, View.OnClickListener listener) {
		dismissMessage();
		
		// A dialog that is no longer showing is stale and gets discarded. If one is still showing,
		// this call shows nothing new.
		if (dialog3 != null) {
			if (!dialog3.isShowing()) {
				dialog3 = null;
				dialogTag = "";
				dialogKey = "";
			}
		}

		if (dialog3 == null) {
			AppContext.log(">>> SHOW INPUT " + entry);

			dialog3 = new Dialog(
					this, android.R.style.Theme_Translucent_NoTitleBar);
			dialog3.setOnCancelListener(new CancelInputListener(this));

			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			homeView = inflater
					.inflate(R.layout.st_input_small_message, null);

			TextView tv = (TextView) homeView.findViewById(R.id.msg_title);
			tv.setText(title);

			tv = (TextView) homeView.findViewById(R.id.msg_text1);
			if (text1 != null && text1.length() > 0) {
				tv.setText(text1);
			} else {
				tv.setVisibility(View.GONE);
			}

			tv = (TextView) homeView.findViewById(R.id.txt_message2);
			if (text2 != null && text2.length() > 0) {
				tv.setText(text2);
			} else {
				tv.setVisibility(View.GONE);
			}

			tv = (TextView) homeView.findViewById(R.id.txt_input);
			tv.setText(entry);

			positiveListener = listener;

			setAdjustDialogButtons(homeView);

			dialog3.setContentView(homeView);
			dialog3.show();
		}
	}

	public String getInputText() {
		return inputText;
	}

	public void btnInputPositive(View b) {
		try {
			if (dialog3 != null) {
				// The entered text is read from homeView before dismissing. homeView always holds
				// the content of the dialog that was shown last.
				inputText = ((TextView) homeView.findViewById(R.id.txt_input))
						.getText().toString();
				
				AppContext.log(">>> DISMISS INPUT with \""	+ inputText + "\"");

				dialog3.dismiss();
				dialog3 = null;
				dialogTag = "";
				dialogKey = "";

				if (positiveListener != null) {
					// The stored listener is attached to the pressed button and fired through
					// performClick, so it receives that button as its view. It is cleared first so
					// it runs only once.
					b.setOnClickListener(positiveListener);
					positiveListener = null;
					
					b.performClick();
				}

				popMessageState();
			}
		}
		catch (Exception x) {
    		AppContext.logException(x);
		}
	}

	public void btnInputNegative(View b) {
		try {
			if (dialog3 != null) {
				AppContext.log(">>> DISMISS INPUT");
				dialog3.dismiss();
				dialog3 = null;
				dialogTag = "";
				dialogKey = "";
				
				// The state is popped only when a dialog was actually open.
				popMessageState();
			}
		}
		catch (Exception x) {
    		AppContext.logException(x);
		}
	}

	public void showDropdown(String title, String text1, String selection,
			String checkText, String entry, ArrayList list,
			View.OnClickListener listener) {
		dismissMessage();
		
		if (dialog3 != null) {
			if (!dialog3.isShowing()) {
				dialog3 = null;
				dialogTag = "";
				dialogKey = "";
			}
		}

		if (dialog3 == null) {
			AppContext.log(">>> SHOW DROPDOWN " +
					list.toString());

			dialog3 = new Dialog(
					this, android.R.style.Theme_Translucent_NoTitleBar);
			dialog3.setOnCancelListener(new CancelDropdownListener(this));

			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			homeView = inflater
					.inflate(R.layout.st_dropdown_small_message, null);

			TextView tv = (TextView) homeView.findViewById(R.id.msg_title);
			tv.setText(title);

			tv = (TextView) homeView.findViewById(R.id.msg_text1);
			if (text1 != null && text1.length() > 0) {
				tv.setText(text1);
			} else {
				tv.setVisibility(View.GONE);
			}

			tv = (TextView) homeView.findViewById(R.id.txt_message2);
			if (entry != null && entry.length() > 0) {
				tv.setText(entry);
			} else {
				tv.setVisibility(View.GONE);
			}

			tv = (TextView) homeView.findViewById(R.id.txt_drop);
			// The list must hold at least one item. The first item is shown as the initial choice,
			// and an empty list throws here.
			tv.setText((CharSequence) list.get(0));
			tv.setOnClickListener(new DropdownClickListener(this));

			CheckBox chk = (CheckBox) homeView.findViewById(R.id.chk_drop);
			// checkText must be non-null. An empty string hides the checkbox.
			if (checkText.length() > 0) {
				chk.setVisibility(View.VISIBLE);
				chk.setText(checkText);
			} else {
				chk.setVisibility(View.GONE);
			}

			// The selection is kept as the title for the list that btnDropdownButton opens. The
			// items are kept for that list as well.
			this.cachedValue = selection;
			this.alerts = list;

			this.positiveListener = listener;

			setAdjustDialogButtons(homeView);

			dialog3.setContentView(homeView);
			dialog3.show();
		}
	}

	public String getDropdownSelection() {
		return dropdownSelection;
	}

	public Boolean getDropdownChecked() {
		return dropdownChecked;
	}

	public void btnDropdownButton(View b) {
		try {
			// The dropdown's state is pushed before the list replaces it. The popMessageState call
			// in the list's handlers depends on this push being made first.
			pushMessageState();
			showTitledList(cachedValue, alerts, new DropdownSelectListener(this));
		}
		catch (Exception x) {
    		AppContext.logException(x);
		}
	}
	
	public void btnDropdownPositive(View b) {
		try {
			if (dialog3 != null) {
				dropdownSelection = ((TextView) homeView
						.findViewById(R.id.txt_drop)).getText().toString();
				// The checkbox state is read even when the checkbox is hidden.
				dropdownChecked = ((CheckBox) homeView.findViewById(R.id.chk_drop))
						.isChecked();
				
				AppContext.log(">>> DISMISS DROPDOWN with \"" + dropdownSelection
						+ "\"");

				dialog3.dismiss();
				dialog3 = null;
				dialogTag = "";
				dialogKey = "";

				if (positiveListener != null) {
					b.setOnClickListener(positiveListener);
					positiveListener = null;
					
					b.performClick();
				}

				popMessageState();
			}
		}
		catch (Exception x) {
    		AppContext.logException(x);
		}
	}

	public void btnDropdownNegative(View b) {
		try {
			if (dialog3 != null) {
				AppContext.log(">>> DISMISS DROPDOWN");
				dialog3.dismiss();
				dialog3 = null;
				dialogTag = "";
				dialogKey = "";
				
				popMessageState();
			}
		}
		catch (Exception x) {
    		AppContext.logException(x);
		}
	}

	public void showList(ArrayList items, DialogInterface.OnClickListener listener) {
		this.showTitledList("", items, listener);
	}

	public void showTitledList(String title, ArrayList items,
			DialogInterface.OnClickListener listener) {
		dismissMessage();
		
		if (dialog3 != null) {
			if (!dialog3.isShowing()) {
				dialog3 = null;
				dialogTag = "";
				dialogKey = "";
			}
		}
		
		if (dialog3 == null) {
			AppContext.log(">>> SHOW LIST " + items.toString());

			dialog3 = new Dialog(
					this, android.R.style.Theme_Translucent_NoTitleBar);
			dialog3.setOnCancelListener(new CancelListListener(this));

			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			homeView = inflater.inflate(R.layout.st_listview_small_message, null);

			// An empty title leaves the title view as the layout defines it, and the title must be
			// non-null.
			if (title.length() > 0) {
				TextView tv = (TextView) homeView.findViewById(R.id.msg_title_list);
				tv.setText(title);
				
				tv.setVisibility(View.VISIBLE);
			}

			ListView lst = (ListView) homeView.findViewById(R.id.list_message2);

			lst.setAdapter(new ListItemAdapter(this, this, R.layout.st_list_line_item, items));

			dialogClickListener  = listener;
			lst.setOnItemClickListener(new ListItemClickListener(this, items));

			setAdjustDialogButtons(homeView);

			dialog3.setContentView(homeView);
			dialog3.show();
		}
	}

	public String buildTitleItem(String title, String description) {
		return buildLineItem(title, description, "", "", "");
	}

	public String buildIconItem(String title, String description, String icon) {
		return buildLineItem(title, description, "", icon, "");
	}

	public String buildIconItem(String title, String description,
			String icon, String status) {
		return buildLineItem(title, description, "", icon, status);
	}

	/**
	 * Empty fields are left out of the JSON. For example, buildTitleItem("A", "") gives
	 * {"tit":"A"}. All arguments must be non-null.
	 */
	public String buildLineItem(String title, String description, String note,
			String icon, String status) {
		JSONObject json = new JSONObject();
		try {
			json.put("tit", title);
			
			if (description.length() > 0)
				json.put("des", description);
			
			if (note.length() > 0)
				json.put("not", note);
			
			if (icon.length() > 0)
				json.put("ico", icon);
			
			if (status.length() > 0)
				json.put("sta", status);
		} catch (JSONException e) {
			AppContext.log(
					"Line Item: " + e.toString());
		}
		return json.toString();
	}

	public String getLineDescription(String json) {
		// The result is "" when "des" is absent or the text is not valid JSON.
		String value = null;
		try {
			JSONObject jsonTest = new JSONObject(json);
			value = jsonTest.optString("des", "");
		} catch (JSONException e) {
			AppContext.log(
					"Line item description: " + e.toString());
			
			value = "";
		}
		return value;
	}
	
	public void setImageByName(ImageView view, String name) {
		// getIdentifier returns 0 when no drawable has this name.
		view.setImageResource(context.getResources().getIdentifier(name, "drawable", context.getPackageName()));
	}
	
	public void clearReplacements() {
		iconMap.clear();
	}

	public void putReplacement(String key, String value) {
		// Removing the key first has the same effect as a plain put that overwrites it.
		if (iconMap.containsKey(key)) {
			iconMap.remove(key);
		}
		
		iconMap.put(key, value);
	}
	
	public void loadPageByResId(Integer viewId, Integer resId, Boolean clear) {
		WebView wv = (WebView) findViewById(viewId);
		loadResourceHtml(wv, resId, clear);
	}
	
	public void loadHtmlByResId(Integer viewId, String html, Boolean clear) {
		WebView wv = (WebView) findViewById(viewId);
		loadHtmlInto(wv, html, clear);
	}
	
	public void loadResourceHtml(WebView wv, Integer resId, Boolean clear) {
		loadHtmlInto(wv, core.readRawResource(resId), clear);
	}
	
	public void loadHtmlInto(WebView wv, String html, Boolean clear) {
		try {
			String htmlText = html;

			// APPLY THE REGISTERED TEXT REPLACEMENTS
			if (iconMap != null) {
				Iterator keys = iconMap.keySet().iterator();
				while (keys.hasNext()) {
					String key = (String)keys.next();
					
					// Keys are applied in HashMap order, which is unspecified. If one key is
					// contained in another or in a replacement value, the result depends on that
					// order.
					htmlText = htmlText.replace(key, (String)iconMap.get(key));
				}
			}
			
			// The setup and load are wrapped in a try block, so a failure is only logged and the
			// WebView keeps its previous content.
			wv.getSettings().setJavaScriptEnabled(true);
			wv.getSettings().setDefaultFontSize(18);

			wv.setWebViewClient(new SpotWebViewClient(this));

			// LOAD THE HTML
			wv.loadDataWithBaseURL("file:///android_res/raw/", htmlText,
					"text/html", "utf-8", null);
			wv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			// Colour 0 is fully transparent, so whatever lies behind the WebView shows through.
			if (clear) wv.setBackgroundColor(0);
		}
		catch (Exception x) {
    		AppContext.logException(x);
		}
	}

}
