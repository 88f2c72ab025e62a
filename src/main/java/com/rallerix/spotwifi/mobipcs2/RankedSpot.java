package com.rallerix.spotwifi.mobipcs2;

/**
 * RankComparator orders these by details.id, then level, both descending.
 */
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
        // Created here with the same owner, so details is never null on a new instance and the
        // comparator can read details.id.
        this.details = new SpotDetails(this.owner);
        this.lastSeen = 0L;
    }
}
