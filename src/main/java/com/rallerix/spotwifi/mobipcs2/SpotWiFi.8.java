package com.rallerix.spotwifi.mobipcs2;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import org.json.JSONException;
import org.json.JSONObject;

public class SpotWiFi extends MapActivity
{
	static AppLog core = null;

	Activity activity = this;
	Context context = this;
	private Intent pendingIntent = null;
	Handler handler = new Handler();
	private Long shortDelayMs = 600L;

	ConnectionHelper navigator = null;
	private MyLocationOverlay locationOverlay = null;
	private String searchText = "";
	private String cachedValue = "";
	ArrayList alerts = null;
	private String dropdownSelection = "";
	private Boolean dropdownChecked = false;
	private Integer iconResId = R.drawable.sidebar_11_enabled;
	private static MapView mapView = null;
	private static ViewGroup mapContainer = null;
	private Boolean isMapMode = false;
	DataModel dataModel = null;
	private static HashMap hotspotCache = null;
	SpotManager refreshThread = null;
	private String deviceId = "";

	String activeScreen = "";

	Integer currentIndex = 0;
	private Integer maxZoom = 19;
	private Integer closeZoom = 21;
	Boolean autoCenter = true;

	Integer selectedIndex = 0;

	private Long blinkSlowMs = 10000L;
	private Long lastUpdateTime = 0L;
	Runnable checkTask = new MoveToMyLocationRunnable(this);
	public Runnable refreshTask = new CheckMapInternetRunnable(this);
	public Runnable stopTask = new UpdateHotspotsRunnable(this);
	Runnable flushTask = new SetHotspotsRunnable(this);

	public void btnHomeSuspend2Hours(View view) {
		try {
			AppLog.info(">>> HOME SUSPEND 2 HR");
			// A one-second quiet period is set before the Wi-Fi state is changed.
			BxService.setQuietPeriod(1000L);
			// 7200000 ms is two hours.
			applyNetworkChange(7200000L);
		}
		catch (Exception e) {
			AppLog.error(e);
		}
	}

	public void btnHomeSuspendUntilIResume(View view) {
		try {
			AppLog.info(">>> HOME SUSPEND UNTIL I RESUME");
			BxService.setQuietPeriod(1000L);
			// Long.MAX_VALUE stands for an open-ended suspension that lasts until resume.
			applyNetworkChange(Long.MAX_VALUE);
		}
		catch (Exception e) {
			AppLog.error(e);
		}
	}

	public void btnHomeSuspendResume(View view) {
		try {
			AppLog.info(">>> HOME RESUME");
			BxService.setQuietPeriod(1000L);
			core.getWifiController().resumeAutoWifi();
			ImageView suspend = (ImageView)findViewById(R.id.ico_suspend);
			suspend.setImageResource(R.drawable.btn_suspend);
		}
		catch (Exception e) {
			AppLog.error(e);
		}
	}

	/**
	 * This is not a pure check. Calling it may create and attach the map view through getMapView.
	 */
	public Boolean isMapAvailable() {
		Boolean res = false;
		try {
			Class.forName("com.google.android.maps.MapView");
			if (getMapView() != null) {
				res = true;
			}
		}
		catch (ClassNotFoundException e) {
			AppLog.info(e.toString());
		}
		catch (Exception e) {
			AppLog.info(e.toString());
		}
		return res;
	}

	public MapView getMapView() {
		// The static mapView is cleared on every call, so it reflects only what this call finds or
		// creates.
		mapView = null;
		try {
			// Without the maps library this throws ClassNotFoundException and null is returned.
			Class.forName("com.google.android.maps.MapView");
			mapView = (MapView)findViewById(R.id.map_view);
			if (mapView == null) {
				// The map layout is inflated only when no map view exists in the current layout.
				// Its drawing caches are set up once, here.
				mapView = (MapView)inflateView(R.id.map_view, R.layout.map, R.id.content_container);
				mapContainer = (ViewGroup)findViewById(R.id.content_container);
				if (mapView != null) {
					mapView.setAlwaysDrawnWithCacheEnabled(true);
					mapView.setPersistentDrawingCache(MapView.PERSISTENT_ALL_CACHES);
					mapView.setDrawingCacheEnabled(true);
					mapView.setDrawingCacheBackgroundColor(android.graphics.Color.WHITE);
					mapView.setDrawingCacheQuality(MapView.DRAWING_CACHE_QUALITY_HIGH);
				}
			}
			// A map view that exists but is not in this activity's layout is detached from its old
			// container and added to the current one.
			if (mapView != null && findViewById(R.id.map_view) == null) {
				if (mapContainer != null) {
					mapContainer.removeView(mapView);
				}
				mapContainer = (ViewGroup)findViewById(R.id.content_container);
				if (mapContainer == null) {
					// Without a content container this returns null, even though mapView stays
					// set.
					return null;
				}
				mapContainer.addView(mapView);
			}
		}
		catch (ClassNotFoundException e) {
			AppLog.info(e.toString());
		}
		catch (Exception e) {
			AppLog.info(e.toString());
		}
		return mapView;
	}

	public void showMap() {
		if (isMapAvailable()) {
			hideSidebar();
			View view_header = findViewById(2131230932);
			View view_title = findViewById(2131230945);
			View view_footer = findViewById(2131230949);
			View view_mapbar = findViewById(2131230934);
			View view_menu = findViewById(2131230943);
			View view_hint = findViewById(R.id.get_hint);
			View view_toprow = findViewById(R.id.list_title_row);
			TextView view_workspace = (TextView)findViewById(R.id.search_workspace);
			// The first branch runs when header and footer are both visible. The second runs when
			// the header is hidden, and it also selects the second tab and shows the header.
			if (view_header.getVisibility() == View.VISIBLE && view_footer.getVisibility() == View.VISIBLE) {
				view_footer.setVisibility(View.INVISIBLE);
				view_title.setVisibility(View.VISIBLE);
				view_toprow.setVisibility(View.VISIBLE);
				view_hint.setVisibility(View.GONE);
				view_workspace.setVisibility(View.VISIBLE);
				view_workspace.setText(R.string.mapview_caption);
				view_menu.setVisibility(View.VISIBLE);
				setParentViewActive(view_header, true);
				view_mapbar.invalidate();
			}
			else if (view_header.getVisibility() != View.VISIBLE) {
				view_footer.setVisibility(View.INVISIBLE);
				view_title.setVisibility(View.VISIBLE);
				view_toprow.setVisibility(View.VISIBLE);
				view_hint.setVisibility(View.GONE);
				view_workspace.setVisibility(View.VISIBLE);
				view_workspace.setText(R.string.mapview_caption);
				view_menu.setVisibility(View.VISIBLE);
				setParentViewActive(view_header, true);
				selectSecondTab();
				showParentView(view_header);
			}
			setupLocationOverlay();
			startRefreshThread2();
			// The flush task runs one second after the refresh thread starts.
			handler.postDelayed(flushTask, 1000L);
			locationOverlay.enableMyLocation();

			ImageButton menu = (ImageButton)findViewById(R.id.menu_amap);
			menu.setImageResource(R.drawable.menu_map_amap);
			setMapMode("", MapMode.JUMP);
			showMapHelpOverlay();
			// The map is centered on the device only on the first entry into map mode. Later calls
			// keep the current view.
			if (!isMapMode) {
				isMapMode = true;
				centerOnMyLocation();
			}
		}
	}

	public void btnMapSearch(View view) {
		closeSearchPanel();
	}

	public void btnMapSearchHide(View view) {
		resetSearchPanel();
	}

	public void closeSearchPanel() {
		TextView input = (TextView)findViewById(R.id.search_entry);
		View view_hint = findViewById(R.id.get_hint);
		View view_toprow = findViewById(R.id.list_title_row);
		TextView view_workspace = (TextView)findViewById(R.id.search_workspace);
		// This acts only while the top row is visible. It hides the row and clears the search.
		if (view_toprow != null && view_toprow.getVisibility() == View.VISIBLE) {
			view_toprow.setVisibility(View.GONE);
			view_hint.setVisibility(View.VISIBLE);
			view_workspace.setVisibility(View.GONE);
			btnMapSearchClear(null);
		}
	}

	public void resetSearchPanel() {
		View view_hint = findViewById(R.id.get_hint);
		View view_toprow = findViewById(R.id.list_title_row);
		TextView view_workspace = (TextView)findViewById(R.id.search_workspace);
		// This undoes closeSearchPanel and acts only while the top row is gone.
		if (view_toprow != null && view_toprow.getVisibility() == View.GONE) {
			view_toprow.setVisibility(View.VISIBLE);
			view_hint.setVisibility(View.GONE);
			view_workspace.setVisibility(View.VISIBLE);
		}
		findViewById(2131230934).invalidate();
	}

	public void btnMapMenu(View view) {
		resetSearchPanel();
		showMapMenu();
	}

	public void showMapMenu() {
		BxService.setQuietPeriod(1000L);
		View submenu = null;
		View footer = findViewById(2131230949);
		// The footer's visibility decides which submenu is shown, and hideMapMenu applies the same
		// rule so it hides the same one.
		if (footer.getVisibility() == View.VISIBLE) {
			submenu = findViewById(R.id.menu_map_submenu);
		}
		else {
			submenu = findViewById(R.id.mapsub);
		}
		View bg = findViewById(R.id.menu_modal_background);
		AppLog.info(">>> Show map menu");
		if (isMapAvailable()) {
			MapView mv = getMapView();
			View commandMapMode = findViewById(R.id.mapcmdRoadmap);
			View commandSatelliteMode = findViewById(R.id.mapcmdSatellite);
			// Only the command that switches away from the current mode is shown.
			commandMapMode.setVisibility((mv.isSatellite() ? View.GONE : View.VISIBLE));
			commandSatelliteMode.setVisibility((mv.isSatellite() ? View.VISIBLE : View.GONE));
		}
		else {
			// no map available
			View map_rbMap = findViewById(R.id.mapcmdMap);
			map_rbMap.setVisibility(View.GONE);
		}
		bg.bringToFront();
		bg.setVisibility(View.VISIBLE);
		submenu.bringToFront();
		submenu.setVisibility(View.VISIBLE);
		// A tap on the modal background dismisses the menu.
		bg.setOnClickListener(new DismissClickListener(this));
	}

	public void hideMapMenu() {
		BxService.setQuietPeriod(1000L);
		View view_menu = null;
		View footer = findViewById(2131230949);
		if (footer.getVisibility() == View.VISIBLE) {
			view_menu = findViewById(R.id.menu_map_submenu);
		}
		else {
			view_menu = findViewById(R.id.mapsub);
		}
		View bg = findViewById(R.id.menu_modal_background);
		if (view_menu == null || view_menu.getVisibility() == View.VISIBLE) {
			AppLog.info(">>> Hide map menu");
			view_menu.setVisibility(View.INVISIBLE);
			bg.setVisibility(View.INVISIBLE);
		}
	}

	public void btnMap(View view) {
		try {
			hideMapMenu();
			AppLog.info(">>> Show map");
			hideSidebar();
			showMap();
		}
		catch (Exception e) {
			AppLog.error(e);
		}
	}

	public void btnMapHotspots(View view) {
		try {
			hideMapMenu();
			AppLog.info(">>> Show hotspots list");
			showFilter("");
		}
		catch (Exception e) {
			AppLog.error(e);
		}
	}

	public void btnMapAllHotspots(View view) {
		try {
			hideMapMenu();
			AppLog.info(">>> Show all hotspots list");
			showMap();
			// showMap runs first so the filter applies to the map that is displayed.
			showFilter("");
		}
		catch (Exception e) {
			AppLog.error(e);
		}
	}

	public void btnMapMyHotspots(View view) {
		try {
			hideMapMenu();
			AppLog.info(">>> Show my hotspots list");
			showMap();
			// Filter strings as passed here are "" for all hotspots, "*" for my hotspots and "!"
			// for blacklisted ones.
			showFilter("*");
		}
		catch (Exception e) {
			AppLog.error(e);
		}
	}

	public void btnMapBlacklistedHotspots(View view) {
		try {
			hideMapMenu();
			AppLog.info(">>> Show blacklisted hotspots list");
			showMap();
			showFilter("!");
		}
		catch (Exception e) {
			AppLog.error(e);
		}
	}

	public void btnMapMyLocation(View view) {
		try {
			resetSearchPanel();
			centerOnMyLocation();
		}
		catch (Exception e) {
			AppLog.error(e);
		}
	}

	public void btnMapCommands(View view) {
		try {
			if (navigator != null) {
				navigator.hideBalloon();
			}
			MapView mv = getMapView();
			String cmdRoadmap = formatMenuItem(getString(2131034330), getString(2131034331), "map_command_roadmap");
			String cmdSatellite = formatMenuItem(getString(2131034328), getString(2131034329), "map_command_satellite");
			String cmdCurrent = formatMenuItem(getString(2131034332), getString(2131034333), "map_command_downloads");
			String cmdMy = formatMenuItem(getString(2131034334), getString(2131034335), "map_command_downloads");
			String cmdHotspot = formatMenuItem(getString(2131034336), getString(2131034337), "map_command_download");
			ArrayList items = new ArrayList();
			// The menu offers the opposite of the current mode, roadmap while in satellite view
			// and satellite otherwise.
			items.add((mv.isSatellite() ? cmdRoadmap : cmdSatellite));
			if (navigator != null) {
				// The areas entry is added only when navigator exists, and its label follows the
				// current areas state.
				items.add((navigator.isShowingAreas() ? cmdMy : cmdCurrent));
			}
			items.add(cmdHotspot);
			showList(items, new MapMenuClickListener(this));
		}
		catch (Exception e) {
			AppLog.error(e);
		}
	}

	public void btnToggleSatellite(View view) {
		try {
			hideMapMenu();
			AppLog.info(">>> Toggle satellite");
			MapView mv = getMapView();
			mv.setSatellite(!mv.isSatellite());
		}
		catch (Exception e) {
			AppLog.error(e);
		}
	}

	public void btnToggleAreas(View view) {
		try {
			hideMapMenu();
			AppLog.info(">>> Toggle highlights");
			if (navigator != null) {
				navigator.setShowingAreas(!navigator.isShowingAreas());
			}
			MapView mv = getMapView();
			mv.invalidate();
		}
		catch (Exception e) {
			AppLog.error(e);
		}
	}

	public void btnRequestHotspots(View view) {
		try {
			hideMapMenu();
			AppLog.info(">>> Download hotspots");
			showMessage(getString(R.string.request_hotspots_title), getString(R.string.request_hotspots_message), new ShowProgressOnClickListener(this), "MapDownloadHotspots");
		}
		catch (Exception e) {
			AppLog.error(e);
		}
	}

	// BALLOON COMMANDS

	public void btnBalloonClose(View view) {
		try {
			if (navigator != null) {
				navigator.hideBalloon();
			}
		}
		catch (Exception e) {
			AppLog.error(e);
		}
	}

	public void btnBalloonEdit(View view) {
		try {
			AppLog.info(">>> BALLOON EDIT");
			SpotSettings pre = findHotspotByJson("");
			SpotGroup batchUpdate = findVisitedHotspot("");
			showHotspotEditor(pre, batchUpdate);
		}
		catch (Exception e) {
			AppLog.error(e);
		}
	}


	public void btnBalloonDirections(View view) {
		try {
			AppLog.info(">>> BALLOON DIRECTIONS");
			SpotSettings hotspot = findHotspotByJson("");
			if (hotspot != null) {
				Double startingLatitude = core.getLocator().getLatitude();
				Double startingLongitude = core.getLocator().getLongitude();
				SpotSettings preapprovedfrom = core.getHotspotStore().findPreapprovedNear(
					core.getWifiController().getApprovedBssid(),
					core.getWifiController().getApprovedSsid(),
					startingLatitude,
					startingLongitude,
					0L
					);
				if (preapprovedfrom != null) {
					AppLog.info("Preapproved hotspot found for starting point of directions");
				}
				SpotGroup preapprovedfrom2g = core.getWifiController().getActiveNetwork();
				SpotSettings preapprovedfrom2 = null;
				if (preapprovedfrom2g != null) {
					preapprovedfrom2 = core.getHotspotStore().findPreapprovedFor(preapprovedfrom2g);
					if (preapprovedfrom2 != null) {
						AppLog.info("Visited hotspot found for starting point of directions");
					}
				}
				// a visited hotspot takes precedence over the preapproved one
				if (preapprovedfrom2 != null) {
					preapprovedfrom = preapprovedfrom2;
				}
				if (preapprovedfrom != null) {
					// A hotspot that is not fixed supplies its stored coordinates as the start,
					// but it is never used as an address origin.
					if (!preapprovedfrom.fixed) {
						startingLatitude = preapprovedfrom.latitude;
						startingLongitude = preapprovedfrom.longitude;
					}
					// Only a fixed hotspot with a non-empty address stays as the text origin for
					// the directions URL.
					if ((preapprovedfrom.address.length() == 0) || !preapprovedfrom.fixed) {
						AppLog.info("Hotspot does not have an address (" + preapprovedfrom.address + ") or is not fixed (" + Boolean.toString(preapprovedfrom.fixed) + ")");
						preapprovedfrom = null;
					}
				}
				// The destination falls back from address to name, then to "lat,lng".
				String originAddress2 = hotspot.address.trim();
				if (originAddress2.length() == 0) {
					originAddress2 = hotspot.name.trim();
				}
				if (originAddress2.length() == 0) {
					originAddress2 = hotspot.latitude.toString() + "," + hotspot.longitude.toString();
				}
				// The start point is tried in this order: the hotspot address, then the device
				// location, then the association coordinates while connected, then no saddr at
				// all.
				if (preapprovedfrom != null) {
					AppLog.info("Getting directions from " + preapprovedfrom.address + " to " + originAddress2);
					this.startActivity(
							new Intent(
							android.content.Intent.ACTION_VIEW,
							Uri.parse("http://maps.google.com/maps?f=d&dirflg=&saddr=" + URLEncoder.encode(preapprovedfrom.address, "UTF-8") + "&daddr=" + URLEncoder.encode(originAddress2, "UTF-8"))
							)
							);
				}
				else if (core.getLocator().hasLocation()) {
					AppLog.info("Getting directions using device location from " + core.getLocator().getLatitude() + "," + core.getLocator().getLongitude() + " to " + originAddress2);
					this.startActivity(
							new Intent(
							android.content.Intent.ACTION_VIEW,
							Uri.parse("http://maps.google.com/maps?f=d&dirflg=&saddr=" + core.getLocator().getLatitude().toString() + "," + core.getLocator().getLongitude().toString() + "&daddr=" + URLEncoder.encode(originAddress2, "UTF-8"))
							)
							);
				}
				else if (core.getWifiController().isConnected() && (startingLatitude != 0 || startingLongitude != 0)) {
					AppLog.info("Getting directions using association location from " + startingLatitude + "," + startingLongitude + " to " + originAddress2);
					this.startActivity(
							new Intent(
							android.content.Intent.ACTION_VIEW,
							Uri.parse("http://maps.google.com/maps?f=d&dirflg=&saddr=" + startingLatitude.toString() + "," + startingLongitude.toString() + "&daddr=" + URLEncoder.encode(originAddress2, "UTF-8"))
							)
							);
				}
				else {
					AppLog.info("Getting directions without a starting point to " + originAddress2);
					this.startActivity(
							new Intent(
							android.content.Intent.ACTION_VIEW,
							Uri.parse("http://maps.google.com/maps?f=d&dirflg=&daddr=" + URLEncoder.encode(originAddress2, "UTF-8"))
							)
							);
				}
			}
		}
		catch (Exception e) {
			AppLog.error(e);
		}
	}

	public void btnBalloonBlacklist(View view) {
		try {
			AppLog.info(">>> BALLOON BLACKLIST");
			SpotSettings pre = findHotspotByJson("");
			SpotGroup visited = findVisitedHotspot("");
			String connectSsid = "";
			if (visited != null) {
				connectSsid = visited.ssid;
			}
			else if (pre != null) {
				if (pre.ssids.size() > 0) {
					connectSsid = (String)pre.ssids.get(0);
				}
			}
			String bssid = "";
			if (visited != null) {
				bssid = visited.bssid;
			}
			else if (pre != null) {
				bssid = pre.bssid;
			}
			Double lat = 0.0;
			Double lng = 0.0;
			if (visited != null) {
				lat = visited.latitude;
			}
			else if (pre != null) {
				lat = pre.latitude;
			}
			if (visited != null) {
				lng = visited.longitude;
			}
			else if (pre != null) {
				lng = pre.longitude;
			}
			// Nothing is offered unless an SSID or a BSSID is known. In each of these fields the
			// visited record takes precedence over the preapproved one.
			if ((connectSsid.length() > 0) || (bssid.length() > 0)) {
				if (!core.getHotspotStore().isBlacklisted(connectSsid, bssid, lat, lng)) {
					ArrayList items = new ArrayList();
					items.add(getString(R.string.connect_timeout_1_hr));
					items.add(getString(R.string.connect_timeout_24_hr));
					items.add(getString(R.string.connect_timeout_1_week));
					Iterator ii = core.getHotspotStore().getConnections(bssid).iterator();
					Boolean success = false;
					String clientId = "";
					// clientId stays empty unless one of this BSSID's connections is flagged as
					// this device.
					while (ii.hasNext()) {
						DeviceRecord device = (DeviceRecord)ii.next();
						success = device.thisDevice;
						if (success) {
							clientId = getString(R.string.connection_label_this_device);
							break;
						}
					}
					showDropdown(
						getString(R.string.connect_with_approval),
						getString(R.string.connect_timevalue_1_flag_hs),
						getString(R.string.map_cmd_connect),
						clientId,
						getString(R.string.connect_timevalue_3_flag_hs),
						items,
						new ConnectTimedClickListener(this, bssid, connectSsid, lat, lng, pre)
						);
				}
				else {
					showMessage2(
						getString(R.string.connect_free_flag_hs),
						"",
						new ConnectFreeClickListener(this, connectSsid, bssid, lat, lng, pre)
						);
				}
			}
		}
		catch (Exception e) {
			AppLog.error(e);
		}
	}

	public void btnBalloonShare(View view) {
		try {
			AppLog.info(">>> BALLOON SHARE");
			SpotSettings pre = findHotspotByJson("");
			SpotGroup visited = findVisitedHotspot("");
			showExpirationRow(pre, visited);
		}
		catch (Exception e) {
			AppLog.error(e);
		}
	}

	public void btnBalloonFeedback(View view) {
		try {
			AppLog.info(">>> BALLOON FEEDBACK");
			SpotSettings pre = findHotspotByJson("");
			SpotGroup visited = findVisitedHotspot("");
			showFeedbackForm(pre, visited);
		}
		catch (Exception e) {
			AppLog.error(e);
		}
	}

	public void btnBalloonDelete(View view) {
		try {
			AppLog.info(">>> BALLOON DELETE");
			SpotSettings pre = findHotspotByJson("");
			// The hotspot is taken off the blacklist before its preapproved record is deleted. Any
			// visited record is deleted as well.
			if (pre != null) {
				core.getHotspotStore().removeFromBlacklist(pre.ssids, pre.bssid, 0.0, 0.0);
				core.getHotspotStore().deletePreapproved(pre.id, true);
			}
			SpotGroup visited = findVisitedHotspot("");
			if (visited != null) {
				core.getHotspotStore().deleteVisited(visited.id);
			}
			refreshHotspots2();
			MapView mv = getMapView();
			mv.invalidate();
			if (navigator != null) {
				navigator.hideBalloon();
			}
		}
		catch (Exception e) {
			AppLog.error(e);
		}
	}

	public SpotSettings findHotspotByJson(String snippet) {
		SpotSettings preapproved = null;
		try {
			// An empty argument means the focused balloon's snippet. If that is also empty, the
			// JSON parse fails and null is returned.
			if (snippet.length() == 0) {
				snippet = getBalloonSnippet();
			}
			JSONObject json = new JSONObject(snippet);
			String approvedSiteId = json.getString("id");
			String bssid = json.getString("bssid");
			String ssid = json.getString("ssid");
			Double lat = json.getDouble("lat");
			Double lng = json.getDouble("lng");
			if (approvedSiteId.length() > 0) {
				// An id starting with "*" names a visited record, not a preapproved one, so there
				// is no preapproved lookup for it.
				if (!approvedSiteId.startsWith("*")) {
					// A non-numeric id throws NumberFormatException, which is not caught here. The
					// callers' catch blocks handle it.
					Long searchNodeId = Long.parseLong(approvedSiteId);
					preapproved = core.getHotspotStore().getPreapproved(searchNodeId);
					if (preapproved == null) {
						// An empty bssid is replaced with "(none)" before the 100L proximity
						// search.
						if (bssid.length() <= 0) {
							bssid = "(none)";
						}
						preapproved = core.getHotspotStore().findPreapprovedNear(bssid, ssid, lat, lng, 100L);
					}
				}
			}
		}
		catch(JSONException e) {
			AppLog.info("Get Balloon Preapproved: " + e.toString());
		}
		return preapproved;
	}

	public SpotGroup findVisitedHotspot(String snippet) {
		try {
			if (snippet.length() == 0) {
				snippet = getBalloonSnippet();
			}
			JSONObject json = new JSONObject(snippet);
			String approvedSiteId = json.getString("id");
			if (approvedSiteId.length() > 0) {
				if (approvedSiteId.startsWith("*")) {
					// The "*" prefix is dropped before parsing, so "*42" looks up visited id 42.
					Long searchNodeId = Long.parseLong(approvedSiteId.substring(1));
					return core.getHotspotStore().getVisited(searchNodeId);
				}
				else {
					// For a plain id, the visited record is reached through the matching
					// preapproved hotspot.
					SpotSettings preapproved = findHotspotByJson(snippet);
					if (preapproved != null) {
						return core.getHotspotStore().findVisitedFor(preapproved);
					}
				}
			}
		}
		catch(JSONException e) {
			AppLog.info("Get Balloon Preapproved: " + e.toString());
		}
		return null;
	}

	public String getBalloonSnippet() {
		String snippet = "";
		if (navigator != null) {
			if (navigator.getFocus() != null) {
				try {
					snippet = navigator.getFocus().getSnippet();
					if (snippet.length() == 0) {
						AppLog.info("No snippet from location overlay to get balloon");
					}
				}
				catch (Exception e) {
					AppLog.error(e);
				}
			}
			else {
				AppLog.info("No focus from location overlay to get balloon");
			}
		}
		else {
			AppLog.info("No location overlay to get balloon");
		}
		return snippet;
	}

	private void centerOnHotspot(ErrorInfo node) {
		Boolean recentered = false;
		// A position of exactly 0,0 is treated as having no location, so nothing is shown or
		// moved.
		if (node.latitude != 0 || node.longitude != 0) {
			BxService.setQuietPeriod(1000L);
			this.handler.removeCallbacks(checkTask);
			showMap();
			// GeoPoint takes integer microdegrees. For example, 37.7749 becomes 37774900, and the
			// cast truncates toward zero.
			GeoPoint point = new GeoPoint((int)(node.latitude * ((double) 1000000)), (int)(node.longitude * ((double) 1000000)));
			MapView mv = getMapView();
			MapController mc = mv.getController();
			// This only zooms in to maxZoom. A map already zoomed closer keeps its level.
			if (mv.getZoomLevel() < maxZoom) {
				mc.setZoom(maxZoom);
			}
			mc.setCenter(point);
			refreshHotspots2();
			Integer index = -1;
			if (navigator != null) {
				navigator.hideBalloon();
				// Overlay items are matched by title, so with duplicate titles the first one wins.
				for (int i = 0; i < navigator.size(); i++) {
					if (navigator.getItem(i).getTitle().equals(node.title)) {
						index = i;
						break;
					}
				}
				if (index != -1) {
					navigator.focusItem(index, true);
					recentered = true;
				}
			}
			// The camera is animated only when no overlay item could be focused. Focusing an item
			// already recenters the map.
			if (!recentered) {
				BxService.setQuietPeriod(1000L);
				mc.animateTo(point, (navigator != null ? navigator.getAnimationCallback() : null));
			}
		}
	}

	public void centerOnMyLocation() {
		currentIndex = 0;
		// The locator is enabled when needed before the task is queued.
		if (!core.getLocator().isEnabled()) {
			core.getLocator().enable(true, true);
		}
		// Any pending run is removed first so the task is queued only once. The delay of 0 still
		// runs it later on the handler, not inline.
		this.handler.removeCallbacks(checkTask);
		this.handler.postDelayed(checkTask, 0L);
	}

	// earth's circumference in meters over a 256-pixel tile, halved for each zoom level above 1
	private Long getMetersPerPixel() {
		Integer zoom;
		Long pixels = 40075004L / 256L;
		MapView mv = getMapView();
		if (mv != null) {
			zoom = mv.getZoomLevel();
			// Each zoom level above 1 halves the value, so zoom 1 and below leave it unchanged.
			while(zoom > 1) {
				zoom--;
				pixels = pixels / 2;
			}
		}
		return pixels;
	}

	@Override
	public boolean isRouteDisplayed() {
		return false;
	}

	private void setupLocationOverlay() {
		View srch = findViewById(2131230932);
		if (srch != null) {
			MapView mv = getMapView();
			if (mv != null) {
				if (locationOverlay == null) {
					// The overlay is created and added once. Later calls only switch location
					// updates to follow the header's visibility.
					locationOverlay = new LocationOverlay(this, mv);
					mv.getOverlays().add(locationOverlay);
				}
				if (srch.getVisibility() == View.VISIBLE) {
					locationOverlay.enableMyLocation();
				}
				else {
					locationOverlay.disableMyLocation();
				}
			}
		}
	}

	public void startRefreshThread2() {
		// Any running thread is stopped first, so at most one SpotManager is referenced at a time.
		if (refreshThread != null) {
			stopRefreshThread2();
		}
		refreshThread = new SpotManager(this);
		if (refreshThread != null) {
			refreshThread.start();
		}
	}

	public void stopRefreshThread2() {
		if (refreshThread != null) {
			try {
				// The thread is only interrupted, not joined, and the reference is cleared even if
				// interrupt throws.
				refreshThread.interrupt();
			}
			catch (Exception e) {}
		}
		refreshThread = null;
	}

}
