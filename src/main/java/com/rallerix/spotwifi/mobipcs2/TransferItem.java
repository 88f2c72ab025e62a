/*
 * Mutable queued transfer for a HotspotType: ssid, bssid, key, title and position, plus an enabled
 * flag, attempt count, expiry values, a flag, a code, a transferType and a paidLevel.
 */
package com.rallerix.spotwifi.mobipcs2;

public class TransferItem
{
    final HotspotType owner;
    public Long id;
    public String ssid;
    public String bssid;
    public String key;
    public String title;
    public Double latitude;
    public Double longitude;
    public Long time;
    public Boolean enabled;
    public Integer attempts;
    public Long ticks;
    public Long expires;
    public Long expiresAt;
    public Boolean flag;
    public Integer code;
    public Integer transferType;
    public Integer paidLevel;

    public TransferItem(HotspotType hotspotType)
    {
        this.owner = hotspotType;
        this.id = 0L;
        this.ssid = "";
        this.bssid = "";
        this.key = "";
        this.title = "";
        // PendingFlushTask replays items by passing ssid, bssid, latitude and longitude to
        // processTransfer, so these four fields are the ones replay reads.
        this.latitude = 0.0;
        this.longitude = 0.0;
        this.time = 0L;
        this.enabled = false;
        this.attempts = 0;
        this.ticks = 0L;
        this.expires = 0L;
        this.expiresAt = 0L;
        this.flag = false;
        this.code = 0;
        this.transferType = 0;
        this.paidLevel = 0;
    }
}
