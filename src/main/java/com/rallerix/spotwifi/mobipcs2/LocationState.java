/*
 * Plain holder for a labeled location: a label, a text, a time value and a latitude and longitude,
 * which the constructor presets to empty strings and zeros.
 */
package com.rallerix.spotwifi.mobipcs2;

class LocationState {
    final SpotWiFi owner;

    //constructor
    LocationState(SpotWiFi owner) {
        this.owner = owner;
        this.label = "";
        this.text = "";
        this.timeMillis = 0L;
        this.latitude = 0.0000;
        this.longitude = 0.0000;
    }

    String label;
    String text;
    Long timeMillis;
    Double latitude;
    Double longitude;
}
