/*
 * Compares BandwidthSample objects in ascending order by their boxed bps value alone.
 */
package com.rallerix.spotwifi.mobipcs2;

import java.util.Comparator;

class TimeComparator implements Comparator<Object>
{
	final HotspotType owner;

	TimeComparator(HotspotType hotspotType)
	{
		this.owner = hotspotType;
	}
	
	@Override
	public int compare(Object object1, Object object2)
	{
		return compareTimes((BandwidthSample)object1, (BandwidthSample)object2);
	}

    public int compareTimes(BandwidthSample one, BandwidthSample two)
    {
    	// Example: bps of 500 and 800 return -1, so the lower sample sorts first. Equal bps
    	// returns 0.
    	if (one.bps > two.bps)
    		return 1;

    	if (one.bps < two.bps)
    		return -1;

    	return 0;
    }
}
