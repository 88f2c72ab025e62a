package com.rallerix.spotwifi.mobipcs2;

/**
 * One connection session of a visited network, as the transaction store keeps it. posted is 0
 * while the session is open, 1 when it is finished and waiting to be sent, 2 once sent. The
 * fields after finalsCode repeat stored values under the names other callers read.
 */
public class Transaction
{
    final HotspotType owner;
    public Long id;
    public Integer posted;
    public Long start;
    public Long end;
    public Long connectTime;
    public Long connectExtra;
    public Long ipTime;
    public String title;
    public Integer connect;
    public Integer access;
    public Integer screen;
    public Long capacity;
    public Integer wifiRssi;
    public Integer wifiEncoding;
    public Integer cellRssi;
    public String cellEncoding;
    public Long bytesStart;
    public Long bytesEnd;
    public Long uploadStart;
    public Long uploadEnd;
    public Long downloadStart;
    public Long downloadEnd;
    public Long buyLimit;
    public Float buyPrice;
    public String buyTag;
    public Long sellLimit;
    public Float sellPrice;
    public String sellTag;
    public Long finalsCode;
    public String traceRoute;
    public Long time;
    public Long timestamp;
    public Long startTime;
    public Long endTime;
    public Long startBytes;
    public Long endBytes;
    public Boolean ended;
    public Long errorCode;
    public Boolean keep;

    public Transaction(HotspotType hotspotType)
    {
        this.owner = hotspotType;
        this.id = 0L;
        this.posted = 0;
        this.start = 0L;
        this.end = 0L;
        this.connectTime = 0L;
        this.connectExtra = 0L;
        this.ipTime = 0L;
        this.title = "";
        this.connect = 0;
        this.access = 0;
        this.screen = 0;
        this.capacity = 0L;
        this.wifiRssi = 0;
        this.wifiEncoding = 0;
        this.cellRssi = 0;
        this.cellEncoding = "";
        this.bytesStart = 0L;
        this.bytesEnd = 0L;
        this.uploadStart = 0L;
        this.uploadEnd = 0L;
        this.downloadStart = 0L;
        this.downloadEnd = 0L;
        this.buyLimit = 0L;
        this.buyPrice = 0.0F;
        this.buyTag = "";
        this.sellLimit = 0L;
        this.sellPrice = 0.0F;
        this.sellTag = "";
        this.finalsCode = 0L;
        this.traceRoute = "";
        this.time = 0L;
        this.timestamp = 0L;
        this.startTime = 0L;
        this.endTime = 0L;
        this.startBytes = 0L;
        this.endBytes = 0L;
        this.ended = false;
        this.errorCode = 0L;
        this.keep = true;
    }
}
