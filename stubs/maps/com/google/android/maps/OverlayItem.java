// Stand-in for com.google.android.maps.OverlayItem (Google Maps v1 add-on): a plain stand-in
// written from the app's calls.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {

	private final GeoPoint point;
	private final String title;
	private final String snippet;
	private Drawable marker = null;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setMarker(Drawable marker) {
		this.marker = marker;
	}

	// One marker for every state; null until setMarker, and the overlay then draws its default.
	public Drawable getMarker(int stateBitset) {
		return marker;
	}
}
