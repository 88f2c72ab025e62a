/*
 * Sorts RankedSpot objects in descending order: higher details.id first, and among equal ids,
 * higher level first.
 */
package com.rallerix.spotwifi.mobipcs2;

import java.util.Comparator;

class RankComparator implements Comparator<Object>
{
	final HotspotType owner;

	RankComparator(HotspotType hotspotType)
	{
		this.owner = hotspotType;
	}
	
	@Override
	public int compare(Object object1, Object object2)
	{
		return compareRanks((RankedSpot)object1, (RankedSpot)object2);
	}

    public int compareRanks(RankedSpot r1, RankedSpot r2)
    {
    	// Example: ids 7 and 3 return -1, so id 7 sorts ahead. A null id or level throws
    	// NullPointerException on unboxing.
    	if (r1.details.id > r2.details.id)
    		return -1;

    	if (r1.details.id < r2.details.id)
    		return 1;

    	if (r1.level > r2.level)
    		return -1;

    	if (r1.level < r2.level)
    		return 1;

    	return 0;    	
    }
}
