/*
 * Builds a state list from three drawables, so the button's image follows its enabled and selected
 * states without further code.
 */
package com.evbero.view;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Image button that shows one picture when checked (selected), one when not, and one when
 * disabled.
 */
public class CheckableImageButton extends ImageButton {

	public CheckableImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDrawable(int checked, int unchecked, int disabled) {
		StateListDrawable states = new StateListDrawable();
		// StateListDrawable uses the first entry that matches, so disabled comes before selected
		// and the empty state comes last as the fallback; in any other order a disabled but
		// selected button would show the checked picture.
		states.addState(new int[] { -android.R.attr.state_enabled },
				getResources().getDrawable(disabled, null));
		states.addState(new int[] { android.R.attr.state_selected },
				getResources().getDrawable(checked, null));
		states.addState(new int[0], getResources().getDrawable(unchecked, null));
		setImageDrawable(states);
	}
}
