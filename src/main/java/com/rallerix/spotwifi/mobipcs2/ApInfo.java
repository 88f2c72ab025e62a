/*
 * Holds one access point sighting for a HotspotType: its time, bssid and level, which start at
 * zero or empty.
 */
package com.rallerix.spotwifi.mobipcs2;

public class ApInfo
{
    final HotspotType owner;
    public Long time;    
    public String bssid;    
    public Integer level;    

    public ApInfo(HotspotType hotspotType)
    {
        this.owner = hotspotType;
    	this.time = 0L;
        this.bssid = "";
        this.level = 0;
    }
}
