package com.rallerix.spotwifi.mobipcs2;

/**
 * Every field starts at 0 or "", so logging can call toString on them. A cellId of 0 marks a
 * record that CellPollTask has not yet filled in.
 */
public class CallRecord
{
	final PhoneMonitor monitor;
	// Call details
	public Long startTime;
	public Long endTime;
	public Integer durationMs;
	public Integer utcOffsetMinutes;
	// Location at time of call
	public Double latitude;
	public Double longitude;
	public Long accuracy;
	// Mobile network details
	public Long cellId;
	public Long signalLevel;
	public Integer networkSpeed;
	public String cellOperator;
	public String cellStatus;
	public String cellType;
	public String cellSignal;
	public Integer cellDbm;
	
	public CallRecord(PhoneMonitor phoneMonitor)
	{
		monitor = phoneMonitor;

		startTime = (long) 0;
		endTime = (long) 0;
		durationMs = 0;
		utcOffsetMinutes = 0;
		
		latitude = 0d;
		longitude = 0d;
		accuracy = (long) 0;
		
		cellId = (long) 0;
		signalLevel = (long) 0;
		networkSpeed = 0;
		
		cellOperator = "";
		cellStatus = "";
		cellType = "";
		cellSignal = "";
		cellDbm = 0;
	}			
}
