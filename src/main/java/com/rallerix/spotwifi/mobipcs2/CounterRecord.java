/*
 * Named counter entry for a HotspotType with a text value and a Long total, optionally tied to an
 * ssid and bssid. All fields start empty or zero.
 */
package com.rallerix.spotwifi.mobipcs2;

public class CounterRecord
{
    final HotspotType owner;
    public Long id;
    public String name;
    public String value;
    public Long total;
    public String ssid;
    public String bssid;

    public CounterRecord(HotspotType hotspotType)
    {
        this.owner = hotspotType;
        this.id = 0L; 
        this.name = "";
        this.value = "";
        this.total = 0L;
        this.ssid = "";
        this.bssid = "";
    }
}
