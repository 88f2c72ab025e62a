package com.rallerix.spotwifi.mobipcs2;

/**
 * A network saved in the device's Wi-Fi configuration. A new profile starts enabled, with
 * priority 0, empty ssid, bssid, title and key, and no network id.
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

    //saved network properties
    public String key;
    public Integer networkId;
    
    //default constructor
    public NetworkProfile(WifiHelper owner) {
		this.owner = owner;
        ssid = "";
        bssid = "";
        
        //naming properties
        title = "";      
        enabled = true;
        priority = 0;
        key = "";
        networkId = -1;
    }
    
}
