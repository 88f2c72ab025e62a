/*
 * Background search that reads the trimmed search-bar text and the map center, and asks the search
 * service for matches. It keeps the results in owner.scanResults2 and their addresses in
 * owner.overlayItems, then posts panTask to the UI handler. It clears owner.wifiScanner when it
 * ends or an exception is caught.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.widget.EditText;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.ArrayList;

class SearchThread extends Thread {
    final SpotWiFi owner;

    SearchThread(SpotWiFi owner) {
        this.owner = owner;
    }

    public void run() {
        AppContext.logStart("Search");

        try {
            EditText editText = (EditText)this.owner.findViewById(R.id.search_bar);
            String s = editText.getText().toString().trim();
            Double latitude = 0.0000;
            Double longitude = 0.0000;

            MapView mapView = this.owner.getMapView();
            if (mapView != null) {
                GeoPoint geoPoint = mapView.getMapCenter();
                // GeoPoint stores microdegrees, so 37422006 becomes 37.422006.
                latitude = geoPoint.getLatitudeE6() / 1E6;
                longitude = geoPoint.getLongitudeE6() / 1E6;
            }

            AppContext.logMessage("Search for " + s + " " + latitude.toString() + " " + longitude.toString());

            ArrayList mapItems = new ArrayList();

            if (s.length() > 0) {
                // The second argument is true only when the center is exactly 0,0, which is also
                // the value kept when there is no map view.
                this.owner.scanResults2 = SpotWiFi.appContext.getSearchService().search(s, latitude == 0.0 && longitude == 0.0, latitude, longitude);
                for (SearchResult searchResult : (ArrayList<SearchResult>) this.owner.scanResults2) {
                    AppContext.logMessage("Found " + searchResult.address);
                    mapItems.add(searchResult.address);
                }
            }

            sleep(0);
            // An empty query still replaces overlayItems with an empty list and posts panTask,
            // while scanResults2 keeps its earlier value.
            this.owner.overlayItems = mapItems;
            // Any queued panTask is removed first, so searches run back to back leave a single
            // pending pan.
            this.owner.handler.removeCallbacks(this.owner.panTask);
            this.owner.handler.postDelayed(this.owner.panTask, 0);

         } catch (InterruptedException ex) {
        } catch (Exception ex) {
             AppContext.logException(ex);
        }
        
        // Clean up
        this.owner.wifiScanner = null;

         AppContext.logEnd();
    }
}
