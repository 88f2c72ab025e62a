package com.rallerix.spotwifi.mobipcs2;

import java.util.ArrayList;

/**
 * Default settings for a spot. type and mode come from HotspotType's default constants, and every
 * other field starts non-null.
 */
public class SpotSettings
{
    final HotspotType owner;
    public Long id;
    public Integer type;
    public String name;
    public String email;
    public String password;
    public Boolean enabled;
    public ArrayList ssids;
    public String scout;
    public String scoutSsid;
    public String scoutBssid;
    public Double latitude;
    public Double longitude;
    public Long autoOnTicks;
    public Long autoOffTicks;
    public Long checkTicks;
    public Long retryTicks;
    public Long scanTicks;
    public Float threshold;
    public String pattern;
    public Long startTicks;
    public Float offThreshold;
    public String approvedSsid;             
    public Long deadline;
    public Long approvedTicks;
    public Long lastTicks;
    public Long sendTicks;
    public Long totalTicks;
    public Integer connectType;
    public Double minSpeed;
    public Double maxSpeed;
    public Integer mode;

    public SpotSettings(HotspotType hotspotType)
    {
        this.owner = hotspotType;
        this.id = 0L;
        this.type = HotspotType.DEFAULT_TYPE;
        this.name = "";
        this.email = "";
        this.password = "";
        // Enabled unless later turned off.
        this.enabled = true;
        this.ssids = new ArrayList();
        this.scout = ""; 
        this.scoutSsid = "";
        this.scoutBssid = "";
        this.latitude = 0.0; 
        this.longitude = 0.0; 
        this.autoOnTicks = 0L;
        this.autoOffTicks = 0L;
        this.checkTicks = 0L;
        this.retryTicks = 0L;
        this.scanTicks = 0L;
        this.threshold = 0.0F;
        this.pattern = "";
        this.startTicks = 0L;
        this.offThreshold = 0.0F;
        this.approvedSsid = "";    
        // Starts at Long.MAX_VALUE, so no current time can reach it until a real deadline is set.
        this.deadline = Long.MAX_VALUE;
        this.approvedTicks = 0L;
        this.lastTicks = 0L;
        this.sendTicks = 0L;
        this.totalTicks = 0L;
        // connectType starts at 1, not 0.
        this.connectType = 1;
        this.minSpeed = 0.0;
        this.maxSpeed = 0.0;
        // mode comes from HotspotType.DEFAULT_MODE rather than 0.
        this.mode = HotspotType.DEFAULT_MODE;
    }
}
