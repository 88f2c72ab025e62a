package com.rallerix.spotwifi.mobipcs2;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MyLocationOverlay;
import java.util.ArrayList;
import java.util.HashMap;

public class SpotWiFi extends MapActivity {

	static AppContext core = null;	
	private static HashMap hotspotCache = null;
	
	Activity activity = this;
	Context context = this;
	private Intent pendingIntent = null;
	Handler handler = new Handler();
	Long fadeDuration = 400L;
	private Long shortDelay = 200L;
	View currentView = null;
	private MyLocationOverlay locationOverlay = null;
	Dialog dialog2 = null;
	String dialogKey = "";
	private ArrayList dialogStack = new ArrayList();
	private ArrayList hotspots = new ArrayList();
	private ArrayList actionList = new ArrayList();
	private ArrayList favoriteList = new ArrayList();
	private ArrayList nearby = new ArrayList();
	private ArrayList cancelStack = new ArrayList();
	private ArrayList layoutStack = new ArrayList();
	private ArrayList pendingList = new ArrayList();
	private ArrayList keyStack = new ArrayList();
	Boolean fetching = false;
	private Long fetchStartTime = 0L;
	ArrayList scanResults = null;
	private Long connectStartMillis = 0L;
	private Long scanIntervalMs = 1000L * 20L;
	private Integer retryCount = 0;
	Integer selectedIndex = 0;
	private Long blinkSlowMs = 1000L * 10L;
	private Long lastUpdateTime = 0L;
	private ArrayList hotspotsFound = null;
	Boolean isSyncing = false;
	private ArrayList captiveInputs = null;
	private Boolean forceReload = false;
	String currentBody = "";
	Long lastCheckMillis = 0L;
	Boolean isFirstRun = false;
	Integer columnCount = 4;
	Runnable notifyTask = new WaitSignInRunnable(this);
	Runnable saveTask = new SavePageRunnable(this);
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
			new RecordDataSpansTask(this, masterView, navView, footerView, loadingView, graphView).execute();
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
							R.string.signin_inputs_changed_dialog_button, R.string.do_not_join_text, new SignInRetryClickListener(this), null, new LoginClickListener(this), null);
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
}
