/*
 * Holds an id, a seen count and two untyped lists, entries and dailyRecords, which start empty.
 * RankedSpot creates one of these for each instance.
 */
package com.rallerix.spotwifi.mobipcs2;

import java.util.ArrayList;

public class SpotDetails
{
    final HotspotType owner;
    public Long id;
    public ArrayList entries;
    public ArrayList dailyRecords;
    public Long seenCount;

    public SpotDetails(HotspotType hotspotType)
    {
        this.owner = hotspotType;
        this.id = 0L;
        this.entries = new ArrayList();
        this.dailyRecords = new ArrayList();
        this.seenCount = 0L;
    }
}
