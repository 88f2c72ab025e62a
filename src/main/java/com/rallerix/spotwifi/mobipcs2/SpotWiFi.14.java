package com.rallerix.spotwifi.mobipcs2;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.AvoidXfermode;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MyLocationOverlay;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Map-based activity whose screens are child views swapped in and out of one container;
 * currentView always holds the screen last shown, and the show and hide helpers below update it.
 */
public class SpotWiFi extends MapActivity {

	static AppLog core = null;
	private static HashMap cacheMap = new HashMap();
	
	// Tinted drawables, keyed by drawable id and then by tint color
	private static HashMap imageCache = null;
	
	Activity activity = this;
	Context context = this;
	
	private Intent pendingIntent = null;
	
	Handler handler = new Handler();
	
	Boolean busy2 = false;
	
	/**
	 * Fade-in length in milliseconds for showParentView; with its 200 ms start offset a fade ends
	 * about 600 ms after it starts.
	 */
	Long fadeDuration = 400L;
	
	/**
	 * Slide length in milliseconds for tutorial pages and for showing a child view.
	 */
	private Long shortDelayMs = 600L;
	private Long animDuration = 600L;
	
	View currentView = null;
	
	ConnectionHelper navigator = null;
	
	private MyLocationOverlay locationOverlay = null;
	
	private View helpView = null;
	
	private View.OnClickListener positiveListener = null;
	
	DataModel dataModel = null;
	
	private String carrier = "";
	
	String eapPassword = "";
	
	BxConnectionState currentSpot = null;
	HotspotInfo currentHotspot = null;
		
	String activeScreen = "";
	
	private String lastMessage = "";
	
	Long locationInterval = 2000L;	
	Long debounceMillis = 800L;

	private Long blinkSlowMs = 10000L;
	private Long blinkFastMs = 2000L;
	
	ArrayList markers = null;
	
	Boolean allowSidebarAnim = true;
	
	private Integer tutorialPage = 1;
	private Integer tileCount = 0;
	
	public Runnable refreshTask = new DismissTask(this);
	public Runnable stopTask = new CloseTask(this);
	
	Runnable flushTask = new FlushTask(this);
	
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
		
		} catch(Exception e) { AppLog.logException(e); }
	}
	
	public void btnMapHelpOverlay(View theOick) {
		
		try {
			
			View mapHelpOverlay = findViewById(R.id.mapHelpOverlay);
			if(mapHelpOverlay != null && mapHelpOverlay.getVisibility() == View.VISIBLE) {
				findViewById(R.id.helpOverlayMap).setVisibility(View.GONE);
				core.getEditor().putBoolean("MapHelpOverlay", true);
				core.setPrefsChanged(false);
			}

		} catch(Exception e) { AppLog.logException(e); }
		
	}
	
	public void btnSettingsHelpOverlay(View theOick) {
		
		try {

			View settingsHelpOverlay = findViewById(R.id.settingsHelpOverlay);
			if(settingsHelpOverlay != null && settingsHelpOverlay.getVisibility() == View.VISIBLE) {
				findViewById(R.id.helpOverlayActions).setVisibility(View.GONE);
				core.getEditor().putBoolean("SettingsHelpOverlay", true);
				core.setPrefsChanged(false);
			}
			
		} catch(Exception e) { AppLog.logException(e); }
		
	}
	
	public void btnHelpHelpOverlay(View theOick) {

		try {

			View helpHelpOverlay = findViewById(R.id.helpHelpOverlay);
			if(helpHelpOverlay != null && helpHelpOverlay.getVisibility() == View.VISIBLE) {
				findViewById(R.id.helpOverlayHelp).setVisibility(View.GONE);
				core.getEditor().putBoolean("HelpHelpOverlay", true);
				core.setPrefsChanged(false);
			}
			
		} catch(Exception e) { AppLog.logException(e); }
		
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
			findOrInflateView(R.id.tutorialOverlay, R.layout.overlaytutorial, 2131230880);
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
		GestureListener tutorialGestureListener = new GestureListener(this);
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
			
		} catch(Exception e) { AppLog.logException(e); }
		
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

			
		} catch(Exception e) { AppLog.logException(e); }
		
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
			
		} catch(Exception e) { AppLog.logException(e); }
		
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
		appVersion.setText(AppLog.getVersionName() + "." + AppLog.getBuildNumber());
		appDate.setText(AppLog.getBuildDate());

	}
	
	public void btnAboutTerms(View theClick) {

		try {
			showTerms();
		} catch (Exception e) { AppLog.logException(e); }
		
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
			AppLog.log("Load view " + getResources().getResourceEntryName(theResource));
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

				if(findViewById(2131231042) != null)
					findViewById(2131231042).setVisibility(View.INVISIBLE);

				if(findViewById(2131231002) != null)
					findViewById(2131231002).setVisibility(View.INVISIBLE);

				if(findViewById(2131230728) != null)
					findViewById(2131230728).setVisibility(View.INVISIBLE);
				
				if(findViewById(R.id.termsOverlay) != null)
					findViewById(R.id.termsOverlay).setVisibility(View.INVISIBLE);

				if(findViewById(2131231040) != null)
					findViewById(2131231040).setVisibility(View.INVISIBLE);

				if(findViewById(2131230790) != null)
					findViewById(2131230790).setVisibility(View.INVISIBLE);

				if(findViewById(R.id.aboutView) != null)
					findViewById(R.id.aboutView).setVisibility(View.INVISIBLE);

				if(findViewById(2131230792) != null)
					findViewById(2131230792).setVisibility(View.INVISIBLE);
				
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

	public void showParentView(View theView) {
		
		BxService.setQuietPeriod(1000L);
		
		AppLog.log(">>> NAVIGATE to " + getResources().getResourceEntryName(theView.getId()) + (currentView != null ? " (from " + getResources().getResourceEntryName(currentView.getId()) : "") + ")");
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
			AppLog.log(">>> SHOW CHILD " + getResources().getResourceEntryName(theView.getId()) + " of " + getResources().getResourceEntryName(theParent.getId()));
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
			AppLog.log(">>> HIDE CHILD " + getResources().getResourceEntryName(theView.getId()) + " of " + getResources().getResourceEntryName(theParent.getId()));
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
		
		} catch(Exception e)  { tintedBitmap = null; AppLog.logException(e, false); return tintedBitmap; }
		
		try {
		    // The copy takes the original's bounds and is cached only after every earlier step has
		    // succeeded.
		    tintedBitmap.setBounds(originalDrawable.getBounds());
		    subCache.put(highlightColor, tintedBitmap);
		} catch(Exception e)  { AppLog.logException(e, false); }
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

}
