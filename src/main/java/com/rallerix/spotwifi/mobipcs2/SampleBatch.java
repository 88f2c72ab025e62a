/*
 * Groups a status, message and item list for a DataUsageTracker; the list starts empty with room
 * for 100.
 */
package com.rallerix.spotwifi.mobipcs2;

import java.util.ArrayList;

public class SampleBatch
{
	final DataUsageTracker owner;
	public Integer status;
	public String message;
	public ArrayList items;

	public SampleBatch(DataUsageTracker parent)
	{
		owner = parent;
		items = new ArrayList(100);
	}
}
