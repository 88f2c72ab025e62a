package com.rallerix.spotwifi.mobipcs2;

/**
 * key starts empty, and value, start and end start at 0.
 */
public class KeyedValue
{
    final HotspotType owner;
    public String key;    
    public Long value;    
    public Long start;    
    public Long end;    

    public KeyedValue(HotspotType hotspotType)
    {
        this.owner = hotspotType;
    	this.key = "";
        this.value = 0L;
        this.start = 0L;
        this.end = 0L;
    }
}
