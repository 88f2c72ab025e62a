/*
 * Keeps a rolling history of up to 200 bps readings and their times for one preference key. The
 * history is mirrored as two semicolon-joined strings stored under the key plus Bps and the key
 * plus Times. The constructor loads both strings into Long lists. Each record call appends to the
 * lists and strings, drops the oldest entry past 200, and writes both strings back with one
 * commit. The getters return the lists.
 */
package com.rallerix.spotwifi.mobipcs2;

import java.util.ArrayList;

public class UsageHistory
{
	final DataUsageTracker tracker;
	private AppContext context = null;
    private String key = "";
    private String bpsData = "";
    private String timesData = "";
    private ArrayList<Long> values = new ArrayList<Long>();
    private ArrayList<Long> times = new ArrayList<Long>();

    public UsageHistory(DataUsageTracker tracker, AppContext context, String key)
    {
        this.tracker = tracker;
        this.context = context;
        this.key = key;
        
        this.bpsData = this.context.getPreferences().getString(this.key + "Bps", "");
        if (this.bpsData.length() > 0)
        {
        	// An empty or non-numeric piece, such as one from a doubled semicolon, makes
        	// Long.parseLong throw out of the constructor.
        	String[] data = this.bpsData.split(";");
        	for (String value: data)
        		this.values.add(Long.parseLong(value));
        }
        
        this.timesData = this.context.getPreferences().getString(this.key + "Times", "");
        if (this.timesData.length() > 0)
        {
        	String[] data = this.timesData.split(";");
        	for (String value: data)
        		this.times.add(Long.parseLong(value));
        }
    }

    public void record(Long bps)
    {
        // Any Exception or OutOfMemoryError is swallowed, so a failed call returns normally and
        // reports nothing.
        try
        {
            Long time = AppContext.now();

            // The two lists are paired by index, so whichever list is longer loses its oldest
            // entries until both lengths match.
            while (this.values.size() > this.times.size())
            	this.values.remove(0);
            
            while (this.times.size() > this.values.size())
            	this.times.remove(0);
            
        	this.values.add(bps);
        	this.times.add(time);
        
            this.bpsData += (this.bpsData.length() > 0 ? ";" : "") + bps.toString();
            this.timesData += (this.timesData.length() > 0 ? ";" : "") + time.toString();

            // Example: with 200 stored readings, a new one makes 201, so the oldest value and the
            // text up to the first semicolon are dropped, leaving 200.
            if (this.values.size() > 200)
            {
            	this.values.remove(0);
                this.bpsData = this.bpsData.substring(this.bpsData.indexOf(";") + 1);
            }
            
            if (this.times.size() > 200)
            {
            	this.times.remove(0);
                this.timesData = this.timesData.substring(this.timesData.indexOf(";") + 1);
            }

            // Both strings go through the editor before a single commit, so the two keys are saved
            // together.
            this.context.getPreferencesEditor().putString(this.key + "Bps", this.bpsData);
            this.context.getPreferencesEditor().putString(this.key + "Times", this.timesData);
            this.context.commitPreferences();
        }
        catch (OutOfMemoryError oe)
        {            
        }
        catch (Exception e)
        {            
        }
    }
    
    /**
     * Returns the live list, not a copy, so changes made by the caller alter this history's
     * in-memory state.
     */
    public ArrayList<Long> getValues()
    {
    	return this.values;
    }
    
    public ArrayList<Long> getTimes()
    {
    	return this.times;
    }
}
