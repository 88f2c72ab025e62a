package com.rallerix.spotwifi.mobipcs2;

/**
 * All fields start non-null: strings empty, coordinates 0.0, and count and duration 0.
 */
public class VisitRecord
{
    final HotspotType owner;
    public Long id;
    public String ssid;
    public String bssid;
    public Double latitude;
    public Double longitude;
    public Long time;
    public String title;
    public String key;
    public Integer count;
    public String user;
    public String note;
    public Long duration;

    public VisitRecord(HotspotType hotspotType)
    {
        this.owner = hotspotType;
        this.id = 0L;
        this.ssid = "";
        this.bssid = "";
        this.latitude = 0.0;
        this.longitude = 0.0;
        this.time = 0L;
        this.title = "";
        this.key = "";
        this.count = 0;
        this.user = "";
        this.note = "";
        this.duration = 0L;
    }
}
