package com.rallerix.spotwifi.mobipcs2;

/**
 * A new profile starts enabled, with priority 0 and empty ssid, bssid and title.
 */
public class NetworkProfile {
	final WifiHelper owner;

//Network profile properties

	public String ssid;
    public String bssid;
    
    //naming properties
    public String title;     
    public Boolean enabled;
    public Integer priority;
    
    //default constructor
    public NetworkProfile(WifiHelper owner) {
		this.owner = owner;
        ssid = "";
        bssid = "";
        
        //naming properties
        title = "";      
        enabled = true;
        priority = 0;
    }
    
}
