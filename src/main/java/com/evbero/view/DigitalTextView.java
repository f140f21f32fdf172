/*
 * Rebuilds its row of ImageViews on every setDigitalText call, one view per character, and looks
 * each drawable up by name at runtime.
 */
package com.evbero.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Shows a text of digits as images: digit d as drawable "prefix_d", ':' as time_colon and '.' as
 * freq_dot.
 */
public class DigitalTextView extends LinearLayout {
	private String prefix = "time";

	public DigitalTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void setResourcePrefix(String prefix) {
		this.prefix = prefix;
	}

	public void setDigitalText(String text) {
		removeAllViews();
		for (char c : text.toCharArray()) {
			// "12:30" with prefix time gives time_1, time_2, time_colon, time_3, time_0; the colon
			// and the dot ignore the prefix.
			String name = c == ':' ? "time_colon" : c == '.' ? "freq_dot" : prefix + "_" + c;
			ImageView digit = new ImageView(getContext());
			// getIdentifier returns 0 for a name with no drawable.
			digit.setImageResource(getResources().getIdentifier(name, "drawable",
					getContext().getPackageName()));
			addView(digit);
		}
	}
}
