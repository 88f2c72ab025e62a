// Stand-in for com.google.android.maps.Projection (Google Maps v1 add-on): a plain stand-in
// written from the app's calls.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

	// Fills out, or a new Point when out is null, and returns it.
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
