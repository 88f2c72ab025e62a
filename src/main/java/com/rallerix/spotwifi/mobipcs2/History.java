package com.rallerix.spotwifi.mobipcs2;

import java.util.ArrayList;

/**
 * The history of visited networks with their transactions, as the store keeps them.
 */
class History {
	final AppContext app;

	History(AppContext app) {
		this.app = app;
	}

	void clear() {
		HotspotType store = app.getDatabase();
		for (Object id : new ArrayList(store.getGroups().keySet())) {
			store.deleteVisited((Long) id);
		}
	}
}
