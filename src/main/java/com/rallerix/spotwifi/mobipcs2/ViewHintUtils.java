/*
 * Adds long-press hint toasts to buttons that carry hint text.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

public class ViewHintUtils {
	/**
	 * Walks the tree depth-first and tags each descendant; the root view itself gets no listener.
	 */
	public static void attachHints(View view) {
		if (view instanceof ViewGroup) {
			ViewGroup v = (ViewGroup) view;
			for (int i = 0; i < v.getChildCount(); i++) {
				View c = v.getChildAt(i);
				if (c != null) {
					setHintListener(c);
					attachHints(c);
				}
			}
		}
	}

	public static void setHintListener(View v) {
		if (getHintText(v).length() > 0)
			v.setOnLongClickListener(new HintToastListener());
	}

	/**
	 * The hint is a Button's hint or an ImageButton's content description; a null value throws
	 * here and leaves the result empty.
	 */
	public static String getHintText(View v) {
		String hintText = "";
		try {
			hintText = (v instanceof Button ? ((Button) v).getHint().toString()
					: "");
			hintText = (v instanceof ImageButton ? ((ImageButton) v)
					.getContentDescription().toString() : hintText);
		} catch (Exception ex) {
		}
		return hintText;
	}

}
