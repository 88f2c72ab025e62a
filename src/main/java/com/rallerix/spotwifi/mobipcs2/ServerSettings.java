/*
 * Mutable bag of server and connection settings for a HotspotType. Blank lines group it into
 * endpoint, region, transport, polling, mode and label fields, followed by a long run of
 * connection, signal, bandwidth, price and order values. The constructor gives every field a
 * non-null default: empty strings, 0 or 0L for whole numbers, and 0.0 or 0.0F for decimals. There
 * are no methods, so any ranges or checks are up to the callers that fill and read the record.
 */
package com.rallerix.spotwifi.mobipcs2;

public class ServerSettings
{
    final HotspotType owner;
    public String host;
    public String path;
    public Long time;
    public Long ticks;
    
    public Long id;
    public Double latitude;
    public Double longitude;
    public Long radius;
    public String region;
    
    public Integer port;
    public Integer timeout;
    public Integer retries;
    public String url;

    public Integer interval;
    public Integer count;
    public Integer level;
    public Long expires;
    
    public Integer type;
    public Integer mode;
    public Integer status;
    public String name;
    public Long start;
    
    public Float factor;
    public String label;
    public Long end;
    
    public Float ratio;
    public String title;
    public Long duration;
    public String note;
    public String bssid;
    public String ssid;
    public Long connectTime;
    public Long connectLength;
    public Long locationTime;
    public String locationProvider;
    public Integer connect;
    public Integer access;
    public Integer screen;
    public Integer packetSourceId;
    public Integer packetTransports;
    public Integer connectCapacity;
    public Long capacity;
    public Integer wifiRssi;
    public Integer wifiEncoding;
    public Integer cellRssi;
    public String cellEncoding;
    public Long bandwidthDown;
    public Float observedPrice;
    public String observedTag;
    public Long observedExpires;
    public Float buyPrice;
    public String buyTag;
    public Long buyExpires;
    public String orderString;

    public ServerSettings(HotspotType hotspotType)
    {
        // The owner is the only final field. All others are public and may be reassigned or set to
        // null by any caller.
        this.owner = hotspotType;
    	this.host = "";
    	this.path = "";
        this.time = 0L;
        this.ticks = 0L;
        
    	this.id = 0L;
        this.latitude = 0.0;
        this.longitude = 0.0;
        this.radius = 0L;
        this.region = "";
        
    	this.port = 0;
        this.timeout = 0;
        this.retries = 0;
    	this.url = "";
    	
        this.interval = 0;
        this.count = 0;
        this.level = 0;
        this.expires = 0L;
        
    	this.type = 0;
        this.mode = 0;
    	this.status = 0;
    	this.name = "";
        this.start = 0L;
    	
    	// factor, ratio and the two prices are Float, while the coordinates are Double. Each
    	// starts at the zero of its own type.
    	this.factor = 0.0F;
    	this.label = "";
        this.end = 0L;
    	
    	this.ratio = 0.0F;
    	this.title = "";
        this.duration = 0L;
    	this.note = "";
        this.bssid = "";
        this.ssid = "";
        this.connectTime = 0L;
        this.connectLength = 0L;
        this.locationTime = 0L;
        this.locationProvider = "";
        this.connect = 0;
        this.access = 0;
        this.screen = 0;
        this.packetSourceId = 0;
        this.packetTransports = 0;
        this.connectCapacity = 0;
        this.capacity = 0L;
        this.wifiRssi = 0;
        this.wifiEncoding = 0;
        this.cellRssi = 0;
        this.cellEncoding = "";
        this.bandwidthDown = 0L;
        // The observed and buy figures each come as a price, a tag and an expiry, all zero or
        // empty at the start.
        this.observedPrice = 0.0F;
        this.observedTag = "";
        this.observedExpires = 0L;
        this.buyPrice = 0.0F;
        this.buyTag = "";
        this.buyExpires = 0L;
        this.orderString = "";
    }
}
