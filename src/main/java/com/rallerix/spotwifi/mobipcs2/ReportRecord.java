/*
 * Mutable report entry for a HotspotType. It combines network identity, type, status and timing
 * with position and cellular details (carrier, networkType, rssi, cellId, accuracy), and every
 * field starts empty or zero.
 */
package com.rallerix.spotwifi.mobipcs2;

public class ReportRecord
{
    final HotspotType owner;
    public Long id;
    public Long time;
    public String ssid;
    public String bssid;
    public String key;
    public Integer type;
    public Integer status;    
    public Long ticks;    
    public Double latitude;    
    public Double longitude;    
    public Long duration;
    public String carrier;
    public Integer networkType;
    public Integer rssi;
    public Long cellId;
    public Long accuracy;

    public ReportRecord(HotspotType hotspotType)
    {
        this.owner = hotspotType;
    	this.id = 0L;
        this.time = 0L;
    	this.ssid = "";
        this.bssid = "";
        this.key = "";
        this.type = 0;
        this.status = 0;
        this.ticks = 0L;
        // A zero latitude and longitude is also a real place, so it cannot mark a missing fix on
        // its own.
        this.latitude = 0.0;
        this.longitude = 0.0;
        this.duration = 0L;
        this.carrier = "";
        this.networkType = 0;
        this.rssi = 0;
        this.cellId = 0L;
        this.accuracy = 0L;
    }
}
