/*
 * Holds an activity together with text and hint resource ids, a horizontal text scale and a text
 * colour; the constructor overwrites all the field defaults.
 */
package com.rallerix.spotwifi.mobipcs2;

public class ViewConfig {

	final SpotWiFi activity;

	Integer textId = 0;
	Integer hintId = 0;
	Float textScaleX = 1f;
	Integer textColor = 0;

	public ViewConfig(SpotWiFi activity, Integer textId, Integer hintId, Float textScaleX, Integer textColor) {
		this.activity = activity;

		this.textId = textId;
		this.hintId = hintId;
		this.textScaleX = textScaleX;
		this.textColor = textColor;
	}
}
