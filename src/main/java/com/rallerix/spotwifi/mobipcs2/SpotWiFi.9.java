package com.rallerix.spotwifi.mobipcs2;

import android.content.Context;
import android.content.Intent;
import android.graphics.AvoidXfermode;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.View;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class SpotWiFi extends MapActivity {

	private static final Object lock = new Object();

	static AppContext core = null;

	static HashMap bitmapCache = new HashMap();
	private static HashMap hotspotCache = null;
	private static HashMap imageCache = null;

	Context context = this;

	private Intent pendingIntent = null;
	private Boolean busy = false;
	Boolean busy2 = false;

	private Long shortDelayMs = 600L;

	ClusterOverlay navigator = null;
	private String cachedValue = "";
	ResultAction mapMode = ResultAction.JUMP;
	GeoPoint pendingCenter = null; 

	private Integer lowZoomThreshold = 12;
	private Integer detailZoom = 14;
	private Integer closeZoom = 21;

	Boolean autoCenter = true;
	Integer selectedIndex = 0;
	Integer overlayCount = 0;

	private Integer minClusterSize = 10;
	private Long retryDelay = 5000L;

	ArrayList markers = null;
	private Long lastUpdateTime = 0L;

	GestureDetector gestureDetector = null;

	Boolean clustersVisible = false;

	public Runnable refreshTask = new CheckMapInternetRunnable(this);

	// Refresh hotspots for current map view
	final void refreshHotspots2() {

		// The lock is static, so refreshes from every instance run one at a time.
		synchronized (lock) {

			// A concurrent change ends the refresh silently. Items added so far stay on the
			// overlay, without attachBalloon or invalidate being called.
			try {

				long startTime = AppContext.now();

				MapView mapView = getMapView();

				if (mapView != null) {

					// Initialize cluster overlay
					if (navigator == null) {

						List<Overlay> mapOverlays = mapView.getOverlays();
						Drawable drawable = context.getResources().getDrawable(2130837688);

						navigator = new ClusterOverlay(drawable, mapView);
						navigator.setGridEnabled( true );
						navigator.setBalloonShownCallback( new ResetSearchIndicatorRunnable(this) );

						mapOverlays.add(navigator);
					}

					// Overlay items and markers are rebuilt from scratch on every refresh.
					navigator.clearItems();

					markers = new ArrayList();

					// Hotspots are loaded for 1.5 times the visible span on each side of the
					// center. A 0.02 degree span gives 30000 microdegrees, so the box runs from
					// center minus 0.03 to center plus 0.03 degrees.
					int latSpan = mapView.getLatitudeSpan() * 3 / 2;
					int lngSpan = mapView.getLongitudeSpan() * 3 / 2;

					// A zero span occurs before the map has been laid out. 100000 microdegrees is
					// 0.1 degree.
					if (lngSpan == 0 || latSpan == 0) { 
						lngSpan = 100000;
						latSpan = 100000;
					}

					GeoPoint mapMidPoint = mapView.getMapCenter();

					// A pending center applies to one refresh only.
					if (pendingCenter != null) {
						mapMidPoint = pendingCenter;
						pendingCenter = null;
					}

					// Center on the group with the newest transaction
					if (!autoCenter) {
						// Only the first transaction of each group is compared. A linked hotspot's
						// coordinates win over the group's own. With no such group, the first
						// hotspot with coordinates is used.
						SpotGroup newestMarker = null;

						LinkedHashMap groups = core.getDatabase().getGroups();

						if (groups.values().size() > 0) {

							for (Object member : groups.values()) {

								SpotGroup group = (SpotGroup)member;

								if (group.transactions.size() > 0 && 
										(newestMarker == null || ((Transaction)newestMarker.transactions.get(0)).timestamp < ((Transaction)group.transactions.get(0)).timestamp))
									newestMarker = group;

							}
						}

						if (newestMarker != null) {

							if (newestMarker.latitude != 0 || newestMarker.longitude != 0)			
								mapMidPoint = new GeoPoint((int)(newestMarker.latitude * 1E6), (int)(newestMarker.longitude * 1E6));	

							if (newestMarker.hotspotId > 0) {

								SpotSettings hotspot = core.getDatabase().getHotspot(newestMarker.hotspotId);

								if (hotspot != null && (hotspot.latitude != 0 || hotspot.longitude != 0))			
									mapMidPoint = new GeoPoint((int)(hotspot.latitude * 1E6), (int)(hotspot.longitude * 1E6));

							}
						}
						else {

							try {

								for (Object member : core.getDatabase().getHotspots().values()) {

									SpotSettings hotspot = (SpotSettings)member;

									if (hotspot.latitude != 0 || hotspot.longitude != 0) {
										mapMidPoint = new GeoPoint((int)(hotspot.latitude * 1E6), (int)(hotspot.longitude * 1E6));
										break;
									}
								}

							}
							catch (ConcurrentModificationException ex)  { }
						}
					}

					Boolean isLowZoom = mapView.getZoomLevel() >= lowZoomThreshold;
					Boolean isDetailView = mapView.getZoomLevel() >= detailZoom;
					Boolean isCloseView = mapView.getZoomLevel() >= closeZoom;

					// The clustering radius in meters scales with zoom. At 10 m per pixel it is
					// 800 m in detail view and 2000 m otherwise.
					Long proximityRadius = getMetersPerPixel() * (isDetailView ? 80 : 200);

					Boolean iconsHidden = findViewById(2131230949).getVisibility() == View.VISIBLE;

					if (mapMode == ResultAction.FILTER) {
						isDetailView = true;
						isCloseView = true;

						// Expand map further for search
						long offsetX = GeoUtils.distanceMeters(mapMidPoint.getLatitudeE6() / 1E6, (mapMidPoint.getLongitudeE6() + lngSpan) / 1E6, mapMidPoint.getLatitudeE6() / 1E6, mapMidPoint.getLongitudeE6() / 1E6);
						// FILTER mode widens each half-extent to at least 16 km. If lngSpan covers
						// 4000 m, it is multiplied by 4.
						lngSpan = offsetX < 16000 ? (int)(lngSpan * 16000L / offsetX) : lngSpan;

						long offsetY = GeoUtils.distanceMeters((mapMidPoint.getLatitudeE6() + latSpan) / 1E6, mapMidPoint.getLongitudeE6() / 1E6, mapMidPoint.getLatitudeE6() / 1E6, mapMidPoint.getLongitudeE6() / 1E6);
						latSpan = offsetY < 16000 ? (int)(latSpan * 16000L / offsetY) : latSpan;
					}

					// Latitude is clamped to the poles. Longitude is not wrapped, so the bounds
					// may run past ±180.
					Double minLat = Math.max((mapMidPoint.getLatitudeE6() - latSpan) / 1E6, -90.0);
					Double minLng = (mapMidPoint.getLongitudeE6() - lngSpan) / 1E6;

					Double maxLat = Math.min((latSpan + mapMidPoint.getLatitudeE6()) / 1E6, 90.0);
					Double maxLng = (lngSpan + mapMidPoint.getLongitudeE6()) / 1E6;

					// When the box covers nearly pole to pole, every longitude is taken.
					if (minLat <= -89 && maxLat >= 89) {
						minLng = -180.00;
						maxLng = 180.00;
					}

					// Measure from the focused item when the map is still at the pending center
					GeoPoint bestCenter = navigator.getPendingCenter();
					if (bestCenter != null && bestCenter.equals(mapMidPoint) && navigator.getFocus() != null)
						mapMidPoint = navigator.getFocus().getPoint();

					Double mapMidLat = mapMidPoint.getLatitudeE6() / 1E6;
					Double mapMidLng = mapMidPoint.getLongitudeE6() / 1E6;

					// The map is cloned so hotspots added during the loops cannot break iteration,
					// but the clone is shallow: the anchor and clustering writes below land on the
					// database's own SpotSettings objects. groupList is not cloned.
					LinkedHashMap hotspotList = (LinkedHashMap)core.getDatabase().getHotspots().clone();
					LinkedHashMap groupList = core.getDatabase().getGroups();

					ArrayList filtered = null;

					ArrayList duplicates = new ArrayList();
					ArrayList combined = new ArrayList();

					Integer indexNo = 0;

					for (Object member : hotspotList.values()) {

						SpotSettings hotspot = (SpotSettings)member;
						
						// Collect reported hotspots, skipping duplicates
						if (hotspot.type == HotspotType.REPORTED && !iconsHidden) 
						{
							Boolean isDuplicate = false;

							// duplicates holds the reported hotspots kept so far, so the result
							// depends on map order. A hotspot is dropped only when it lies next to
							// a kept one with an equal or higher score.
							for (Object duplicate : duplicates) {

								SpotSettings duplicateHotspot = (SpotSettings)duplicate;

								// Exclude duplicates (inside radius of original and lower score)
								if (hotspot.score <= duplicateHotspot.score)
								{
									Double xDiff = Math.abs(hotspot.latitude - duplicateHotspot.latitude);

									// 0.010 degrees is about 1.1 km, beyond any radius tested
									// below, so this check only saves the square root.
									if (xDiff < 0.010) {

										Double yDiff = Math.abs(hotspot.longitude - duplicateHotspot.longitude);

										if (yDiff < 0.010) {
											Double dist = Math.sqrt(xDiff*xDiff + yDiff*yDiff) * 111000;

											// The allowed radius grows by 0.8 m per score point of
											// difference: kept score 50 and new score 25 give 220
											// m. The distance treats a degree of longitude as 111
											// km, the same as latitude.
											if (dist <= 200 + (duplicateHotspot.score - hotspot.score)*0.8) {
												isDuplicate = true;
												break;
											}
										}
									}
								}
							}

							if (!isDuplicate)
								duplicates.add(hotspot);

							indexNo++;

						}
					}

					for (Object member : duplicates) {
						SpotSettings duplicateHotspot = (SpotSettings)member;
						
						GeoPoint point = new GeoPoint((int)(duplicateHotspot.latitude * 1E6), (int)(duplicateHotspot.longitude * 1E6));
						
					    OverlayItem item = new OverlayItem(point, "R" + duplicateHotspot.score.toString(), buildSnippet(duplicateHotspot.id.toString(), duplicateHotspot, null, null, 0, 0L));
					    
					    navigator.updateMarker(item, (Drawable) hotspotCache.get(2130837750), false, false);
					}

					if (isCloseView) {
						filtered = new ArrayList();

						Iterator iter = hotspotList.values().iterator();

						long rowCount = 0;

						while (iter.hasNext()) {
							SpotSettings hotspot = (SpotSettings)iter.next();

							// Include visible hotspots; past the first 200 only prioritized ones
							if ((hotspot.type == HotspotType.PUBLIC || hotspot.type == HotspotType.PRIVATE || hotspot.type == HotspotType.PARTNER) &&
								(rowCount < 200 || hotspot.priority > 0) && hotspot.longitude >= minLng && hotspot.latitude >= minLat && hotspot.longitude <= maxLng && hotspot.latitude <= maxLat &&
									!isFiltered(hotspot.type, hotspot.name, hotspot.description, hotspot.category, hotspot.ssid, null, hotspot))
							{
								filtered.add(hotspot);
								// rowCount also counts prioritized hotspots, so after the 200th
								// match only those with priority above zero are added.
								rowCount++;
							}
						}

						if (mapMode == ResultAction.FILTER && rowCount < 200) {

							for (Object member : hotspotList.values()) {
								SpotSettings hotspot = (SpotSettings)member;

								// Fill up to 200 entries regardless of map bounds
								if ((hotspot.type == HotspotType.PUBLIC || hotspot.type == HotspotType.PRIVATE || hotspot.type == HotspotType.PARTNER)) {
								
									if (rowCount >= 200)
										break;
								
									if (!isFiltered(hotspot.type, hotspot.name, hotspot.description, hotspot.category, hotspot.ssid, null, hotspot) && !filtered.contains(hotspot))
									{
										filtered.add(hotspot);
										rowCount++;
									}
								}
							}
						}
					}
					else {
						filtered = new ArrayList();

						for (Object member : hotspotList.values()) {

							SpotSettings hotspot = (SpotSettings)member;

							if ((hotspot.type == HotspotType.PUBLIC || hotspot.type == HotspotType.PRIVATE || hotspot.type == HotspotType.PARTNER) && hotspot.longitude >= minLng && hotspot.longitude <= maxLng && hotspot.latitude >= minLat && hotspot.latitude <= maxLat)
							{								
								if (!isFiltered(hotspot.type, hotspot.name, hotspot.description, hotspot.category, hotspot.ssid, null, hotspot))
								{
									SpotSettings closest = null;
									Long bestDistance = proximityRadius;
									
									// Clustering is greedy and follows map order. Each hotspot
									// joins the nearest existing item whose anchor lies within
									// proximityRadius. Anchors stay at the first member's position
									// while latitude and longitude drift to the centroid.
									for (Object listItem : filtered) {

										SpotSettings item = (SpotSettings)listItem;

										Double xDiff = Math.abs(item.anchorLatitude - hotspot.latitude);

										// The latitude difference alone is a lower bound on the
										// distance, at about 111096 m per degree. Items clearly
										// too far north or south skip the full distance call.
										if (xDiff * 111096 < bestDistance)
										{								
											Long distance = GeoUtils.distanceMeters(item.anchorLatitude, item.anchorLongitude, hotspot.latitude, hotspot.longitude);

											if (distance < bestDistance) {
												bestDistance = distance;
												closest = item;
											}
										}
									}

									if (closest != null) 
									{
										// Replace a single hotspot with a new combined cluster item
										if (closest.clusterSize == 1) {
											// A single hotspot is never turned into a cluster
											// itself. It is swapped for a fresh item anchored at
											// its position, so the stored hotspot keeps its own
											// coordinates.
											filtered.remove(closest);

											SpotSettings newItem = core.getDatabase().createHotspot();

											newItem.latitude = closest.latitude;
											newItem.longitude = closest.longitude;
											newItem.anchorLatitude = closest.latitude;
											newItem.anchorLongitude = closest.longitude;

											// Insert at front (preferred)
											filtered.add(0, newItem);

											closest = newItem;
										}

										if (hotspot.latitude != 0 || hotspot.longitude != 0) {
											// This is a running average weighted by clusterSize. A
											// cluster of 2 at latitude 10.0 joined by a hotspot at
											// 10.3 moves to (20.0 + 10.3) / 3 = 10.1. Hotspots at
											// (0, 0) still add to the count without moving the
											// centroid.
											closest.latitude = (closest.latitude * closest.clusterSize + hotspot.latitude) / (closest.clusterSize + 1);
											closest.longitude = (closest.longitude * closest.clusterSize + hotspot.longitude) / (closest.clusterSize + 1);
										}

										closest.clusterSize++;
									}
									else 
									{
										hotspot.anchorLatitude = hotspot.latitude;
										hotspot.anchorLongitude = hotspot.longitude;

										filtered.add(hotspot);
									}
								}
							}
						}
					}

					for (Object member : filtered) {
						
						SpotSettings hotspot = (SpotSettings)member;
						
						LocationState state = new LocationState(this);
						
						state.id = hotspot.id.toString();
						
						if (!autoCenter) {
							// Without auto-centering, distance is only a sort key: the sum of
							// absolute degree differences times one million. For example, 0.001
							// and 0.002 degrees give 3000. With auto-centering it is in meters,
							// and clusters stay out of markers.
							state.distance = (long)(Math.abs(mapMidLat - hotspot.latitude) * 1000000) + (long)(Math.abs(mapMidLng - hotspot.longitude) * 1000000);
							state.latitude = hotspot.latitude;
							state.longitude = hotspot.longitude;			
							markers.add(state);
						}
						else {
							state.distance = GeoUtils.distanceMeters(mapMidLat, mapMidLng, hotspot.latitude, hotspot.longitude);

							if (hotspot.clusterSize == 1) {
								state.latitude = hotspot.latitude;
								state.longitude = hotspot.longitude;			
								markers.add(state);
							}
						}

						SpotGroup group = null;
						TransferItem transfer = null;

						if (hotspot.clusterSize <= 1)
							group = core.getDatabase().getGroup(hotspot);

						if (group != null)
							transfer = core.getDatabase().findTransfer(group.network, group.ssid, hotspot.latitude, hotspot.longitude);
						else
							transfer = core.getDatabase().findTransfer(hotspot.network, hotspot.ssid, hotspot.latitude, hotspot.longitude);

						// Pick the icon by cluster size
						int iconResId = 0;

						// The boundaries fall on powers of ten, so 100 picks the fourth branch and
						// 1000 the third. A single hotspot with no transfer keeps 0.
						if (hotspot.clusterSize > 99999) {			
							iconResId = 2130837545;
						}
						else if (hotspot.clusterSize > 9999) {			
							iconResId = 2130837544;
						}
						else if (hotspot.clusterSize > 999) {			
							iconResId = 2130837542;
						}
						else if (hotspot.clusterSize > 99) {			
							iconResId = 2130837541;
						}
						else if (hotspot.clusterSize > 1) {
							iconResId = 2130837543;
						}
						else if (transfer != null) {
							iconResId = 2130837747;
						}						

						// Cache the snippet
						state.snippet = buildSnippet(state.id, hotspot, group, transfer, iconResId, state.distance);

						// Skip hotspots without coordinates
						if (hotspot.latitude == 0 && hotspot.longitude == 0)
							continue;

						// No map icons while the list is shown
						if (iconsHidden) 
							continue;

						// Items with id 0 are titled "C" plus their cluster size; any other id is
						// used as it is.
						String summary = hotspot.id == 0 ? "C" + hotspot.clusterSize.toString() : hotspot.id.toString();

					    OverlayItem item = new OverlayItem(new GeoPoint((int)(hotspot.latitude * 1E6), (int)(hotspot.longitude * 1E6)), summary, state.snippet);
					    Drawable icon = buildIcon(iconResId, hotspot.iconName, hotspot.iconName.length() > 0 ? 2130837749 : 2130837751);
					    
					    navigator.updateMarker(item, icon, hotspot.clusterSize <= 1, false);
					}

					if (isDetailView) {
						
						// Show groups after zooming in
						if (clustersVisible) {

							for (Object member : groupList.values()) {
								SpotGroup group = (SpotGroup)member;

								// Only groups without a hotspot, with coordinates and fewer than 100 entries
								if (group.hotspotId == 0 && (group.latitude != 0 || group.longitude != 0) && group.count < 100 &&
										((group.longitude >= minLng && group.latitude >= minLat && group.longitude <= maxLng && group.latitude <= maxLat) || mapMode == ResultAction.FILTER) &&
										!isFiltered(-1, group.name, group.description, group.category, group.ssid, group, null))
									{
	
									LocationState state = new LocationState(this);
									
									// The "*" prefix keeps group ids apart from hotspot ids in
									// markers and overlay titles.
									state.id = "*" + group.id.toString();
									
									if (!autoCenter) {
										state.distance = (long)(Math.abs(mapMidLat - group.latitude) * 1000000) + (long)(Math.abs(mapMidLng - group.longitude) * 1000000);
										
										state.latitude = group.latitude;
										state.longitude = group.longitude;			
										markers.add(state);
									}
									else {
										
										state.distance = GeoUtils.distanceMeters(mapMidLat, mapMidLng, group.latitude, group.longitude);
										state.latitude = group.latitude;
										state.longitude = group.longitude;			
										markers.add(state);

									}
		
									TransferItem transfer = core.getDatabase().findTransfer(group.network, group.ssid, group.latitude, group.longitude);
									
									// Cache the snippet
									state.snippet = buildSnippet(state.id, null, group, transfer, 2130837752, state.distance);
	
									if (!iconsHidden) {

										String summary = "*" + group.id.toString();
										
									    OverlayItem item = new OverlayItem(new GeoPoint((int)(group.latitude * 1E6), (int)(group.longitude * 1E6)), summary, state.snippet);
									    Drawable groupIcon = buildIcon(2130837752, "", 2130837752);
									    
									    navigator.updateMarker(item, groupIcon, true, false); 
									}
								}
							}
						}
					}

					if (iconsHidden) {
						showHotspotList();
					}
					else {
						navigator.attachBalloon();
						mapView.invalidate();
					}

					long endTime = AppContext.now();
					long runtime = endTime - startTime;

					AppContext.log("Set Hotspots " + Long.toString(runtime) + " ms (" + Integer.toString(navigator.size()) + " icons out of " + Integer.toString(hotspotList.size()) + ")");
				}
			}
			catch (ConcurrentModificationException ex) {}
		} 
	}

	// Fetch hotspot icons in the background
	final void fetchIconsAsync() {

		ResetHotspotIconsTask task = new ResetHotspotIconsTask(this);

		task.execute();
	}

	final void saveIcons() {

		ArrayList connections = core.getDatabase().getConnections();

		for (Object member : connections) {

			ConnectionRecord connection = (ConnectionRecord)member;

			if (connection.iconName.length() > 0 && connection.iconUrl.length() > 0) {

				AppContext.log("Get icon for " + connection.iconName + " from " + connection.iconUrl);

				byte[] data = core.getWebClient().download(connection.iconUrl);

				if (data != null)
					saveIcon(AppContext.getStoragePath() + "/" + this.getPackageName(), connection.iconName, data);

			}
		}

		// This is recorded only after every download has been attempted.
		lastUpdateTime = core.getDatabase().getLastUpdateTime();
	}

	private Drawable tintIcon(Integer color) {
		Drawable operation = null;

		try {
		    BitmapDrawable bmp = (BitmapDrawable)hotspotCache.get(2130837748);

		    Bitmap mutableBitmap = Bitmap.createBitmap(bmp.getBitmap().getWidth(), bmp.getBitmap().getHeight(), Bitmap.Config.ARGB_8888);
		    Canvas c = new Canvas(mutableBitmap);

		    c.drawBitmap(bmp.getBitmap(), 0, 0, null);
		    
		    Paint paint = new Paint();
		    paint.setStyle( Paint.Style.FILL );
		    // The OR forces at least the 0x30 alpha bits: 0x00FF0000 becomes 0x30FF0000, while an
		    // opaque color stays opaque.
		    paint.setColor(color | 0x30000000);

		    paint.setXfermode(new AvoidXfermode(0, 255, AvoidXfermode.Mode.AVOID));

		    c.drawRect( 0, 0, bmp.getBitmap().getWidth(), bmp.getBitmap().getHeight(), paint );

		    operation = new BitmapDrawable(this.getResources(), mutableBitmap);
		    operation.setBounds(bmp.getBounds());
		    
		} catch (Exception e) {
		AppContext.logException(e, false);
		}

		// This is null when the base icon is missing or drawing fails.
		return operation;
	}

}
