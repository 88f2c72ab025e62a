package com.rallerix.spotwifi.mobipcs2;

import java.util.ArrayList;

/**
 * The scan upload queue: the networks scanned while the engine records scans, and the actions,
 * until ScanThread posts them. Handing a list to ScanThread starts a new one, so that what was
 * posted is not posted again; a failed post drops what came in since (resetPending, resetActions).
 */
class ScanStore {
	private ArrayList entries = new ArrayList();
	private ArrayList actions = new ArrayList();

	synchronized void add(ArrayList scanResults) { entries.addAll(scanResults); }
	synchronized ArrayList getEntries() { return entries; }

	synchronized ArrayList getPendingActivities() {
		ArrayList list = entries;
		entries = new ArrayList();
		return list;
	}

	synchronized ArrayList getActions() {
		ArrayList list = actions;
		actions = new ArrayList();
		return list;
	}

	synchronized void resetPending() { entries = new ArrayList(); }
	synchronized void resetActions() { actions = new ArrayList(); }
}
