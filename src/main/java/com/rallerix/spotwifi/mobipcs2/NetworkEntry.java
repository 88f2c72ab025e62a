/*
 * Mutable record of one Wi-Fi network, with public fields set by callers. The constructor gives
 * every field an empty string, zero or false so none starts null. owner keeps the WifiHelper
 * passed in.
 */
package com.rallerix.spotwifi.mobipcs2;

public class NetworkEntry {
	final WifiHelper owner;

//Network entry properties

	public String ssid;
    public String bssid;
    
    //signal level and name
    public Integer level;
    public String name; 

    //security type
    public String securityType;
	public Integer encoding;

    public Integer frequency;
    public Integer rssi;
    public Boolean captive;
    public String security;
    public String capabilities;
    public Integer channel;
    public Integer width;
    public Boolean matched;
    
    //default constructor
    public NetworkEntry(WifiHelper owner) {
		this.owner = owner;
        ssid = "";
        bssid = "";
        
        level = 0;
        name = "";
        
        securityType = "";
        encoding = 0;
        
        frequency = 0;
        rssi = 0;
        captive = false;
        security = "";
        capabilities = "";
        channel = 0;
        width = 0;
        matched = false;
    }
}
