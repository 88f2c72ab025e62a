/*
 * Mutable device entry for a HotspotType. Besides the identity fields it carries one labelled
 * value with a numeric fieldId, plus exclusive and thisDevice flags that both start false.
 */
package com.rallerix.spotwifi.mobipcs2;

/**
 * Starts inactive with empty strings, so no field is null.
 */
public class DeviceRecord
{
    /**
     * The only final field, set once by the constructor. Every other field is public and may be
     * reassigned, including to null.
     */
    final HotspotType owner;
    public Long id;
    public String name;
    public String type;
    public String model;
    public String address;
    public String serial;
    public Boolean active;
    public String network;
    public Integer fieldId;
    public String label;
    public String value;
    public Boolean exclusive;
    public Boolean thisDevice;

    public DeviceRecord(HotspotType hotspotType)
    {
        this.owner = hotspotType;
        this.id = 0L;
        this.name = "";
        this.type = "";
        this.model = "";
        this.address = "";
        this.serial = "";
        this.active = false;
        this.network = "";
        this.fieldId = 0;
        this.label = "";
        this.value = "";
        this.exclusive = false;
        this.thisDevice = false;
    }
}
