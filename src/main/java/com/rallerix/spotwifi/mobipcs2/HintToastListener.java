/*
 * On long press, shows the view's hint as a short toast at top centre, 100 px down; the long press
 * is consumed even when there is no hint.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

final class HintToastListener implements View.OnLongClickListener {
	public boolean onLongClick(View v) {
		String hintText = ViewHintUtils.getHintText(v);
		if (hintText.length() > 0) {
			Toast alert = Toast.makeText(v.getContext(),
					hintText, Toast.LENGTH_SHORT);
			alert.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 100);
			alert.show();
		}
		return true;
	}
}
