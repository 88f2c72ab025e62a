/*
 * Holds a name and value string pair for a CaptiveManager; the constructor's arguments replace the
 * empty defaults, null included.
 */
package com.rallerix.spotwifi.mobipcs2;

public class StringPair
{
	final CaptiveManager owner;
	public String name;
	public String value;

	public StringPair(CaptiveManager parent, String nameVal, String valueVal)
	{
		owner = parent;
		name = "";
		value = "";
		name = nameVal;
		value = valueVal;
	}
}
