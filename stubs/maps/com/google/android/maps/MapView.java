// Stand-in for com.google.android.maps.MapView (Google Maps v1 add-on): a plain stand-in written
// from the app's calls. No tiles: a plain background under the overlays, a Web-Mercator
// projection around the centre, drag to pan, taps handed to the overlays.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

	// Read as the layout gives it; without tiles nothing uses it.
	private final String apiKey;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new MercatorProjection();
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoom = 1;
	private boolean satellite = false;
	private int downX, downY, lastX, lastY;
	private boolean moved = false;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		apiKey = attrs != null ? attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "apiKey") : null;
		setWillNotDraw(false);
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	public boolean isSatellite() {
		return satellite;
	}

	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	// Both spans are 0 until the view has a size.
	public int getLatitudeSpan() {
		return Math.abs(projection.fromPixels(0, 0).getLatitudeE6() - projection.fromPixels(0, getHeight()).getLatitudeE6());
	}

	public int getLongitudeSpan() {
		return Math.abs(projection.fromPixels(getWidth(), 0).getLongitudeE6() - projection.fromPixels(0, 0).getLongitudeE6());
	}

	// The controller's single way in: the zoom is kept to 1..21 and children move with the map.
	int moveTo(GeoPoint point, int zoomLevel) {
		center = point;
		zoom = Math.max(1, Math.min(21, zoomLevel));
		requestLayout();
		invalidate();
		return zoom;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(satellite ? Color.DKGRAY : Color.LTGRAY);
		for (Overlay overlay : overlays.toArray(new Overlay[0]))
			overlay.draw(canvas, this, false);
	}

	// The top overlay (last added) sees the event first. A short press without movement is a tap.
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Overlay[] list = overlays.toArray(new Overlay[0]);
		for (int i = list.length - 1; i >= 0; i--)
			if (list[i].onTouchEvent(event, this))
				return true;
		int x = (int) event.getX();
		int y = (int) event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = x;
			downY = lastY = y;
			moved = false;
			break;
		case MotionEvent.ACTION_MOVE:
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			moved = moved || Math.abs(x - downX) > slop || Math.abs(y - downY) > slop;
			if (moved) {
				moveTo(projection.fromPixels(getWidth() / 2 + lastX - x, getHeight() / 2 + lastY - y), zoom);
				lastX = x;
				lastY = y;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!moved && event.getEventTime() - event.getDownTime() < ViewConfiguration.getLongPressTimeout()) {
				GeoPoint p = projection.fromPixels(x, y);
				for (int i = list.length - 1; i >= 0; i--)
					if (list[i].onTap(p, this))
						break;
			}
			break;
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	// A child with map LayoutParams sits at its point, aligned by its alignment; others at 0,0.
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			Rect frame = new Rect(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
			if (child.getLayoutParams() instanceof LayoutParams && ((LayoutParams) child.getLayoutParams()).point != null) {
				LayoutParams params = (LayoutParams) child.getLayoutParams();
				Point pt = projection.toPixels(params.point, null);
				Gravity.apply(params.alignment, frame.width(), frame.height(), new Rect(pt.x, pt.y, pt.x, pt.y), frame);
			}
			child.layout(frame.left, frame.top, frame.right, frame.bottom);
		}
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {

		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		public static final int MODE_MAP = 0;

		// Only MODE_MAP (placed at point) is laid out.
		public int mode = MODE_MAP;
		public GeoPoint point;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}

	// World width at zoom z is 256 * 2^(z-1) pixels, as the app's metres-per-pixel reckoning
	// assumes (one 256-pixel tile at zoom 1); pixels are relative to the view, centre in the middle.
	private class MercatorProjection implements Projection {

		private double worldSize() {
			return 256.0 * (1 << (zoom - 1));
		}

		private double worldX(GeoPoint p) {
			return (p.getLongitudeE6() / 1E6 + 180) / 360 * worldSize();
		}

		private double worldY(GeoPoint p) {
			double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(p.getLatitudeE6() / 1E6))));
			return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
		}

		public Point toPixels(GeoPoint in, Point out) {
			if (out == null)
				out = new Point();
			out.x = (int) Math.round(worldX(in) - worldX(center) + getWidth() / 2);
			out.y = (int) Math.round(worldY(in) - worldY(center) + getHeight() / 2);
			return out;
		}

		public GeoPoint fromPixels(int x, int y) {
			double wx = worldX(center) + x - getWidth() / 2;
			double wy = worldY(center) + y - getHeight() / 2;
			double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / worldSize()))));
			double lon = wx / worldSize() * 360 - 180;
			return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
		}
	}
}
