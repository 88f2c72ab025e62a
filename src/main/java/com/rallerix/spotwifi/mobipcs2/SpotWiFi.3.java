package com.rallerix.spotwifi.mobipcs2;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.flurry.android.FlurryAgent;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MyLocationOverlay;
import java.util.ArrayList;

/**
 * Initial class
 */
public class SpotWiFi extends MapActivity {

	/** App data access and storage */
	static AppContext core = null;

	/** Reference to current activity */
	Activity activity = this;

	/** Reference to app context */
	Context context = this;

	private Intent pendingIntent = null;

	/** General purpose handler */
	Handler handler = new Handler();

	private Boolean busy = false;

	/** Set while the activity is paused */
    Boolean isBusy = false;

    Boolean busy2 = false;

	/**
	 * Marks a LoadingTask as started; see startLoadingTask.
	 */
	private Boolean cancelled = false;

	/** How long to fade on and off */
	Long fadeDuration = 400L;

	/** Duration of slide-in animation */
	private Long shortDelayMs = 600L;

	private Long animDuration = 600L;

	private Long shortDelay = 200L;

    private Long hideDurationMs = 200L;

    View currentView = null;

    ClusterOverlay navigator = null;

    /** Overlay to display our location */
    private MyLocationOverlay locationOverlay = null;

    /** Loading dialog */
    private Dialog dialog = null;

    /** Content of the loading dialog */
    private View contentView = null;

    private View helpView = null;

    private Boolean allowMessage = true;

    private OnClickListener positiveListener = null;

    private OnClickListener clickListener = null;

    private OnClickListener closeClickListener = null;

    private ArrayList dialogStack = new ArrayList();

    private ArrayList layoutStack = new ArrayList();

    CheckHomeThread dataModel = null;

    Boolean locationFixed = false;

    /** Last known connection state */
    private ConnectionState connectionState = ConnectionState.NONE;

    private Long refreshIntervalMs = 45000L;

    private String bssidFilter = "";

    String carrier = "";

    String statusText = "";

    private String detailText = "";

    SpotGroup currentHotspot = null;

    ArrayList scanResults = null;

    private Long connectStartMillis = 0L;

    private Long scanIntervalMs = 20000L;

    private String pendingMessage = "";

    private Integer retryCount = 0;

    Integer selectedIndex = 0;

    ArrayList markers = null;

    private Long lastUpdateTime = 0L;

    Boolean allowSidebarAnim = true;

	private SessionInfo mapLayer = null;

	/** Version of the terms text to accept */
	private String cacheDirPath = "";

	/** Checksum of the terms page */
	private Long termsChecksum = 0L;

	Long demoFrequentCount = 0L;

	/**
	 * Minimum gap in ms between home-view refreshes in runMainLoop; 300000 is five minutes.
	 */
	private Long pollInterval = 300000L;

    private ArrayList hotspotsFound = null;

	Boolean isSyncing = false;

	Boolean connectAttempted = false;

	private Runnable refreshTask2 = new RefreshTask(this);

	Runnable connectWatchdog = new FrequentsRunnable(this);

	Runnable connectTask2 = new NoInternetViewRunnable(this);

	Runnable refreshTask3 = new ShowMessageRunnable(this);

	private Runnable blinkRunnable = new LoadDataRunnable(this);

	Runnable checkTask = new MoveToMyLocationRunnable(this);

	public Runnable refreshTask = new CheckMapInternetRunnable(this);

	public Runnable stopTask = new UpdateHotspotsRunnable(this);

	Runnable flushTask = new SetHotspotsRunnable(this);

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
		// second LoadingTask starts while one is marked running.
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
			new LoadingTask(this).execute();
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
				contentView = inflater.inflate(R.layout.loading, null);
		        dialog.setContentView(contentView);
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
			animation.setAnimationListener(new AcceptTermsFadeListener(this));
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
    	// skipped if a LoadingTask is already marked running.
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
					favs.add(entry.name);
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
		    if (startup != null && startup.message.length() > 0) {
		    	// Saving with an empty message makes the startup message show only once.
		    	core.store().saveSession(startup.name, "", startup.data, startup.extra);
		    	showMessageAndThen(startup.message, new StartMessageClickListener(this));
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
    	showSidebar(true);
    	refreshHotspots();
    	AppContext.log(">>> Show main view");
    	View mapView = findViewById(2131230883);
    	// Brought to the front before fading in so it draws above the first-run views.
    	mapView.bringToFront();
    	mapView.setVisibility(View.VISIBLE);
    	logAnalyticsEvent("home_view");
    	// Fade in this view by transparency
    	Animation animation = new AlphaAnimation(0.f, 1.f);
    	animation.setDuration(fadeDuration);
    	animation.setStartOffset(300L);
    	animation.setAnimationListener(new MainViewFadeListener(this));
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
}
