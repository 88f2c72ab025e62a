package com.rallerix.spotwifi.mobipcs2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * An ImageButton that writes its contentDescription over its image: the button art is missing, so
 * its placeholder shape alone would not tell what the button does. The word is white on a dark
 * backing, so it reads on any image or tint; a word of several parts takes a line each.
 */
public class WordImageButton extends ImageButton {

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public WordImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setFakeBoldText(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		CharSequence description = getContentDescription();
		if (description == null || description.length() == 0)
			return;
		String[] lines = description.toString().split(" ");
		float density = getResources().getDisplayMetrics().density;

		// 11sp, or smaller where the widest line or the lines' height would not fit the button.
		paint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
		float widest = 0;
		for (int i = 0; i < lines.length; i++)
			widest = Math.max(widest, paint.measureText(lines[i]));
		float scale = Math.min(1f, (getWidth() - 6 * density) / widest);
		scale = Math.min(scale, (getHeight() - 4 * density) / (lines.length * paint.getFontSpacing()));
		paint.setTextSize(paint.getTextSize() * scale);
		widest = widest * scale;

		float lineHeight = paint.getFontSpacing();
		float top = (getHeight() - lines.length * lineHeight) / 2;
		paint.setColor(Color.argb(0xC0, 0, 0, 0));
		canvas.drawRoundRect(new RectF((getWidth() - widest) / 2 - 2 * density, top - density,
				(getWidth() + widest) / 2 + 2 * density, top + lines.length * lineHeight + density), 2 * density, 2 * density, paint);
		paint.setColor(Color.WHITE);
		for (int i = 0; i < lines.length; i++)
			canvas.drawText(lines[i], getWidth() / 2f, top + i * lineHeight - paint.ascent(), paint);
	}
}
