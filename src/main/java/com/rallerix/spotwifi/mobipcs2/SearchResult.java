/*
 * One geocoding match: address text and coordinates, defaulting to empty and 0,0.
 */
package com.rallerix.spotwifi.mobipcs2;

public class SearchResult {
	final GeoUtils owner;

	public String address = "";
	public Double latitude = 0.0;
	public Double longitude = 0.0;

	public SearchResult(GeoUtils geo) {
		owner = geo;
	}
}
