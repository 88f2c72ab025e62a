package com.rallerix.spotwifi.mobipcs2;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MyLocationOverlay;
import com.google.zxing.BarcodeFormat;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import org.json.JSONObject;

public class SpotWiFi extends MapActivity {
	static AppContext core = null;
	static final Object lock = new Object();
	private static HashMap valueCache = null;
	private static HashMap lookupCache = null;
	Activity activity = this;
	Context context = this;
	private Intent intent = null;
	Handler handler = new Handler();
	Boolean isBusy = false;
	private Boolean isClosing = false;
	Long mediumDelay = 400L;
	private Long longDelay = 600L;
	private Long shortDelay = 200L;
	View currentView = null;
	private MyLocationOverlay locationOverlay = null;
	private Boolean allowMessage = true;
	private ArrayList itemList = new ArrayList<>();
	private String statusText = "";
	private String detailText = "";
	String currentName = "";
	ArrayList resultList = null;
	private Long refreshInterval = 20000L;
	private Long lastUpdate = 0L;
	private Double highSignalThreshold = 5.0;
	private Boolean isGpsEnabled = true;
	private Boolean isWifiEnabled = true;
	private Boolean isSoundOn = true;

	public void confirmSignOut() {
		
		if (core.settings().getAccountName().length() == 0) {
			showMessage(getString(R.string.account_backup_msg));
		} else {
			showMessage2(getString(R.string.account_signout_msg), getString(R.string.action_yes), new SignOutConfirmListener(this));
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
			showMessage2(getString(R.string.account_backup_prompt), getString(R.string.action_continue), new BackupConfirmListener(this));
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

	

	private SpotSettings currentHotspot2 = null;
	private SpotGroup currentShare = null;
	Long currentExpiration = 0L;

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
					shareUrl = shareUrl.replace("(2)", site.url + profileId.toString());
				else shareUrl = shareUrl.replace("(2)", "www.netshare.example");

				SessionInfo store = core.hotspots().getLink("playstore");
				if (store != null)
					shareUrl = shareUrl.replace("(3)", store.url);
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

	private String prefixKey = "SH4R";
	private String shareSuffix = "R4HS";
	private String shareKey = "SHARE_KEY_PLACEHOLDER";
	private HashMap shareParams = new HashMap();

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

	public Runnable refreshTask = new RefreshTask(this);
	public Runnable updateTask = new UpdateTask(this);

}
