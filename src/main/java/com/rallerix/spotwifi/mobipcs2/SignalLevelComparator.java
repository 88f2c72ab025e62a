/*
 * Raw Comparator that casts both arguments to ScanResult and orders them by level, highest first,
 * so a sort puts the strongest signal at index 0. Equal levels compare as 0.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.net.wifi.ScanResult;

import java.util.Comparator;

class SignalLevelComparator implements Comparator {
	final WifiHelper owner;

	SignalLevelComparator(WifiHelper owner) {
		super();
		this.owner = owner;
	}

	public int compare(Object object1, Object object2) {
		return compare((ScanResult) object1, (ScanResult) object2);
	}

	// Strongest (Highest signal number)
	public int compare(ScanResult result1, ScanResult result2) {
		if (result1.level<result2.level)
			return 1;
		else if (result1.level>result2.level)
			return -1;
		else
			return 0;
	}
}
