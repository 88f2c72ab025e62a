/*
 * Check box whose label sits further right of the check mark, by a gap scaled to screen density.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class UiCheckBox extends CheckBox
{
    public UiCheckBox(Context context)
    {
        super(context);
    }

    public UiCheckBox(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public UiCheckBox(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    // Adds 5dp of extra space between the check mark and the label.
    @Override
    public int getCompoundPaddingLeft()
    {
        // Adding 0.5 before the cast rounds to the nearest pixel: density 1.5 gives 7.5 + 0.5 = 8
        // px, and density 1.0 gives 5.5, truncated to 5 px.
        return (int)(5.0F * getResources().getDisplayMetrics().density + 0.5F) + super.getCompoundPaddingLeft();
    }
}
