package com.rallerix.spotwifi.mobipcs2;

import java.util.ArrayList;

/**
 * TimeComparator orders these by bps.
 */
public class BandwidthSample
{
    final HotspotType owner;
    public Long time;    
    public Long bps;    
    public Integer rssi;    
    public Integer frequency;    
    public ArrayList points;

    public BandwidthSample(HotspotType hotspotType)
    {
        this.owner = hotspotType;
        this.time = 0L;
        this.bps = 0L;
        this.rssi = 0;
        this.frequency = 0;
        // points alone starts null rather than as an empty list.
        this.points = null;
    }
}
