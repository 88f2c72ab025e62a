package com.rallerix.spotwifi.mobipcs2;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.text.Html;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.android.maps.MapActivity;
import java.util.ArrayList;
import java.util.HashMap;

public class SpotWiFi extends MapActivity {
	static AppContext core = null;
	private static HashMap cacheMap = new HashMap();
	Context context = this;
	private Intent pendingIntent = null;
	Handler handler = new Handler();
	Boolean busy2 = false;
	private Boolean cancelled = false;
	private Long animDuration = 600L;
	private Long shortDelay = 200L;
	private Long hideDurationMs = 200L;
	
	View currentView = null;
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
	private String pendingTag = "";
	ArrayList alerts = null;
	
	private Boolean dropdownChecked = false;
	ArrayList overlayItems = null;
	
	String bssid = "";
	SpotGroup currentHotspot = null;
	ScanHotspotsThread networkState = null;
	String activeScreen = "";
	ArrayList scanResults = null;
	private Long connectStartMillis = 0L;
	private Long scanIntervalMs = 20000L;
	private String pendingMessage = "";
	private Long lastMinutes = -1L;
	private Integer maxRetries = 5;
	private Integer retryCount = 0;
	Long longDelayMillis = 30000L;
	ArrayList queuedItems = null;
	private Long lastCheckMillis = 0L;
	GestureDetector gestureDetector = null;
	Boolean allowSidebarAnim = true;
	public Runnable updateRunnable = new UpdateRunnable(this);
	public Runnable refreshRunnable = new RefreshRunnable(this);
	private Runnable autoHideTask = new AutoHideTask(this);
	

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


}
