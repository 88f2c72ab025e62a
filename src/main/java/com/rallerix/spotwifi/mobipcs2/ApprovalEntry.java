package com.rallerix.spotwifi.mobipcs2;

/**
 * What a candidate is associated with: the stored hotspot's name and its decrypted key.
 */
class ApprovalEntry {
	final WifiApprovalManager owner;
	String name = "";
	String key = "";

	ApprovalEntry(WifiApprovalManager owner) {
		this.owner = owner;
	}
}
