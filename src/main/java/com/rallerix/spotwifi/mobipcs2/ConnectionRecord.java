/*
 * Mutable description of one network connection for a HotspotType. It holds identity, addressing,
 * security and login texts, position, signal, timing, trader details and display texts, all as
 * public boxed fields that the constructor sets to non-null defaults.
 */
package com.rallerix.spotwifi.mobipcs2;

public class ConnectionRecord
{
    final HotspotType owner;
    public Long id;
   	public String ssid;
    public String bssid;
    public String name;
    public Integer type;
    public String ip;
    public String gateway;
    public String dns;
    public Boolean connected;
    public String security;
    public String key;
    public String user;
    public String password;
    public Double latitude;
    public Double longitude;
    public Long  time;
    public Integer level;
    public Integer rssi;    
    public Integer frequency;    
    public Long duration;
    public Boolean captive;
    public Long start;
    public Long end;
    public String traderId;
    public String traderName;
    public String credentials;
    public String tag;
    public Integer color;
    public String customIcon;
    public String iconName;
    public String iconUrl;
    public String message;
    public String overrideMessage;

    public ConnectionRecord(HotspotType hotspotType)
    {
        this.owner = hotspotType;
        this.id = 0L;
       	this.ssid = "";
        this.bssid = "";
        this.name = "";
        // Only type starts at -1 rather than 0, so a type that was never set does not read as type
        // 0.
        this.type = -1;
        this.ip = "";
        this.gateway = "";
        this.dns = "";
        // A fresh record reads as connected and captive. Callers that mean otherwise must clear
        // these two flags themselves.
        this.connected = true;
        this.security = "";
        this.key = "";
        this.user = "";
        this.password = "";
        // Latitude and longitude default to 0.0, which is also a real coordinate, so a zero pair
        // alone cannot mark an unknown position.
        this.latitude = 0.0;
        this.longitude = 0.0;
        this.time = 0L;
        this.level = 0;
        this.rssi = 0;
        this.frequency = 0;
        this.duration = 0L;
        this.captive = true;
        this.start = 0L;
        this.end = 0L;
        this.traderId = "";
        this.traderName = "";
        this.credentials = "";
        this.tag = "";
        this.color = 0;
        this.customIcon = "";
        this.iconName = "";
        this.iconUrl = "";
        this.message = "";
        this.overrideMessage = "";
    }
}
