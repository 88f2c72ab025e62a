/*
 * Holds a network's identifiers and addresses for a CaptiveManager, each string starting empty
 * rather than null.
 */
package com.rallerix.spotwifi.mobipcs2;

class NetworkDetails
{
	final CaptiveManager owner;
	String ssid;
	String bssid;
	String capabilities;
	String ipAddress;
	String gateway;
	String dnsServer;

	NetworkDetails(CaptiveManager parent)
	{
		owner = parent;
		ssid = "";
		bssid = "";
		capabilities = "";
		ipAddress = "";
		gateway = "";
		dnsServer = "";
	}
}
