// Stand-in for com.google.android.maps.MapActivity (Google Maps v1 add-on): a plain stand-in
// written from the app's calls.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
