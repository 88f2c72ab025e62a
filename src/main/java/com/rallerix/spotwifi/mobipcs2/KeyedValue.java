/*
 * Holds one keyed Long value for a HotspotType, with start and end marks, a name, a network, and
 * several byte and counter figures (base, baseline, total, megabytes, start and end values).
 * BandwidthSample keeps a list of these.
 */
package com.rallerix.spotwifi.mobipcs2;

public class KeyedValue
{
    final HotspotType owner;
    public String key;    
    public Long value;    
    public Long start;    
    public Long end;    
    public String name;
    public String network;
    public Long total;
    public Long base;
    public Long megabytes;
    public Long startValue;
    public Long startBytes;
    public Long baseline;
    public Long endValue;
    public Long endBytes;
    public Long bytes;

    public KeyedValue(HotspotType hotspotType)
    {
        this.owner = hotspotType;
    	this.key = "";
        // Every figure starts at 0L. Being boxed Long, they must be compared with equals or by
        // unboxing, not with ==.
        this.value = 0L;
        this.start = 0L;
        this.end = 0L;
        this.name = "";
        this.network = "";
        this.total = 0L;
        this.base = 0L;
        this.megabytes = 0L;
        this.startValue = 0L;
        this.startBytes = 0L;
        this.baseline = 0L;
        this.endValue = 0L;
        this.endBytes = 0L;
        this.bytes = 0L;
    }
}
