package com.rallerix.spotwifi.mobipcs2;

/**
 * An internet probe's outcome for a hotspot: its position (0.0, 0.0 when unknown) and the result,
 * BxStatusCodes.SUCCESS when the probe reached the internet.
 */
public class ProbeInfo
{
	final CaptiveManager owner;
	public Double latitude;
	public Double longitude;
	public Integer result;

	public ProbeInfo(CaptiveManager parent, Double latitudeVal, Double longitudeVal, Integer resultVal)
	{
		owner = parent;
		latitude = latitudeVal;
		longitude = longitudeVal;
		result = resultVal;
	}
}
