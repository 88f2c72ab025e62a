/*
 * Runs on the GeoUtils handler after the passive pause and calls startPassive to register again.
 */
package com.rallerix.spotwifi.mobipcs2;

class PassiveStarter implements Runnable {
	final GeoUtils owner;

	PassiveStarter(GeoUtils geo) {
		owner = geo;
	}

	@Override
	public void run() {
		try {
			owner.startPassive();
		} catch (Exception e) {
			AppContext.logException(e);
		}
	}
}
