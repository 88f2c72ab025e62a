/*
 * Mutable network entry for a HotspotType with security, key, coordinates, level, ticks and
 * certainty. Every field starts empty or zero.
 */
package com.rallerix.spotwifi.mobipcs2;

public class NetworkRecord
{
    final HotspotType owner;
    public Long id;
   	public String ssid;
    public String bssid;
    public String security;
    public String key;
    public Double latitude;
    public Double longitude;
    public Long  time;
    public Integer level;
    public Long ticks;
    public Integer certainty;

    public NetworkRecord(HotspotType hotspotType)
    {
        this.owner = hotspotType;
        this.id = 0L;
       	this.ssid = "";
        this.bssid = "";
        this.security = "";
        this.key = "";
        // A 0.0 latitude and longitude is also a real place, so it cannot on its own mark a
        // missing position.
        this.latitude = 0.0;
        this.longitude = 0.0;
        this.time = 0L;
        this.level = 0;
        this.ticks = 0L;
        this.certainty = 0;
    }
}
