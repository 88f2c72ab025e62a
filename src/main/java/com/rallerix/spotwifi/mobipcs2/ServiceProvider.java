package com.rallerix.spotwifi.mobipcs2;

/**
 * The provider of the connected hotspot; a serial of 0 means the hotspot has no stored profile.
 */
public class ServiceProvider
{
    public Long hotspotSerial;

    public ServiceProvider()
    {
        this.hotspotSerial = 0L;
    }
}
