package com.evbero;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evbero.ui.Main;
import com.evbero.view.DigitalTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, the host here, and prints what the screen shows. Not part of
 * the test suite: run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void home() {
		print(Robolectric.buildActivity(Main.class).setup().get());
	}

	/** Prints each visible view that shows something: its id, then its text, digits or state. */
	public static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView(), "");
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = view.getId() > 0 && view.getResources() != null && view.getId() >> 24 == 0x7f
				? view.getResources().getResourceEntryName(view.getId()) : null;
		String shows = null;
		if (view instanceof DigitalTextView) {
			shows = digits((DigitalTextView) view);
		} else if (view instanceof CompoundButton) {
			shows = ((TextView) view).getText() + (((CompoundButton) view).isChecked() ? " [x]" : " [ ]");
		} else if (view instanceof TextView) {
			shows = ((TextView) view).getText().toString();
		}
		if (id != null || (shows != null && shows.length() > 0)) {
			System.out.println(indent + (id == null ? view.getClass().getSimpleName() : id)
					+ (shows == null ? "" : ": " + shows));
		}
		if (view instanceof ViewGroup && !(view instanceof DigitalTextView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), id == null ? indent : indent + "  ");
			}
		}
	}

	/** The text a DigitalTextView shows, read back from its digit images. */
	public static String digits(DigitalTextView view) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < view.getChildCount(); i++) {
			int res = shadowOf(((ImageView) view.getChildAt(i)).getDrawable()).getCreatedFromResId();
			String name = view.getResources().getResourceEntryName(res);
			sb.append(name.endsWith("colon") ? ":" : name.endsWith("dot") ? "." : name.substring(name.length() - 1));
		}
		return sb.toString();
	}
}
