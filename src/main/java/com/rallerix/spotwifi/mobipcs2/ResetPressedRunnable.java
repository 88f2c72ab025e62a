/*
 * Clears the static BalloonOverlay.tapPending flag; onTap posts this 300 ms after each tap.
 */
package com.rallerix.spotwifi.mobipcs2;

final class ResetPressedRunnable implements Runnable {

	@Override
	public void run() {
		try {
			BalloonOverlay.tapPending = false;
		} catch(Exception ex) {

			AppContext.logError(ex);
		}
	}

}
