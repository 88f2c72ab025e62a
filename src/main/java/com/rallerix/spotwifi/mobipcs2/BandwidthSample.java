package com.rallerix.spotwifi.mobipcs2;

import java.util.ArrayList;

/**
 * TimeComparator orders these by bps. As a data span (TrafficMonitor): spanType 0 history, 1 day,
 * 2 week, 3 month, 4 year, 5 hour; period the same span as 0 lifetime, 1 year, 2 month, 3 week,
 * 4 day, 5 hour; index 0 the current one, 1 the one before; startTime in seconds; values the
 * MOBILE and WIFI counters.
 */
public class BandwidthSample
{
    final HotspotType owner;
    public Long time;    
    public Long bps;    
    public Integer rssi;    
    public Integer frequency;    
    public ArrayList points;
    public Integer spanType;
    public Integer period;
    public Integer index;
    public Long startTime;
    public ArrayList<KeyedValue> values;

    public BandwidthSample(HotspotType hotspotType)
    {
        this.owner = hotspotType;
        this.time = 0L;
        this.bps = 0L;
        this.rssi = 0;
        this.frequency = 0;
        // points alone starts null rather than as an empty list.
        this.points = null;
        this.spanType = 0;
        this.period = 0;
        this.index = 0;
        this.startTime = 0L;
        this.values = new ArrayList<KeyedValue>();
    }
}
