/*
 * Map overlay that keeps its items in a list and uses each title's first letter as its kind: "R"
 * followed by a radius marks an area, "C" followed by a label marks a cluster, and anything else
 * is a single pin. Changes to the list become visible only after populate, usually through
 * attachBalloon. draw shades the map outside the R areas at zoom 8 or more, then draws the
 * markers, then labels the C items. Tapping a cluster whose count is above one zooms in instead of
 * opening a balloon.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionHelper extends BalloonOverlay {

	private Context context = null;

	/**
	 * Backing list read by createItem and size. draw stops at the first item of an unexpected
	 * kind, so R items must lead, then C items, then pins.
	 */
	private ArrayList items = new ArrayList<OverlayItem>();

	private boolean clusteringEnabled = true;

	/**
	 * Turns the area shading in draw on or off; createTouchListener and isShowingAreas also return
	 * it.
	 */
	private boolean gridEnabled = true;

	public void setGridEnabled(boolean enabled) {
		this.gridEnabled = enabled;
	}

	public boolean createTouchListener() { return gridEnabled; }
	
	public void attachBalloon() {
		// Clears the last focused index before populate rereads the list, so an index from the old
		// list is not reused.
		setLastFocusedIndex(-1);
		populate();
	}

	public ConnectionHelper(Drawable marker, MapView mapView) {
		// boundCenter anchors the default marker at its centre on the point.
		super(boundCenter(marker), mapView);
		this.context = mapView.getContext();
		populate();

	}

	public void updateMarker(OverlayItem item, Drawable img, Boolean balloon,
			Boolean fetch) {
		// Reads the marker's current bounds, so they must already be set. Example: a 20x30 image
		// becomes (-10,-30,10,0) with its bottom centre on the point when balloon is true, and
		// (-10,-15,10,15) centred on it otherwise.
		int left = img.getBounds().width();
		int top = img.getBounds().height();
		if (balloon)
			img.setBounds(-left / 2, -top, left / 2, 0);
		else
			img.setBounds(-left / 2, -top / 2, left / 2, top / 2);
		item.setMarker(img);
		// Removing before adding moves the item to the end of the list, or appends it if it was
		// absent.
		items.remove(item);
		items.add(item);
		// populate runs only when fetch is set, so several updates can be batched before one
		// populate.
		if (fetch)
			populate();
	}

	public void clearItems() {
		items.clear();
		populate();
	}

	public void clear() { reset(); }

	public void reset() {
		// Clears the selection before the items, so no balloon stays on a removed item.
		clearSelection();
		clearItems();
	}

	// Repopulates from the current items, as refreshHotspots2 does once it has rebuilt them.
	public void refresh() {
		attachBalloon();
		getMapView().invalidate();
	}

	/**
	 * Drops the "C" cluster items, so that only single pins stay on the map.
	 */
	public void clearClusters() {
		// Errors here are logged rather than thrown.
		try {
			for (Iterator iterator = items.iterator(); iterator.hasNext();) {
				if (((OverlayItem) iterator.next()).getTitle().startsWith("C"))
					iterator.remove();
			}
			attachBalloon();
		} catch (Exception e) {
			AppContext.logException(e);
		}
	}

	public boolean isShowingAreas() { return gridEnabled; }

	public void setShowingAreas(boolean enabled) { setGridEnabled(enabled); }

	// Hides the balloon and forgets the focused item.
	public void clearSelection() { setFocus(null); }

	// The flag, as in showBalloon, also recentres the map on the item.
	public void focusItem(Integer index, boolean centerMap) { showBalloon(index, centerMap); }

	public void selectItem(int index, boolean centerMap) { showBalloon(index, centerMap); }

	// Items are titled by their hotspot id.
	public void selectItemByKey(String key, boolean centerMap) { setFocusByTitle(key, centerMap); }

	// Run once the map has moved, like the balloon's own recentring.
	public Runnable getAnimationCallback() { return getBalloonShownCallback(); }

	/**
	 * Wraps the callback in a Message whose Handler is bound to the calling thread's Looper.
	 */
	public Message getAnimationMessage() { return Message.obtain(new Handler(), getBalloonShownCallback()); }

	@Override
	protected OverlayItem createItem(int i) {
		OverlayItem item = null;
		try {
			item = (OverlayItem) items.get(i);
		} catch (Exception ex) {
		}
		return item;
	}

	public int size() {
		int result = 0;
		try {
			result = items.size();
		} catch (Exception ex) {
		}
		return result;
	}

	/**
	 * Reads "clu" from the snippet JSON; a null item, a missing key or malformed JSON all give 1.
	 */
	public Integer getClusterCount(OverlayItem item) {
		Integer result = 1;
		try {
			if (item != null) {
				JSONObject fportion = new JSONObject(item.getSnippet());
				result = fportion.optInt("clu", 1);
			}
		} catch (JSONException ex) {
			AppContext.log("Overlay Snippet: " + ex.toString());
		}
		return result;
	}

	public void setFocusByTitle(String title, boolean centerMap) {
		try {
			// Focuses the first item whose title matches exactly; any exception during the search
			// is swallowed.
			for (int i = 0; i < size(); i++) {
				OverlayItem item = this.getItem(i);
				if (item.getTitle().equals(title)) {
					showBalloon(i, centerMap);
					break;
				}
			}
		} catch (Exception ex) {
		}
	}

	@Override
	public final boolean onTap(int index) {
		// During a long press the tap is consumed without action.
		boolean result = true;
		try {
			if (clusteringEnabled && !isLongPressed()) {
				OverlayItem item = createItem(index);
				// Clusters with a count above one zoom in around their own pixel position and run
				// the shown callback. C and R items are consumed without a balloon; only pins
				// reach the default handling.
				if (getClusterCount(item) > 1) {
					hideBalloon();
					Projection projection = getMapView().getProjection();
					MapController controller = getMapView().getController();
					Point pt = projection.toPixels(item.getPoint(), null);
					controller.zoomInFixing(pt.x, pt.y);
					if (getBalloonShownCallback() != null)
						getBalloonShownCallback().run();
				} else if (item.getTitle().substring(0, 1).equals("C")
						|| item.getTitle().substring(0, 1).equals("R"))
					result = true;
				else
					result = super.onTap(index);
			}
		} catch (Exception ex) {
		}
		return result;
	}

	@Override
	protected void onBalloonOpened(int index, View view) {
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		try {
			AppContext.getTicks();
			if (clusteringEnabled) {

				// Request Grid
				if (gridEnabled && getMapView().getZoomLevel() >= 8) {
					// The save and restore pair undoes the clipping below, so markers drawn
					// afterwards are not clipped.
					canvas.save();
					ArrayList requests = new ArrayList<Rect>();
					Paint transparency = new Paint();
					transparency.setStyle(Paint.Style.FILL);
					transparency.setARGB(40, 0, 0, 0);
					for (int i = 0; i < items.size(); i++) {
						OverlayItem item = (OverlayItem) items.get(i);
						// Each R title after the letter is parsed as the radius. The box corners
						// come from offsetting the point by plus and minus that radius; the loop
						// stops at the first non-R item.
						if (item.getTitle().substring(0, 1).equals("R")) {
							Long radius = Long.parseLong(item.getTitle()
									.substring(1));
							GeoPoint pt = item.getPoint();
							Double lat = pt.getLatitudeE6() / 1E6d;
							Double lng = pt.getLongitudeE6() / 1E6d;
							Double deltaLat = GeoUtils.offsetLatitude(lat, lng, radius);
							Double deltaLng = GeoUtils.offsetLongitude(lat, lng, radius);
							Double check1 = GeoUtils.offsetLatitude(lat, lng, radius * -1l);
							Double check2 = GeoUtils.offsetLongitude(lat, lng, radius * -1l);
							Point topLeft = new Point();
							mapView.getProjection().toPixels(
									new GeoPoint((int) (deltaLat * 1E6),
											(int) (check2 * 1E6)), topLeft);
							Point bottomRight = new Point();
							mapView.getProjection().toPixels(
									new GeoPoint((int) (check1 * 1E6),
											(int) (deltaLng * 1E6)), bottomRight);
							// Only boxes with positive size that overlap the canvas are kept. Each
							// is cut out of the clip, so the fill below darkens only the map
							// outside the areas.
							if (topLeft.x < bottomRight.x && topLeft.y < bottomRight.y
									&& topLeft.x < canvas.getWidth() && topLeft.y < canvas.getHeight()
									&& bottomRight.x > 0 && bottomRight.y > 0) {
								// The outline rectangle starts one pixel further up and left than
								// the cut-out.
								requests.add(new Rect(topLeft.x - 1, topLeft.y - 1, bottomRight.x, bottomRight.y));
								canvas.clipRect(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y,
										android.graphics.Region.Op.DIFFERENCE);
							}
						} else
							break;
					}
					canvas.drawRect(0, 0, canvas.getWidth(),
							canvas.getHeight(), transparency);
					transparency.setStyle(Paint.Style.STROKE);
					transparency.setARGB(40, 255, 255, 255);
					// Diagonal lines from (i,0) to (0,i) every 40 dp up to width plus height cover
					// the whole canvas. Example: a 1080x1920 canvas gives 3000.
					Integer h = canvas.getWidth() + canvas.getHeight();
					Integer d = AppContext.dpToPx(40);
					for (Integer i = 0; i < h; i += d) {
						canvas.drawLine(i, 0, 0, i, transparency);
					}
					// The 3 dp grey outlines are drawn while the cut-outs still apply, so the part
					// of each stroke inside an area is clipped.
					transparency.setStrokeWidth(AppContext.dpToPx(3));
					transparency.setARGB(255, 185, 185, 185);
					for (Iterator iterator = requests.iterator(); iterator
							.hasNext();) {
						Rect pos = (Rect) iterator.next();
						canvas.drawRect(pos, transparency);
					}
					canvas.restore();
				}

				// Markers are drawn after the shading so they sit on top of it.
				super.draw(canvas, mapView, shadow);

				TextPaint label = new TextPaint();
				label.setStyle(Paint.Style.FILL);
				label.setFakeBoldText(true);
				label.setTextAlign(Paint.Align.CENTER);
				label.setARGB(255, 0, 0, 0);
				label.setAntiAlias(true);
				int lastSize = 0;
				for (int i = 0; i < items.size(); i++) {
					OverlayItem item = (OverlayItem) items.get(i);
					if (item.getTitle().substring(0, 1).equals("C")) {
						String title = item.getTitle().substring(1);
						GeoPoint point = item.getPoint();
						Point pt = new Point();
						mapView.getProjection().toPixels(point, pt);
						// Label size falls with length: 14 dp for up to two characters, 13 for
						// three, 12 for four or more. Example: "C1234" labels "1234" at 12 dp.
						// lastSize skips setting the size again when it is unchanged.
						int desired = 14;
						if (title.length() >= 6)
							desired = 12;
						else if (title.length() == 5)
							desired = 12;
						else if (title.length() == 4)
							desired = 12;
						else if (title.length() == 3)
							desired = 13;
						if (lastSize != desired) {
							label.setTextSize(AppContext.dpToPx(desired));
							lastSize = desired;
						}
						int offsetY = 0 - 0;
						int offsetX = 0 + 0;
						Integer h = item.getMarker(0).getBounds().height();
						Rect labelRect = new Rect();
						label.getTextBounds(title, 0, title.length(), labelRect);
						// Centres the text bounds on the item's pixel, and the text is drawn with
						// its baseline at the bounds' bottom.
						labelRect.offsetTo(pt.x - labelRect.width() / 2 + offsetX,
								pt.y - labelRect.height() / 2 + offsetY);
						canvas.drawText(title, labelRect.left
								+ labelRect.width() / 2, labelRect.bottom,
								label);
					} else if (item.getTitle().substring(0, 1).equals("R")) {
						// R items are skipped here; the first pin ends the loop.
						continue;
					} else
						break;
				}
			}
		} catch (Exception ex) {
		}
	}

}
