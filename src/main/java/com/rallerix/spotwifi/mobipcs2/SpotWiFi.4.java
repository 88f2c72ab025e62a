package com.rallerix.spotwifi.mobipcs2;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.android.maps.MapActivity;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class SpotWiFi extends MapActivity  {

	static AppLog core = null;
	private static HashMap HOTSPOT_CACHE = null;

	Activity activity = this;
	Context context = this;

	private  Intent pendingIntent = null;

	// --- State & constants ---
	Handler h = new Handler();
	private Long	ANIM_DURATION = 600L;

	private View helpView = null;
	Dialog helpDialog = null;
	private View contentView = null;
	Integer iAdjustments = 0;
	Dialog progressDialog = null;
	String sDialogKey = "";
	private Boolean bDependencyCheckPassed = true;

	// slide-in panel controls
	private View.OnClickListener positiveForwardListener = null;
	private View.OnClickListener clickListener = null;
	private View.OnClickListener upgradeListener = null;
	private View.OnClickListener cancelListener = null;

	// home menu
	private View homeView = null;

	private ArrayList arrDialogStack = new ArrayList<>();

	// --- Persistent references ---
	private ArrayList arrHotspots = new ArrayList<>();
	private ArrayList arrCancelStack = new ArrayList<>();

	private String sPendingSsid = "";

	ArrayList APP_ALERTS = null;
	DataModel dm = null;
	RefreshThread refreshThread = null;
	ArrayList arrOverlayItems = null;
	
	private LinkedHashMap hmSettings = null;
	private ConnectionState lastState = ConnectionState.NONE;
	Integer buttonWidth = 0;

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

	Boolean allowSidebarAnim = true;

	private Integer iTutorialPanel = 1; 

	private Double iMaxLevel = 4.25;

	private Double iMinLevel = 5.0;

	// forces the next status refresh even when it would otherwise be skipped
	private Boolean bForceUpdate = false;

	private Boolean homeMenuEnabled = true;
	
	// --- Handlers & runnables ---
	private Runnable r2 = new CleanupTask(this);
	private Runnable runner = new SyncTask(this);
	private Runnable warningTester = new RetryTask(this);
	public Runnable stopTask = new CloseTask(this);
	public Runnable startTask = new StartTask(this);
	
	
	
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
			View dialogCancellable = this.findViewById(2131230983);
			View about = this.findViewById(2131230874);
			View menu = this.findViewById(2131230726);
			View tutorial = this.findViewById(2131231052);
			View homeMenu = this.findViewById(2131230961);
			View homeMenuOption1 = this.findViewById(2131230966);
			View homeMenuOption2 = this.findViewById(2131230969);
			View promo = this.findViewById(2131230960);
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
			View popupFrame = this.findViewById(2131230973);
			View status = this.findViewById(2131230885);
			View statsCanvas = this.findViewById(2131230888);
			View statusDetailPanel = this.findViewById(2131230865);
			View statusOptionsPanel = this.findViewById(2131231042);
			View detailFrame = this.findViewById(2131230932);
			View settingsFrame = this.findViewById(2131230954);
			View hotspotList = this.findViewById(2131230957);
			View detailContent = this.findViewById(2131230949);
			View accountsFrame = this.findViewById(2131231002);
			View serversFrame = this.findViewById(2131230728);
			View approvedFrame = this.findViewById(2131231007);
			View networksFrame = this.findViewById(2131231040);
			View logsFrame = this.findViewById(2131230790);
			View overlayPanel = this.findViewById(2131230721);
			View overlayContent = this.findViewById(2131231050);
			View testServerFrame = this.findViewById(2131230792);
			View hotspotDetails = this.findViewById(2131230846);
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
			AppLog.error(e);
		}
		return false;
	}

	// Ensure the worker thread is running
public void startStatusThread() {
	// A thread is created only when none is held. Stopping sets the field to null, so the next
	// call creates a new one.
	if (dm == null) {
		dm = new DataModel(this);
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
	View status = this.findViewById(2131230885);
	View overlayPanel = this.findViewById(2131230721);
	View statusDetailPanel = this.findViewById(2131230865);
	View statusOptionsPanel = this.findViewById(2131231042);
	View statusStats = this.findViewById(2131230899);
	View statsCanvas = this.findViewById(2131230888);
	TextView tv = (TextView) this.findViewById(2131230886);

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
		tv.setText(2131034764);
	}
	else if (status.getVisibility() != View.VISIBLE) {
		// Not visible: update the status window and bring it into view
		tv.setText(2131034764);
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
	View statusUpdateLine1 = findViewById(2131230900);
	View statusUpdateLine2 = findViewById(2131230901);
	View statusUpdateLine2a = findViewById(2131230929);
	View statusUpdateLine3 = findViewById(2131230930);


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
		AppLog.debug(">>> Show statistics");
		View statusStats = findViewById(2131230899);
		View statsCanvas = findViewById(2131230888);
		statusStats.setVisibility(View.GONE);
		statsCanvas.setVisibility(View.VISIBLE);
		
		ImageView iv = (ImageView) findViewById(2131230892);
		TextView tv = (TextView) findViewById(2131230893);
		View y = findViewById(2131230895);
		View x = findViewById(2131230897);
		tv.setVisibility(View.INVISIBLE);
		iv.setVisibility(View.INVISIBLE);
		y.setVisibility(View.INVISIBLE);
		x.setVisibility(View.INVISIBLE);
		drawStatistics();
	}
	
	public void showHomeMenu() {
		BxService.postponeUpdates(1000L);
		View v = this.findViewById(2131230961);
		View p = findViewById(2131230960);

		AppLog.debug(">>> Show home menu");
		View optionCurrentStatus = findViewById(2131230962);
		View optionDataUsage = findViewById(2131230963);
		View optionSuspend = findViewById(2131230964);
		View optionResume = findViewById(2131230965);
		optionCurrentStatus.setVisibility(View.VISIBLE);
		optionDataUsage.setVisibility(View.VISIBLE);
		// While the statistics canvas is shown, the menu offers Current Status instead of Data
		// Usage and hides both suspend and resume.
		if( this.findViewById(2131230888).getVisibility() == View.VISIBLE ) {
			optionDataUsage.setVisibility(View.GONE);
		}
		else {
			optionCurrentStatus.setVisibility(View.GONE);
		}
		if( this.findViewById(2131230888).getVisibility() == View.VISIBLE ) {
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
		View v = this.findViewById(2131230961);
		View p = findViewById(2131230960);
		if( v != null && p != null && v.getVisibility() == View.VISIBLE) {
			AppLog.debug(">>> Hide home menu");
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
			refreshThread = new RefreshThread(this);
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
		View status = this.findViewById(2131230885);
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
					View vStatusWindow = this.findViewById(2131230885);
					// Unless an update is forced, nothing is drawn while the status window is
					// hidden or the profile or menu is scrolled open.
					if( !bForceUpdate && ( vStatusWindow.getVisibility() != View.VISIBLE || isProfileScrolled() || isMenuScrolled() ) ) {
						return;
					}
					AppLog.checkpoint();
					// Rendering needs a pending forced update, the bForce argument, or an idle
					// service.
					if( bForceUpdate || bForce || !BxService.isBusy() ) {
						applyVisibilityRules();
						
						Button advanced = (Button) this.findViewById(2131230905);
						if (advanced == null) return;
						
						TextView tvName = (TextView) this.findViewById(2131230908);
						TextView tvLocation = (TextView) this.findViewById(2131230909);
						TextView tvDetail = (TextView) this.findViewById(2131230910);
						TextView tvPrefix = (TextView) this.findViewById(2131230911);
						if( tvName != null && tvDetail != null && tvLocation != null && tvPrefix != null ) {
							if( sNetworkName != null ) {
								tvName.setText(sNetworkName);
							}
							if( sBssid != null ) {
								tvLocation.setText(sBssid);
							}
							if( sDetail != null ) {
								tvDetail.setText(sDetail);
							}
							if( sFooter != null ) {
								tvPrefix.setText(sFooter);
							}
						}
						
						TextView tvProfileName = (TextView) this.findViewById(2131230906);
						TextView tvProfileDetails = (TextView) this.findViewById(2131230907);
						
						if( (tvProfileName != null) && (tvProfileDetails != null) ) {
							if( sAccountName != null ) {
								tvProfileName.setText(sAccountName);
							}
							if( sAccountEmail != null ) {
								tvProfileDetails.setText(sAccountEmail);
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
									// adding the 2131230920 action a second time.
									if (bxStatus == ConnectionState.ATTEMPTING_SIGN_IN || 
											bxStatus == ConnectionState.SIGN_IN_REQUIRED || 
											core.getConnection().getSignInUrl().length() > 0) {
										i = addStatusAction( i, 2131230916, 0);
										i = addStatusAction( i, 2131230920, 0);
										bSignIn = true;
									}
	
									ServiceProvider provider = getServiceProvider();
									ProbeInfo detection = getProbeInfo();
									if (detection != null && detection.result != BxStatusCodes.SUCCESS) {
										i = addStatusAction( i, 2131230917, 0);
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
												i = addStatusAction( i, 2131230918, 0);
												if (!bSignIn) {
													i = addStatusAction( i, 2131230920, 0);
												}
												// A position of exactly 0.0, 0.0 counts as unknown,
												// so no location action is offered for it.
												if( (detection.latitude != 0.0 || detection.longitude != 0.0) && canShowLocation() ) {
													i = addStatusAction( i, 2131230921, 2131230927);
													bHasQuality = true;
												}
											}
											else {
												i = addStatusAction( i, 2131230919, 0);
												if (!bSignIn) {
													i = addStatusAction( i, 2131230920, 0);
												}						
											}
										}
										else {
											i = addStatusAction( i, 2131230919, 0);
											if (!bSignIn) {
												i = addStatusAction( i, 2131230920, 0);
											}
										}
									}
									else {
										i = addStatusAction( i, 2131230918, 0);
										if (!bSignIn) {
											i = addStatusAction( i, 2131230920, 0);
										}																	
										if( detection != null && (detection.latitude != 0.0 || detection.longitude != 0.0) && canShowLocation() ) {
											i = addStatusAction( i, 2131230921, 2131230927);
										}
									}
									// This action is offered only when the string resource is not
									// literally "false" and the probe result is SUCCESS.
									if (!getString(2131034122).equals("false") && detection != null && detection.result == BxStatusCodes.SUCCESS) {
										i = addStatusAction( i, 2131230922, 2131230926);
									}
								}						
								else {
									i = addStatusAction( i, 2131230914, 0);
									i = addStatusAction( i, 2131230915, 0);
								}
							}
							else {
								// While suspended, only a single action is shown, whatever the
								// connection state.
								i = addStatusAction( i, 2131230912, 2131230912);
							}
							
							setStatusDetail(i);
							
							// The map is built once, on the first state change, and reused after
							// that. A state with no entry falls back to the NONE entry, whose zero
							// text id yields an empty label.
							if( hmSettings == null ) {
								hmSettings = new LinkedHashMap<>();
								hmSettings.put(ConnectionState.NONE, new ViewConfig(this, 0,0,1f,getResources().getColor(2131165212)));
								hmSettings.put(ConnectionState.SUSPENDED, new ViewConfig(this, 2131034200,0,1f,getResources().getColor(2131165212)));								
								hmSettings.put(ConnectionState.NOT_CONNECTED, new ViewConfig(this, 2131034788,2131034246,0.86f,getResources().getColor(2131165211)));
								hmSettings.put(ConnectionState.SCANNING, new ViewConfig(this, 2131034202,2131034246,1f,getResources().getColor(2131165213)));
								hmSettings.put(ConnectionState.CONNECTING, new ViewConfig(this, 2131034203,2131034252,1f,getResources().getColor(2131165214)));
								hmSettings.put(ConnectionState.VERIFYING, new ViewConfig(this, 2131034204,2131034252,1f,getResources().getColor(2131165215)));
								hmSettings.put(ConnectionState.TESTING_QUALITY, new ViewConfig(this, 2131034206,2131034252,0.9f,getResources().getColor(2131165216)));
								hmSettings.put(ConnectionState.CONNECTED, new ViewConfig(this, 2131034207,2131034252,1f,getResources().getColor(2131165217)));
								hmSettings.put(ConnectionState.NO_INTERNET, new ViewConfig(this, 2131034208,2131034252,1f,getResources().getColor(2131165218)));
								hmSettings.put(ConnectionState.SLOW_INTERNET, new ViewConfig(this, 2131034210,2131034252,0.8f,getResources().getColor(2131165219)));	
								hmSettings.put(ConnectionState.POOR_CONNECTION, new ViewConfig(this, 2131034211,2131034252,0.8f,getResources().getColor(2131165220)));
								hmSettings.put(ConnectionState.ATTEMPTING_SIGN_IN, new ViewConfig(this, 2131034212,2131034244,0.7f,getResources().getColor(2131165221)));
								hmSettings.put(ConnectionState.SIGN_IN_REQUIRED, new ViewConfig(this, 2131034213,2131034244,0.78f,getResources().getColor(2131165222)));
								hmSettings.put(ConnectionState.ASSOCIATION_FAILED, new ViewConfig(this, 2131034214,2131034246,0.78f,getResources().getColor(2131165223)));
								hmSettings.put(ConnectionState.AUTHENTICATION_FAILED, new ViewConfig(this, 2131034215,2131034246,0.78f,getResources().getColor(2131165224)));								
								hmSettings.put(ConnectionState.IP_ADDRESS_FAILED, new ViewConfig(this, 2131034216,2131034246,0.78f,getResources().getColor(2131165225)));
								hmSettings.put(ConnectionState.LOST_CONNECTION, new ViewConfig(this, 2131034217,2131034246,0.78f,getResources().getColor(2131165226)));
								hmSettings.put(ConnectionState.NOT_APPROVED, new ViewConfig(this, 2131034218,2131034246,0.9f,getResources().getColor(2131165227)));
								hmSettings.put(ConnectionState.NONE_APPROVED, new ViewConfig(this, 2131034815,2131034246,0.9f,getResources().getColor(2131165228)));
								hmSettings.put(ConnectionState.DISCONNECTED, new ViewConfig(this, 2131034219,2131034246,0.9f,getResources().getColor(2131165229)));
							}
							ViewConfig vc = (ViewConfig) hmSettings.get(lastState);
							if( vc == null ) {
								vc = (ViewConfig) hmSettings.get(ConnectionState.NONE);
							}
							
							Integer iString = vc.textId;
							// Manual connect overrides the label for NOT_CONNECTED only. The hint
							// and color still come from that state's entry.
							if( lastState == ConnectionState.NOT_CONNECTED && core.getNetworks().isManualConnect() ) {
								iString = 2131034816;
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
							ViewHintUtils.reset(advanced);
							fitTextSize((TextView) this.findViewById(2131230904), Integer.valueOf(20));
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
				AppLog.error(e);
			}
			// This line runs after a full pass or a caught exception. The early return for a
			// missing button leaves the flag set. The first early return happens only when the
			// flag is already false.
			bForceUpdate = false;
			
		}
	
	}
