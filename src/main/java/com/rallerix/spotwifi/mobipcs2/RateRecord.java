/*
 * Mutable rate entry for a HotspotType. It holds a type, level, time span and total, a day and
 * weekDay, and a count split into midday, daytime, evening and night counts, all starting at zero.
 */
package com.rallerix.spotwifi.mobipcs2;

public class RateRecord
{
    final HotspotType owner;
    public Integer type;    
    public Integer level;    
    public Long time;    
    public Long ticks;    
    public Long start;    
    public Long end;    
    public Long total;    
    public Integer day;
    public Integer weekDay;
    public Long count;
    public Long middayCount;
    public Long daytimeCount;
    public Long eveningCount;
    public Long nightCount;

    public RateRecord(HotspotType hotspotType)
    {
        this.owner = hotspotType;
        this.type = 0;
        this.level = 0;
        this.time = 0L;
        this.ticks = 0L;
        this.start = 0L;
        this.end = 0L;
        this.total = 0L;
        this.day = 0;
        this.weekDay = 0;
        this.count = 0L;
        // The four part counts are separate fields, and nothing here keeps their sum equal to
        // count.
        this.middayCount = 0L;
        this.daytimeCount = 0L;
        this.eveningCount = 0L;
        this.nightCount = 0L;
    }
}
