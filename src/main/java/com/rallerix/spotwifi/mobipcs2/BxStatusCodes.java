package com.rallerix.spotwifi.mobipcs2;

/**
 * Result codes, the same as the server's mid values.
 */
public class BxStatusCodes
{
    public static final int SUCCESS = 1000;
}
