/*
 * Pairs a text value with a time and an expiry for a HotspotType; all three start empty or zero.
 */
package com.rallerix.spotwifi.mobipcs2;

public class TimedString
{
    final HotspotType owner;
    public String value;    
    public Long time;    
    public Long expires;    

    public TimedString(HotspotType hotspotType)
    {
        this.owner = hotspotType;
        this.value = "";
        this.time = 0L;
        this.expires = 0L;
    }
}
