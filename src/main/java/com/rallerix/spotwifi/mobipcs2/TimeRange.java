/*
 * Declares five constants, from TODAY through LIFETIME, with no fields or methods.
 */
package com.rallerix.spotwifi.mobipcs2;

public enum TimeRange {
    TODAY,
    THIS_WEEK,
    THIS_MONTH,
    THIS_YEAR,
    LIFETIME
}
