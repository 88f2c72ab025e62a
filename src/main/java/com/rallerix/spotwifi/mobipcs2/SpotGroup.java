/*
 * Mutable group of spots for a HotspotType. It holds identity, address and category texts, a
 * password and security type, position and timing, ids linking to a hotspot, settings and server,
 * and the lists spots, transactions and sessions. FirstValueComparator orders groups by casting
 * the first element of spots to Transaction and reading its time.
 */
package com.rallerix.spotwifi.mobipcs2;

import java.util.ArrayList;

public class SpotGroup
{
	final HotspotType owner;
	public Long id;
    public String name;
 	public String ssid;
    public String bssid;
    public String key;
    public String title;
    public Double latitude;
    public Double longitude;
    public Long  time;
    public Long ticks;
    public Long start;
    public Long end;
    public ArrayList spots;
    public String detail;
    public String network;
    public String domain;
    public String description;
    public String address;
    public String altAddress;
    public String category;
    public String password;
    public String securityType;
    public Long hotspotId;
    public Long settingsId;
    public Long serverId;
    public Long locationTime;
    public Integer count;
    public Long distance;
    public ArrayList<Transaction> transactions;
    public ArrayList<Transaction> connections;
    public ArrayList sessions;

    public SpotGroup(HotspotType hotspotType)
    {
    	this.owner = hotspotType;
    	this.id = 0L;
        this.name = "";
     	this.ssid = "";
        this.bssid = "";
        this.key = "";
        this.title = "";
        this.latitude = 0.0;
        this.longitude = 0.0;
        this.time = 0L;
        this.ticks = 0L;
        this.start = 0L;
        this.end = 0L;
        // spots, transactions and sessions all start as empty lists, never null, so size checks
        // work on a fresh group.
        this.spots = new ArrayList();
        this.detail = "";
        this.network = "";
        this.domain = "";
        this.description = "";
        this.address = "";
        this.altAddress = "";
        this.category = "";
        this.password = "";
        this.securityType = "";
        this.hotspotId = 0L;
        this.settingsId = 0L;
        this.serverId = 0L;
        this.locationTime = 0L;
        this.count = 0;
        this.distance = 0L;
        // Replacing transactions after construction leaves connections pointing at the old list,
        // so both must be reassigned together.
        this.transactions = new ArrayList<Transaction>();
        // The connections are its transactions, under the name ActionProcessor reads.
        this.connections = this.transactions;
        this.sessions = new ArrayList();
    }
}
