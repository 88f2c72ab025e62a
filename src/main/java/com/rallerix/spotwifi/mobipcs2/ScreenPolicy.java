/*
 * Declares two constants, SCREEN_OFF_ONLY and SCREEN_ON_OFF, with no fields or methods.
 */
package com.rallerix.spotwifi.mobipcs2;

public enum ScreenPolicy {
	SCREEN_OFF_ONLY,
	SCREEN_ON_OFF
}
