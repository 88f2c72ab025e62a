package com.rallerix.spotwifi.mobipcs2;

/**
 * The distance unit: miles for ENGLISH, kilometres for METRIC. The name is what backups store.
 */
enum Language {
	ENGLISH,
	METRIC
}
