package com.rallerix.spotwifi.mobipcs2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.text.Html;
import android.util.Patterns;
import android.view.Display;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MyLocationOverlay;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Map screen that hosts the home, settings, help and development panels. The btn* methods take a
 * View so they match the layout onClick handler signature.
 */
public class SpotWiFi extends MapActivity {

	/**
	 * core is static, so every instance of this activity shares it.
	 */
	static AppContext core = null;
	private static final Object lock = new Object();
	
	Activity activity = this;
	Context context = this;
	private Intent pendingIntent = null;
	Handler handler = new Handler();
	private Boolean busy = false;
	Boolean busy2 = false;
	private Long shortDelay = 200L;
	View currentView = null;
	ClusterOverlay navigator = null;
	private MyLocationOverlay locationOverlay = null;
	/**
	 * Intervals are in milliseconds: 45 s refresh, 20 s scan, 5 s retry, and 200 ms for the short
	 * delay.
	 */
	private Long refreshIntervalMs = 45000L;
	private Boolean autoConnect = false;
	String bssid = "";
	String lastDetail = "";
	private String deviceId = "";
	private String deviceModel = "";
	private String eapPhase2 = "";
	String activeScreen = "";
	ArrayList scanResults = null;
	private Long scanIntervalMs = 20000L;
	Integer batchSize = 20;
	private Long retryDelay = 5000L;
	private SpotGroup activeShare = null;
	private Long lastUpdateTime = 0L;
	Boolean clustersVisible = false;
	String bannerUrl = "";
	Long demoFrequentCount = 0L;
	Long currentExpiration = 0L;
	private HashMap shareParams = new HashMap();
	/**
	 * These Runnables are built with this activity during field setup and keep a reference to it.
	 */
	private Runnable hideTask = new HideTask(this);
	public Runnable updateTask = new UpdateTask(this);
	public Runnable refreshTask = new RefreshTask(this);
	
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

		if(!core.getWifi().isAvailable((String)shareParams.get("key"))) {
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
	    		message = message.replace("(1)", session.url);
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
			// Only samples with kind 0 count toward the totals; all others are skipped.
			if(sample.kind == 0) {
				for(KeyedValue keyedValue : (ArrayList<KeyedValue>)sample.entries) {
		    		if(keyedValue.name.equalsIgnoreCase("MOBILE")) {
		    			// Bytes for a period are megabytes times 1,000,000 plus bytes, less
		    			// baseline. For example, megabytes 3, bytes 250000 and baseline 50000 give
		    			// 3,200,000 bytes. sample.period indexes the 7-slot arrays, so it must be
		    			// in 0..6 or this throws.
		    			mobile_values[sample.period] = AppContext.formatBytes((keyedValue.megabytes * 1000000L) + keyedValue.bytes - keyedValue.baseline);
		    		}
		    		else if(keyedValue.name.equalsIgnoreCase("WIFI")) {
		    			wifi_values[sample.period] = AppContext.formatBytes((keyedValue.megabytes * 1000000L) + keyedValue.bytes - keyedValue.baseline);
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
					wifiInfo += "-  <b>" + network.bssid + "</b> " + network.level + "dBm " + network.name + " Ch" + network.encoding + "<br />";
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

}
