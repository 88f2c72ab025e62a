/*
 * Orders LocationState objects by ascending timeMillis. Comparing explicitly instead of
 * subtracting avoids long overflow.
 */
package com.rallerix.spotwifi.mobipcs2;

import java.util.Comparator;

class HotspotTimeComparator implements Comparator
{
	final SpotWiFi spotWiFi;
	HotspotTimeComparator(SpotWiFi spotWiFi){ this.spotWiFi = spotWiFi; }
	
	@Override
	public int compare(Object object1, Object object2)
	{
		// Arguments that are not LocationState throw ClassCastException.
		return compareByTimestamp(
			(LocationState)object1,
			(LocationState)object2);
	}
	
	public int compareByTimestamp(LocationState hs1, LocationState hs2)
	{
		return hs1.timeMillis > hs2.timeMillis ? 1
			: (hs1.timeMillis < hs2.timeMillis ? -1 : 0);
	}
}
