package com.rallerix.spotwifi.mobipcs2;

/**
 * One connection to a hotspot group, first in SpotGroup.sessions while it lasts. Times are in ms,
 * usage is the Wi-Fi counter in kilobytes at the start and now, credits are ms of paid time.
 */
public class SessionEntry
{
    final HotspotType owner;
    public Long startTime;
    public Long lastSeen;
    public Long startUsage;
    public Long endUsage;
    public Long creditLimit;
    public Long creditUsed;
    public Integer errorCode;
    public Boolean closed;

    public SessionEntry(HotspotType hotspotType)
    {
        this.owner = hotspotType;
        this.startTime = 0L;
        this.lastSeen = 0L;
        this.startUsage = 0L;
        this.endUsage = 0L;
        this.creditLimit = 0L;
        this.creditUsed = 0L;
        this.errorCode = 0;
        this.closed = false;
    }
}
