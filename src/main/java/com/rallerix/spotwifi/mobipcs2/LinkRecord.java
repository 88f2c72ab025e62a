/*
 * Mutable link entry for a HotspotType that ties an ssid, bssid and key to a name, url and token.
 * Its id, time and ticks start at zero.
 */
package com.rallerix.spotwifi.mobipcs2;

public class LinkRecord
{
    final HotspotType owner;
    public Long id;
    public Long time;
    public String ssid;
    public String bssid;
    public String key;
    public String name;
    public String url;
    public String token;
    public Long ticks;

    public LinkRecord(HotspotType hotspotType)
    {
        this.owner = hotspotType;
    	this.id = 0L;
        this.time = 0L;
    	this.ssid = "";
        this.bssid = "";
        this.key = "";
        this.name = "";
        this.url = "";
        this.token = "";
        this.ticks = 0L;
    }
}
