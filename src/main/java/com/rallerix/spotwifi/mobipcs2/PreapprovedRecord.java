/*
 * Mutable pre-approval entry for a HotspotType holding a numeric type, ssid, bssid and time. The
 * id and every other field start at zero or empty.
 */
package com.rallerix.spotwifi.mobipcs2;

public class PreapprovedRecord
{
    final HotspotType owner;
    public Long id;
    public Integer type;
    public String ssid;
    public String bssid;
    public Long time;

    public PreapprovedRecord(HotspotType hotspotType)
    {
        this.owner = hotspotType;
        this.id = 0L; 
        this.type = 0;
        this.ssid = "";
        this.bssid = "";
        this.time = 0L;
    }
}
