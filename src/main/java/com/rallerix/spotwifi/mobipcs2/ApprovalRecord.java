/*
 * Mutable approval entry for a HotspotType. Its fields are public and boxed, and the constructor
 * gives each one a non-null default.
 */
package com.rallerix.spotwifi.mobipcs2;

public class ApprovalRecord
{
    final HotspotType owner;
    public Long id;
    public String ssid;
    public String bssid;
    public String name;
    public String key;
    public String token;
    public Boolean approved;
    public Long time;
    public String message;
    public String url;
    public Boolean fromServer;
    public Boolean active;

    public ApprovalRecord(HotspotType hotspotType)
    {
        this.owner = hotspotType;
        this.id = 0L;         
        this.ssid = "";
        this.bssid = "";
        this.name = "";
        this.key = "";
        this.token = "";
        // A new record counts as approved and active and as not from the server until a caller
        // changes these three flags.
        this.approved = true; 
        this.time = 0L;
        this.message = "";
        this.url = "";
        this.fromServer = false;
        this.active = true;
    }
}
