/*
 * Orders SpotGroup objects in ascending order by the time of the first Transaction in each group's
 * spots list. Any Object pair handed to it must be SpotGroup instances.
 */
package com.rallerix.spotwifi.mobipcs2;

import java.util.Comparator;

class FirstValueComparator implements Comparator<Object>
{
	final HotspotType owner;

	FirstValueComparator(HotspotType hotspotType)
	{
		this.owner = hotspotType;
	}
	
	@Override
	public int compare(Object object1, Object object2)
	{
		// A non-SpotGroup argument throws ClassCastException here, outside the try in
		// compareValues.
		return compareValues((SpotGroup)object1, (SpotGroup)object2);
	}
	
	public int compareValues(SpotGroup group1, SpotGroup group2)
	{
		try
		{
    		// A null or empty spot list counts as 0 on either side. A failed cast
    		// returns 0.
    		Long value1 = ((group1.spots != null) && (group1.spots.size() > 0) 
    				? ((Transaction)group1.spots.get(0)).time : 0);
    		Long value2 = ((group2.spots != null) && (group2.spots.size() > 0) 
    				? ((Transaction)group2.spots.get(0)).time : 0);

    		// Example: first times of 100 and 250 give -1, so the group whose first time is 100
    		// sorts first.
    		if (value1 > value2)
    			return 1;

    		if (value1 < value2)
    			return -1;
		}
		catch (Exception e)
		{
		}

		return 0;
	}
}
