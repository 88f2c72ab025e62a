/*
 * Mutable scored spot for a HotspotType: ssid, bssid, position, time, signal figures, security
 * texts and several counters, plus a SpotDetails built with the same owner.
 */
package com.rallerix.spotwifi.mobipcs2;

public class RankedSpot
{
    final HotspotType owner;
    public Long rank;    
    public String ssid;    
    public String bssid;    
    public Double latitude;    
    public Double longitude;    
    public Long time;    
    public String title;    
    public Integer level;
    public Integer count;
    public Integer score;    
    public SpotDetails details;    
    public Long lastSeen;    
    public SpotDetails stats;
    public Integer status;
    public Integer rssi;
    public Integer frequency;
    public String capabilities;
    public String security;
    public String password;
    public Long accuracy;
    public Long frequentCount;

    public RankedSpot(HotspotType hotspotType)
    {
        this.owner = hotspotType;
    	this.rank = 0L;
        this.ssid = "";
        this.bssid = "";
        this.latitude = 0.0;
        this.longitude = 0.0;
        this.time = 0L;
        this.title = "";
        this.level = 0;
        this.count = 0;
        this.score = 0;
        // Each RankedSpot gets its own new SpotDetails. If details is reassigned later, stats
        // still points to the old object, so the two fields must be updated together.
        this.details = new SpotDetails(this.owner);
        this.lastSeen = 0L;
        // stats is details under the name FrequentsManager reads.
        this.stats = this.details;
        this.status = 0;
        this.rssi = 0;
        this.frequency = 0;
        this.capabilities = "";
        this.security = "";
        this.password = "";
        this.accuracy = 0L;
        this.frequentCount = 0L;
    }
}
