package com.rallerix.spotwifi.mobipcs2;

public class ViewConfig {

	final SpotWiFi activity;

	Integer left = 0;
	Integer top = 0;
	Float scale = 1f;
	Integer gravity = 0;

	public ViewConfig(SpotWiFi activity, Integer left, Integer top, Float scale, Integer gravity) {
		this.activity = activity;

		this.left = left;
		this.top = top;
		this.scale = scale;
		this.gravity = gravity;
	}
}
