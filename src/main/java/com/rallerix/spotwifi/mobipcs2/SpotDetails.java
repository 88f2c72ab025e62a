package com.rallerix.spotwifi.mobipcs2;

import java.util.ArrayList;

/**
 * entries starts as an empty raw list, never null.
 */
public class SpotDetails
{
    final HotspotType owner;
    public Long id;
    public ArrayList entries;

    public SpotDetails(HotspotType hotspotType)
    {
        this.owner = hotspotType;
        this.id = 0L;
        this.entries = new ArrayList();
    }
}
