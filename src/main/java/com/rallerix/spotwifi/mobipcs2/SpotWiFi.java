package com.rallerix.spotwifi.mobipcs2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class SpotWiFi extends MapActivity {

    /**
     * The static fields belong to the class, so they outlive a single activity instance and are
     * shared if the activity is recreated.
     */
    static AppLog core = null;
    private static ViewGroup mapContainer = null;
    private static MapView mapView = null;
    static final Object LOCK = new Object();
    private static final Object lock = new Object();
    private static HashMap cacheMap = new HashMap();
    static HashMap bitmapCache = new HashMap();
    private static HashMap hotspotCache = null;
    private static HashMap imageCache = null;
    Activity activity = this;
    Context context = this;
    private Intent pendingIntent = null;
    Handler handler = new Handler();
    private Boolean busy = false;
    Boolean isBusy = false;
    Boolean busy2 = false;
    private Boolean cancelled = false;
    Long fadeDuration = 400L;
    private Long shortDelayMs = 600L;
    private Long animDuration = 600L;
    private Long shortDelay = 200L;
    private Long hideDurationMs = 200L;
    View currentView = null;
    ConnectionHelper navigator = null;
    private MyLocationOverlay locationOverlay = null;
    private Dialog dialog = null;
    private View helpView = null;
    Dialog dialog2 = null;
    private View contentView = null;
    Integer adjustAttempts = 0;
    Dialog dialog3 = null;
    String dialogTag = "";
    String dialogKey = "";
    private Boolean allowMessage = true;
    private View.OnClickListener positiveListener = null;
    private View.OnClickListener clickListener = null;
    private View.OnClickListener closeClickListener = null;
    private View.OnClickListener cancelListener = null;
    DialogInterface.OnClickListener dialogClickListener = null;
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
    private String cachedValue = "";
    ArrayList alerts = null;
    private String dropdownSelection = "";
    private Boolean dropdownChecked = false;
    private Integer iconResId = Integer.valueOf(R.drawable.wait_please_loading);
    private Boolean isMapMode = false;
    PrefsStore prefs = null;
    DataModel dataModel = null;
    SpotManager refreshThread = null;
    WifiScanner wifiScanner = null;
    ArrayList scanResults2 = null;
    ArrayList overlayItems = null;
    Boolean mapReady = true;
    Boolean locationFixed = false;
    private LinkedHashMap networkMap = null;
    private ConnectionState connectionState = ConnectionState.NONE;
    Integer buttonWidth = 0;
    Boolean fetching = false;
    private Long fetchStartTime = 0L;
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
    String bssid = "";
    String lastDetail = "";
    private String deviceId = "";
    private String deviceModel = "";
    private String eapPhase2 = "";
    private String carrier = "";
    String eapPassword = "";
    BxConnectionState currentSpot = null;
    HotspotInfo currentHotspot = null;
    NetworkState networkState = null;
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
    MapMode mapMode = MapMode.JUMP;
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
    BxConnectionState currentNetwork = null;
    private HotspotInfo activeShare = null;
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
    private MapLayer mapLayer = null;
    private String cacheDirPath = "";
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
    private BxConnectionState currentHotspot2 = null;
    private HotspotInfo currentShare = null;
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
    Runnable connectWatchdog = new ConnectRetryTask(this);
    Runnable connectTask2 = new ConnectTask(this);
    Runnable refreshTask3 = new UpdateTask(this);
    private Runnable cleanupTask = new CleanupTask(this);
    private Runnable pollTask = new PollTask(this);
    private Runnable connectRunnable = new SyncTask(this);
    private Runnable blinkRunnable = new RetryTask(this);
    private Runnable hideTask = new HideTask(this);
    Runnable connectDialogRunnable = new ShowTask(this);
    private Runnable reloadTask = new ReloadTask(this);
    Runnable connectTask = new ConnectTask2(this);
    private Runnable expireTask = new ExpireTask(this);
    Runnable notifyTask = new NotifyTask(this);
    Runnable saveTask = new SaveTask(this);
    private Runnable loadTask = new LoadTask(this);
    Runnable checkTask = new CheckTask(this);
    Runnable stopTask2 = new StopTask(this);
    Runnable startTask = new StartTask(this);
    Runnable resumeTask = new ResumeTask(this);
    public Runnable refreshTask = new DismissTask(this);
    public Runnable stopTask = new CloseTask(this);
    Runnable flushTask = new FlushTask(this);
    Runnable mapTask = new MapTask(this);
    Runnable panTask = new PanTask(this);
    private Runnable autoHideTask = new ZoomTask(this);
    
	@Override
	public void onCreate(Bundle paramBundle)
	{
	    super.onCreate(paramBundle);

	    try
	    {
		// Installed first so that failures in the logging setup below also reach the handler. It
		// is the process-wide default, so it applies to every thread that has no handler of its
		// own.
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		// The logger is initialized and prepared before any log call, and the tag is set before
		// the first message so the banner is written under "UI".
		AppLog.initialize(this);
		AppLog.prepare();
		AppLog.setTag("UI");
		// trim() drops the trailing space when the build label is empty.
		AppLog.log("===  SPOTWIFI ui created (" + (AppLog.getVersionName() + "." + AppLog.getBuildNumber() + " " + AppLog.getBuildLabel()).trim() + ")  ================================================");   

		this.busy = false; 

		this.pendingIntent = getIntent();
		// Some launches have no intent action, so both the intent and its action are checked
		// before use.
		if ((this.pendingIntent != null) && (this.pendingIntent.getAction() != null))
		{
		    AppLog.log("LAUNCH INTENT: " + this.pendingIntent.getAction());
		    // This runs for any launch that has an action, including SHOW_MAP, and it runs before
		    // the splash-or-map decision.
		    onNoInternet(this.pendingIntent);
		}

		// A SHOW_MAP launch skips the splash screen
		if ((this.pendingIntent != null) && (this.pendingIntent.getAction() != null) && (this.pendingIntent.getAction().endsWith("SHOW_MAP"))) {
		    // A SHOW_MAP launch calls initialize() directly, and no splash task is posted.
		    initialize();
		} else {
		    // The splash task is posted on this activity's main-thread handler, so it runs only
		    // after onCreate returns. The splash layout set below is therefore always in place
		    // first, even though it is set after the post.
		    this.handler.postDelayed(this.splashTask, 1000L);

		    setContentView(R.layout.sw2_splash);

		    // The splash bitmap is optional. When it is null, the layout's own image stays.
		    Bitmap localBitmap = ImageLoader.loadBitmap("splash");
		    if (localBitmap != null) {
			ImageView localImageView = (ImageView)findViewById(R.id.imgSplash);
			if (localImageView != null) {
			    localImageView.setImageBitmap(localBitmap);
			}
		    }
		}

		getMainLooper().getThread();
		Thread.yield();
	    } catch (Exception localException) {
		// Any Exception during setup is logged and swallowed, and the activity keeps whatever
		// content was set before the failure. Errors are not caught here and go to the default
		// handler.
		AppLog.logError(localException);
	    }
	}

}
