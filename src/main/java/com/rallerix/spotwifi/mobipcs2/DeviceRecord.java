package com.rallerix.spotwifi.mobipcs2;

/**
 * Starts inactive with type 0 and empty strings, so no field is null.
 */
public class DeviceRecord
{
    final HotspotType owner;
    public Long id;
    public String name;
    public Integer type;
    public String model;
    public String address;
    public String serial;
    public Boolean active;

    public DeviceRecord(HotspotType hotspotType)
    {
        this.owner = hotspotType;
        this.id = 0L;
        this.name = "";
        this.type = 0;
        this.model = "";
        this.address = "";
        this.serial = "";
        this.active = false;
    }
}
