/*
 * Mutable server entry for a HotspotType with host, name, url, port, type, ticks, position and
 * expiry, plus an untyped entries list.
 */
package com.rallerix.spotwifi.mobipcs2;

import java.util.ArrayList;

public class ServerEntry
{
    final HotspotType owner;
    public Long id;
    public Long time;
    public String host;
    public String name;
    public String url;

    public Integer port;
    public Integer type;
    public Long ticks;

    public Double latitude;
    public Double longitude;
    public Long  expires;
    public ArrayList entries;

    public ServerEntry(HotspotType hotspotType)
    {
        this.owner = hotspotType;
        this.id = 0L;
        this.time = 0L;
    	this.host = "";
    	this.name = "";
        this.url = "";
    	
    	this.port = 0;
    	this.type = 0;
        this.ticks = 0L;
        
        this.latitude = 0.0;
        this.longitude = 0.0;
        this.expires = 0L;
        
        // entries is a raw ArrayList, so readers get Object back and must cast each element. It
        // starts empty, not null.
        this.entries = new ArrayList();
    }
}
