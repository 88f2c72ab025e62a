package com.rallerix.spotwifi.mobipcs2;

import java.util.ArrayList;

/**
 * FirstValueComparator orders groups by the time of the first entry in spots, cast to Transaction.
 */
public class SpotGroup
{
	final HotspotType owner;
	public Long id;
    public String name;
 	public String ssid;
    public String bssid;
    public String key;
    public String title;
    public Double latitude;
    public Double longitude;
    public Long  time;
    public Long ticks;
    public Long start;
    public Long end;
    public ArrayList spots;

    public SpotGroup(HotspotType hotspotType)
    {
    	this.owner = hotspotType;
    	this.id = 0L;
        this.name = "";
     	this.ssid = "";
        this.bssid = "";
        this.key = "";
        this.title = "";
        this.latitude = 0.0;
        this.longitude = 0.0;
        this.time = 0L;
        this.ticks = 0L;
        this.start = 0L;
        this.end = 0L;
        // Starts as an empty list, which that comparator treats as time 0 or 1 depending on side.
        this.spots = new ArrayList();
    }
}
