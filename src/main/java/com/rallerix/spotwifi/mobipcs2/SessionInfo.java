package com.rallerix.spotwifi.mobipcs2;

/**
 * Every field starts as 0 or an empty string, so a fresh instance has no null members.
 */
public class SessionInfo
{
    final HotspotType owner;
    public Long id;    
    public String name;
    public String token;
    public String email;
    public Long start;
    public Long end;
    // The server's named values ("start", "speedtest", "playstore" ...) keep their text in
    // token and two more texts here.
    public String data;
    public String extra;

    public SessionInfo(HotspotType hotspotType)
    {
        this.owner = hotspotType;
    	this.id = 0L;
        this.name = "";
        this.token = "";
        this.email = "";
        this.start = 0L;
        this.end = 0L;
        this.data = "";
        this.extra = "";
    }
}
