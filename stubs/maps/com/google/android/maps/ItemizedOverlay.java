// Stand-in for com.google.android.maps.ItemizedOverlay (Google Maps v1 add-on): a plain stand-in
// written from the app's calls. Draws each item's marker at its point and turns a tap on a
// marker into onTap(index).
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable defaultMarker;
	private List<Item> items = new ArrayList<Item>();
	private int lastFocusedIndex = -1;

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	// Takes the items the subclass has now; drawing and taps see only what was populated.
	protected final void populate() {
		List<Item> list = new ArrayList<Item>();
		for (int i = 0; i < size(); i++)
			list.add(createItem(i));
		items = list;
	}

	public Item getItem(int position) {
		return items.get(position);
	}

	public void setFocus(Item item) {
		lastFocusedIndex = item == null ? -1 : items.indexOf(item);
	}

	protected int getLastFocusedIndex() {
		return lastFocusedIndex;
	}

	protected void setLastFocusedIndex(int lastFocusedIndex) {
		this.lastFocusedIndex = lastFocusedIndex;
	}

	protected static Drawable boundCenter(Drawable marker) {
		int w = marker.getIntrinsicWidth();
		int h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
		return marker;
	}

	// A marker's bounds are relative to its item's point.
	private Drawable markerOf(Item item) {
		return item.getMarker(0) != null ? item.getMarker(0) : defaultMarker;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow)
			return;
		for (Item item : items) {
			if (item == null || markerOf(item) == null)
				continue;
			Point pt = mapView.getProjection().toPixels(item.getPoint(), null);
			canvas.save();
			canvas.translate(pt.x, pt.y);
			markerOf(item).draw(canvas);
			canvas.restore();
		}
	}

	// The topmost (last drawn) marker under the tap gets it.
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Point tap = mapView.getProjection().toPixels(p, null);
		for (int i = items.size() - 1; i >= 0; i--) {
			Item item = items.get(i);
			if (item == null || markerOf(item) == null)
				continue;
			Point pt = mapView.getProjection().toPixels(item.getPoint(), null);
			if (markerOf(item).getBounds().contains(tap.x - pt.x, tap.y - pt.y))
				return onTap(i);
		}
		return false;
	}

	protected boolean onTap(int index) {
		return false;
	}
}
