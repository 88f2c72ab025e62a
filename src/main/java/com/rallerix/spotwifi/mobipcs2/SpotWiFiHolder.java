package com.rallerix.spotwifi.mobipcs2;

/**
 * Holds only its SpotWiFi reference and no other state.
 */
class SpotWiFiHolder {
  final SpotWiFi owner;

    //constructor
    SpotWiFiHolder(SpotWiFi owner) {
        this.owner = owner;
     }
}
