/*
 * Names the check modes that the approval task tests to choose its branches.
 */
package com.rallerix.spotwifi.mobipcs2;

public enum CheckMode
{
    NONE,
    MANUAL_CHECK,
    NEAR_CHECK,
    FAR_CHECK,
    STARTING,
    ASSOCIATED
}
