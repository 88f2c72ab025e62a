/*
 * Hosts the balloon content and caps its measured width at 280 dp, while keeping the width mode
 * the parent requested.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.content.Context;
import android.widget.LinearLayout;

class BalloonContainer extends LinearLayout {

	final float density;
	final BalloonView owner;

	public BalloonContainer(BalloonView parent, Context context) {
		super(context);
		this.density = getContext().getResources().getDisplayMetrics().density;
		this.owner = parent;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
			int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			// Converts 280 dp to pixels with rounding. Example: at density 2.0, 560.5 truncates to
			// 560; a narrower parent size wins.
			int widthSize = Math
					.min(MeasureSpec.getSize(widthMeasureSpec),
							(int) (280.0f * density + 0.5f));
			super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, widthMode),
					heightMeasureSpec);
		} catch (Exception ex) {
		}
	}
}
