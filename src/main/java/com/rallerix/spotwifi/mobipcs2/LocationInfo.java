/*
 * Mutable location sample for a HotspotType: provider, address, coordinates and accuracy, plus an
 * ssid, type, status, note and duration.
 */
package com.rallerix.spotwifi.mobipcs2;

public class LocationInfo
{
    final HotspotType owner;
    public Long time;    
    public String provider;    
    public String address;    
    public Double latitude;    
    public Double longitude;    
    public Long accuracy;    
    public String ssid;
    public Integer type;
    public Integer status;
    public String note;
    public Long duration;

    public LocationInfo(HotspotType hotspotType)
    {
        this.owner = hotspotType;
    	this.time = 0L;
        this.provider = "";
        this.address = "";
        // Coordinates default to 0.0, a valid position, so a zero pair does not by itself mean the
        // location is unknown.
        this.latitude = 0.0;
        this.longitude = 0.0;
        this.accuracy = 0L;
        this.ssid = "";
        this.type = 0;
        this.status = 0;
        this.note = "";
        this.duration = 0L;
    }
}
