package com.rallerix.spotwifi.mobipcs2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import java.io.InputStream;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The resources the screens use: every layout the code names, with the ids the code looks up in it; the terms page. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	// The ids the code looks up in each layout, ":Type" where it casts; "@:Type" casts the root,
	// "@id" marks a dialog body, whose root id showDialog names.
	static final String SHELL = "content_container:ViewGroup control_panel get_hint "
			+ "layoutMap layoutSearch:LinearLayout list_title_row "
			+ "main_background main_tab map_overlay map_page mapcmdMap mapcmdRoadmap "
			+ "mapcmdSatellite mapsub menu_amap:ImageButton menu_map_submenu menu_modal_background "
			+ "progressBar1:ProgressBar progressBar2 scrollContainer search_bar:EditText search_clear:ImageButton "
			+ "search_entry:TextView search_icon:ImageView search_indicatorlayout search_label:ImageView "
			+ "search_list:ListView search_progress:ProgressBar "
			+ "search_workspace:TextView status_view terms_view txtLocation:EditText "
			+ "wifimappinpopup_list:ListView wifimappinpopup_list_title map_topbar map_my_location_button map_map_panel "
			+ "map_hotspots_panel ";
	static final String ROW = "list_item_icon_image:ImageView list_item_info:TextView list_item_message:TextView list_item_title:TextView ";
	static final String[] LAYOUTS = {
		"sw2_splash: imgSplash:ImageView",
		"map_view: " + SHELL,
		"main_view: " + SHELL + "accountsFlipper:ViewGroup BlockingView btn_refresh_ssid:ImageView btnLogin:TextView connectSection "
			+ "ConnectView currentView:ViewGroup db_info_icon:ImageView demoSection firstButton:ImageButton "
			+ "firstGlow:ImageView flbg help_tab helpHelpOverlay helpOverlay helpOverlayActions helpOverlayHelp "
			+ "helpOverlayHome helpOverlayMap HelpPanel1 home_page home_tab homeHelpOverlay HomePanel homePanelList:ListView "
			+ "homePanelView imageHeaderSync:ImageView layoutHome:ViewGroup mainBtnHome mainFlipper:ViewGroup map_tab "
			+ "mapHelpOverlay message NetworkPanel overlay panelConnecting3 pnlChat pnlScan pnlToast popup_window "
			+ "progress:ProgressBar pushTabSection qrcode qrcode_image:ImageView removeNameLayout reportSection search_view "
			+ "secondButton:ImageButton secondGlow:ImageView settingsHelpOverlay setup_tab sidebar_view SidebarBkgnd "
			+ "SidebarButtonHome:ImageButton SidebarButtonMap:ImageButton SidebarExtraItem SidebarHomeImage:ImageView "
			+ "SidebarMapImage:ImageView SidebarPanel splash_image:ImageView WebLayout1 about_view accept_terms_full "
			+ "account_view contact_us_view development_view faq_view frequents_view log_view app_view:ViewGroup "
			+ "main_view home_view home_title:TextView data_usage_panel data_usage_pie_graph:ImageView "
			+ "data_usage_total:TextView data_usage_wifi_total data_usage_mobile_total home_current_status home_logo "
			+ "home_width home_status:TextView home_connection_state:Button home_connection_note:TextView "
			+ "home_connection_subnote:TextView home_connection_name:TextView home_connection_ssid:TextView "
			+ "home_connection_info1:TextView home_connection_info2:TextView home_suspended_button home_connect_button "
			+ "home_scan_qr_code_button home_sign_in_button home_share_button home_edit_button home_add_button "
			+ "home_blacklist_button home_map_button home_feedback_button home_actions_popup home_feedback_popup_button "
			+ "home_map_popup_button home_long_press_tip home_spacer settings_view help_view menu_background_cover "
			+ "home_menu home_menu_current_status home_menu_data_usage home_menu_suspend home_menu_resume map_menu "
			+ "hotspots_menu full_sidebar share_qr_code networks_view preferences_view share_view signin_view "
			+ "tutorial_view settings_list:ListView",
		"map: map_view:MapView",
		"loading:",
		"message: MessageDialogLayout:ViewGroup MessageMessage:TextView msg_check:CheckBox",
		"message2: MessageDontShowCheckbox:CheckBox MessageNegativeButton:Button MessageNegativeButton2:Button "
			+ "MessagePositiveButton:Button MessagePositiveButton2:Button MessageSpace1 MessageSpace2 MessageText:TextView "
			+ "MessageTitle:TextView",
		"st_input_small_message: msg_text1:TextView msg_title:TextView txt_input:TextView txt_message2:TextView",
		"st_dropdown_small_message: chk_drop:CheckBox msg_text1:TextView msg_title:TextView "
			+ "txt_drop:TextView txt_message2:TextView",
		"st_listview_small_message: list_message2:ListView msg_title_list:TextView",
		"st_list_line_item: " + ROW,
		"list_item: " + ROW + "list_item_status_icon_image:ImageView",
		"list_row: " + ROW,
		"list_row_image_icon: " + ROW,
		"listitemproperties: " + ROW + "list_item_status_icon_image:ImageView",
		"search_item: " + ROW,
		"hotspotlistitem:",
		"hotspot_list_item: hotspot_item_bg hotspot_item_distance:TextView hotspot_item_duration:TextView "
			+ "hotspot_item_image0a:ImageView hotspot_item_image0b:ImageView hotspot_item_mask hotspot_item_text2:TextView "
			+ "hotspot_item_text3:TextView hotspot_item_units:TextView list_item_icon_image:ImageView",
		"balloon_overlay: balloon_item_details:TextView balloon_item_snippet:TextView balloon_item_title:TextView balloonMain "
			+ "balloonMainInnerLayout btnBalloon:Button call_button:ImageButton info_button:ImageButton "
			+ "navigate_button:ImageButton report_button:ImageButton",
		"no_internet: layoutfirst layoutNoInternet nonetwork nonetwork1:ProgressBar pbNoInternet:ProgressBar",
		"accept_terms: layoutAcceptTerms layoutAcceptTermsTop txtAcceptIntro:TextView wvTermsTop:WebView",
		"register_first_time: layoutRegisterFirstTime pnlRegisterIntro tbFirstRegistration:ToggleButton "
			+ "txtFirstRegEmail:EditText txtFirstRegName:TextView txtFirstRegPassword:EditText",
		"intro: layoutIntro",
		"register: @id tbFirstRegistration:ToggleButton txtFirstRegEmail:TextView txtFirstRegName:TextView "
			+ "txtFirstRegPassword:EditText",
		"dialog_search_hotspots: @id txtLocation:TextView txtPromptLocation:TextView txtPromptLocation2:TextView",
		"hotspotdialog: @id btnSpinnerSSID:ImageButton chkHotspotShowPassword:ToggleButton chkPhase2:CheckBox "
			+ "lblFieldPhase2Name:TextView lblHotspotBSSID:TextView lblHotspotBSSIDValue:TextView "
			+ "lblHotspotSsidValue:TextView lblPhase2Value:TextView topLeft:TextView "
			+ "txtHotspotName:TextView txtPassword:EditText connect_scan_hotspots:TextView connect_bssid:TextView "
			+ "connect_ssid:TextView connect_ssid_button:ImageButton connect_security_hidden:TextView "
			+ "connect_method_title:TextView connect_method:TextView connect_method_button:ImageButton "
			+ "connect_phase2_title:TextView connect_phase2:TextView connect_phase2_button:ImageButton "
			+ "connect_username_title:TextView connect_username_hidden:TextView connect_username:TextView "
			+ "connect_presharedkey_hidden:TextView connect_presharedkey:TextView "
			+ "connect_show_presharedkey_toggle:ToggleButton connect_add:CheckBox",
		"edit_hotspot_dialog: @id cbxEditHotspotShare:CheckBox lblEditHotspotAction:TextView lblEditHotspotTitle:TextView "
			+ "txtEditHotspotAccountName:TextView txtEditHotspotAddress:TextView txtEditHotspotAltPassword:TextView "
			+ "txtEditHotspotCapabilities:TextView txtEditHotspotName:TextView txtEditHotspotPassword:TextView "
			+ "txtEditHotspotSecurityKey:TextView txtEditHotspotUsername:TextView txtHotspotPassword:EditText",
		"home: home_main_connect_icon:ImageView homeDataUsageFooter homeDataUsageGraph:ImageView "
			+ "homeDataUsageLoading:TextView homeDataUsageNav homeDataUsageView homeHotspotList:ListView "
			+ "homeHotspotListContent:TextView homeHotspotListTitle:TextView homePopUnconfigure:ViewGroup homePopupFrame "
			+ "ico_suspend:ImageView retryInstruction retryView statusIcon:ImageView statusSummary step0 step1 step10 step11 "
			+ "step12 step2 step3 step4 step5 step6 step7 step8 step9 textDrillHeaderTitle:TextView textMobileBytes:TextView "
			+ "textNoRecordedUsage:TextView textUsageLabel:TextView textWiFiBytes:TextView",
		"accounts: accountsBrowser:WebView accountsSignInErrorMsg:TextView accountsSignInProgressNoTimeout "
			+ "accountsSignInProgressWait accountsSignInProgressWithTimeout accountsSignInText:TextView accountsSignInTips "
			+ "buttonSignInConfirmAuto:Button panelSignIn panelSignInProgress spinnerLayout textSignInConfirmAuto:TextView",
		"signin_dialog: @id loginFieldContainer:LinearLayout signInBody:TextView",
		"captive_caption: @:TextView",
		"captive_text: @:TextView",
		"captive_text_no_capitalize: @:TextView",
		"captive_text_no_capitalize_email: @:TextView",
		"captive_checkbox: @:CheckBox",
		"captive_password: @:LinearLayout passwordPlainText:TextView passwordToggle:ToggleButton",
		"captive_list: @:LinearLayout listText:TextView",
		"dialog_send_hotspot_feedback: @id "
			+ "txtSendHotspotFeedbackComments:TextView txtSendHotspotFeedbackEmail:EditText "
			+ "txtSendHotspotFeedbackName:TextView txtSendHotspotFeedbackSubject:TextView txtSendHotspotFeedbackType:TextView",
		"account: btnAccountChangePassword btnAccountLogin btnAccountLogout btnAccountRegister dividerAccountChangePassword "
			+ "dividerAccountLogout dryAccount lblAccountName:TextView lblAccountTitle:TextView "
			+ "scrollAccountContents:ScrollView",
		"sign_in: @id lblDialogTitle:TextView tbtnSignInPassword:ToggleButton txtCredentialPassword:EditText "
			+ "txtSignInEmail:EditText txtSignInPassword:TextView",
		"forgot_password: @id txtSignInEmail:EditText",
		"register_verify: @id tbtnRegisterPassword:ToggleButton txtPassword:EditText txtRegisterEmail:EditText "
			+ "txtRegisterName:TextView txtRegisterPassword:TextView",
		"register_recheck: @id tbtnRegisterPassword:ToggleButton txtPassword:EditText txtRegisterEmail:TextView "
			+ "txtRegisterName:TextView txtRegisterPassword:TextView",
		"change_password: @id lblDialogTitle:TextView message_input:EditText message_input_confirm:EditText "
			+ "messageChangePasswordNewPasswordValue:TextView messageChangePasswordPasswordValue:TextView "
			+ "tbtnChangePasswordPassword:ToggleButton tbtnChangePasswordPassword2:ToggleButton",
		"preferences_layout: preferencesContainer preferencesDistanceHeader:TextView preferencesGoodSignalText:TextView "
			+ "preferencesNotificationsHeader:TextView preferencesNotificationsImageRight:ImageButton "
			+ "preferencesNotificationsText:TextView preferencesScrollViewContainer:ScrollView preferencesShareText:TextView "
			+ "preferencesSignInHeader:TextView preferencesSignInImageRight:ImageButton preferencesSignInText:TextView "
			+ "preferencesWifiEnablingHeader:TextView preferencesWifiEnablingImageRight:ImageButton "
			+ "preferencesWifiEnablingText:TextView txtPreferencesDistanceDescription:TextView "
			+ "txtPreferencesEnableWifiDescription:TextView txtPreferencesGoodSignalDescription:TextView "
			+ "txtPreferencesNotificationsDescription:TextView txtPreferencesSignInDescription:TextView",
		"share_expiration_layout: @id shareHotspotExpirationImageRight:ImageButton shareHotspotExpirationValue:TextView "
			+ "txtShareHotspotExpirationDescription:TextView",
		"share_hotspot_layout: @id shareHotspotLayoutLongDescription:TextView shareHotspotLayoutShortDescription:TextView",
		"contact_dialog: @id textContactEmail:EditText textContactMessage:TextView textContactName:TextView",
		"settings_panel: checkBoxSettingsAutoConnect:CheckBox checkBoxSettingsBackgroundScan:CheckBox "
			+ "checkBoxSettingsDebugLog:CheckBox checkBoxSettingsFastScan:CheckBox checkBoxSettingsHotspotAlerts:CheckBox "
			+ "checkBoxSettingsMapLayer:CheckBox checkBoxSettingsMobileNetwork:CheckBox checkBoxSettingsOfflineMode:CheckBox "
			+ "checkBoxSettingsPowerSavingMode:CheckBox checkBoxSettingsShowHelpOnMap:CheckBox "
			+ "checkBoxSettingsShowNotifications:CheckBox checkBoxSettingsSilentUpdates:CheckBox content_layout_id "
			+ "textSettingsNetworkInfo:TextView textSettingsServer:TextView textSettingsUsage:TextView "
			+ "textSettingsWiFiInfo:TextView txtLoginServerDescription:TextView",
		"development_log: scrollLogView:ScrollView txtLogView:TextView webSpot",
		"text: textBody:WebView textTitle:TextView textView",
		"overlaytutorial: btnTutorialLeft btnTutorialRight ivTutorialDots1:ImageView ivTutorialDots2:ImageView "
			+ "ivTutorialDots3:ImageView ivTutorialDots4:ImageView ivTutorialDots5:ImageView ivTutorialDots6:ImageView "
			+ "ivTutorialDots7:ImageView ivTutorialDots8:ImageView ivTutorialDots9:ImageView tutorialOverlay "
			+ "tutorialPage1:UiGestureWebView tutorialPage2:UiGestureWebView tutorialPage3:UiGestureWebView "
			+ "tutorialPage4:UiGestureWebView tutorialPage5:UiGestureWebView tutorialPage6:UiGestureWebView "
			+ "tutorialPage7:UiGestureWebView tutorialPage8:UiGestureWebView tutorialPage9:UiGestureWebView",
		"about: aboutView appDate:TextView appVersion:TextView",
		"overlayterms: terms:WebView termsOverlay",
		// BxService's notification, reached by name and shown through RemoteViews.
		"bx_notification: history_graph:ImageView image:ImageView kbps:TextView text:TextView title:TextView",
	};
	static final String[] PACKAGES = { "android.widget.", "android.view.", "android.webkit.", "com.google.android.maps.", "com.rallerix.spotwifi.mobipcs2." };

	@Before
	public void setUp() throws Exception {
		TestApp.start();
	}

	@Test
	public void everyLayoutInflatesWithTheIdsAndTypesTheCodeLooksUp() throws Exception {
		SpotWiFi activity = TestApp.launch(null);
		ArrayList<String> faults = new ArrayList<String>();
		for (String row : LAYOUTS) {
			String layout = row.substring(0, row.indexOf(':'));
			Integer layoutId = activity.getResources().getIdentifier(layout, "layout", activity.getPackageName());
			View root;
			try {
				ViewGroup parent = new FrameLayout(activity);
				root = layout.equals("bx_notification") ? new RemoteViews(activity.getPackageName(), layoutId).apply(activity, parent)
						: activity.getLayoutInflater().inflate(layoutId, parent, false);
			} catch (Exception e) {
				faults.add(layout + " does not inflate: " + e);
				continue;
			}
			for (String entry : row.substring(row.indexOf(':') + 1).trim().split(" +")) {
				if (entry.length() == 0)
					continue;
				String[] idType = entry.split(":");
				View view = root;
				if (idType[0].equals("@id")) {
					if (root.getId() == View.NO_ID)
						faults.add(layout + ": root has no id");
					continue;
				} else if (!idType[0].equals("@")) {
					Integer id = activity.getResources().getIdentifier(idType[0], "id", activity.getPackageName());
					view = id == 0 ? null : root.findViewById(id);
				}
				if (view == null)
					faults.add(layout + ": " + idType[0] + " missing");
				else if (idType.length > 1 && !viewClass(idType[1]).isInstance(view))
					faults.add(layout + ": " + idType[0] + " is " + view.getClass().getSimpleName() + ", not " + idType[1]);
			}
		}
		assertEquals("", String.join("\n", faults));
	}

	@Test
	public void fullTermsShowTheRawTosPage() throws Exception {
		SpotWiFi activity = TestApp.launch(null);
		TestApp.idle(3000);
		// The button whose android:onClick is btnAcceptTermsFull.
		ArrayList<View> buttons = new ArrayList<View>();
		activity.findViewById(R.id.layoutAcceptTerms).findViewsWithText(buttons, "Read terms", View.FIND_VIEWS_WITH_TEXT);
		buttons.get(0).performClick();

		assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutAcceptTermsTop).getVisibility());
		WebView terms = (WebView) activity.findViewById(R.id.wvTermsTop);
		InputStream in = activity.getResources().openRawResource(R.raw.tos);
		String tos = new String(in.readAllBytes(), "UTF-8");
		in.close();
		assertTrue(tos.contains("<html"));
		assertEquals(tos, shadowOf(terms).getLastLoadDataWithBaseURL().data);
		assertEquals("file:///android_res/raw/", shadowOf(terms).getLastLoadDataWithBaseURL().baseUrl);
	}

	static Class viewClass(String name) throws Exception {
		for (String pkg : PACKAGES) {
			try {
				return Class.forName(pkg + name);
			} catch (ClassNotFoundException e) {
			}
		}
		throw new ClassNotFoundException(name);
	}
}
