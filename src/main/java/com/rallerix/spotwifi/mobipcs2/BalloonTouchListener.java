/*
 * Touch listener on a balloon's content. It looks up the inner layout's background but changes
 * nothing, and it returns false, so the balloon's own touch and click handling still runs.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.MotionEvent;
import android.view.View;

class BalloonTouchListener implements View.OnTouchListener {

	final BalloonOverlay owner;

	BalloonTouchListener(BalloonOverlay owner) {
		this.owner = owner;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		try {
			((View) v.getParent()).findViewById(R.id.balloonMainInnerLayout).getBackground();

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
			}
			else if (event.getAction() == MotionEvent.ACTION_UP) {
			}
		} catch(Exception ex) {

		}
		return false;
	}
}
