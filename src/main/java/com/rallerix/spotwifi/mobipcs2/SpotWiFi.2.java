package com.rallerix.spotwifi.mobipcs2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.InflateException;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import org.json.JSONException;
import org.json.JSONObject;

public class SpotWiFi extends MapActivity {
    
    /**
     * Shared by every instance in the process and stays null until initialize creates it, so the
     * lifecycle callbacks below check it before use.
     */
    static AppContext core = null;
    
    static final Object LOCK = new Object();
    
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
    private Long shortDelay = 200L;
    
    View currentView = null;
    ClusterOverlay navigator = null;
    private MyLocationOverlay locationOverlay = null;
    
    private Dialog dialog = null;
    private View helpView = null;
    
    Dialog dialog2 = null;
    private View contentView = null;
    
    Integer adjustAttempts = 0;
    
    Dialog dialog3 = null;
    
    private Boolean allowMessage = true;
    
    private View.OnClickListener clickListener = null;
    private View.OnClickListener closeClickListener = null;
    private View.OnClickListener cancelListener = null;
    
    DialogInterface.OnClickListener dialogClickListener = null;
    
    private ArrayList actionList = new ArrayList();
    private ArrayList cancelStack = new ArrayList();
    
    private String lastQuery = "";
    private String cachedValue = "";
    
    ArrayList alerts = null;
    private String dropdownSelection = "";
    
    private Boolean isMapMode = false;
    
    CheckHomeThread dataModel = null;
    Boolean mapReady = true;
    
    private LinkedHashMap networkMap = null;
    private String bssidFilter = "";
    String bssid = "";
    GeoPoint mapCenter = null;
    
    private Integer detailZoom = 14;
    
    Boolean autoCenter = true;
    Integer selectedIndex = 0;
    Integer batchSize = 20;
    
    SpotSettings currentNetwork = null;
    
    Long locationInterval = 2000L;
    private Long blinkFastMs = 2000L;
    
    ArrayList markers = null;
    
    private Long lastUpdateTime = 0L;
    
    private String cacheDirPath = "";
    private static HashMap cacheMap = new HashMap();
    
    private Long termsChecksum = 0L;
    
    Long demoFrequentCount = 0L;
    
    Boolean connectAttempted = false;
    Boolean captiveShown = false;
    Boolean isEnabled = false;
    
    private Boolean homeMenuEnabled = true;
    private Boolean isGpsEnabled = true;
    private Boolean isWifiEnabled = true;
    private Boolean isSoundOn = true;
    
    /**
     * Static, so a loaded hotspot cache outlives recreation of this activity within the same
     * process; initialize only reloads the map while it is null.
     */
    private static HashMap hotspotCache = null;
    
    Runnable connectWatchdog = new FrequentsRunnable(this);
    
    public Runnable refreshTask = new CheckMapInternetRunnable(this);
    public Runnable stopTask = new UpdateHotspotsRunnable(this);
    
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
                core.notifications().setTextResource(Integer.valueOf(2131034201));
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
            core.locationUpdater().updateLocation(true, true);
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
            ((ListView) findViewById(R.id.search_listview)).setOnItemClickListener(new SuggestionItemClickListener(this));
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
}
