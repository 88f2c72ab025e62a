/*
 * Mutable spot entry for a HotspotType with ssid and bssid, firstSeen and lastSeen marks, an
 * action text with its data, and created and time values. All of them start at zero or empty.
 */
package com.rallerix.spotwifi.mobipcs2;

public class SpotRecord
{
    final HotspotType owner;
    public Long id;
    public String ssid;
    public String bssid;
    public Long firstSeen;
    public Long lastSeen;
    public String action;
    public String data;
    public Long created;
    public Long time;

    public SpotRecord(HotspotType hotspotType)
    {
        this.owner = hotspotType;
        this.id = 0L; 
        this.ssid = ""; 
        this.bssid = "";
        this.firstSeen = 0L; 
        this.lastSeen = 0L;
        this.action = "";
        this.data = "";
        this.created = 0L;
        this.time = 0L;
    }
}
