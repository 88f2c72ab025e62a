/*
 * Groups eight package-visible fields, each starting empty, false or zero.
 */
package com.rallerix.spotwifi.mobipcs2;

public class Settings {
	String name = "";
	String password = "";
	String host = "";
	String path = "";
	Boolean enabled = false;
	Integer port = 0;
	String token = "";
	Long timeout = 0L;
}
