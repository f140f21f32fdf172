/*
 * Manual driver that brings up screens under Robolectric and dumps what they show as an indented
 * text tree. home builds the main screen. control binds the services, opens the control screen
 * against a real controller, taps power and waits on the network before printing. print walks the
 * view tree and reads DigitalTextView digits back through digits.
 */
package com.evbero;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evbero.ui.ControlActivity;
import com.evbero.ui.Main;
import com.evbero.util.SharedPre;
import com.evbero.view.DigitalTextView;
import com.evbero.wifi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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

	/**
	 * Opens the control screen for the controller at system properties ip and port (defaults
	 * 127.0.0.1 and 50000), presses the power key once it is connected, and prints the screen
	 * once the controller's status frame has come back.
	 */
	@Test
	public void control() {
		Application app = RuntimeEnvironment.getApplication();
		// Saved before the services start, since the TCP service reads the port when it connects.
		SharedPre.Sharedsave(app, SharedPre.shared_port, System.getProperty("port", "50000"));
		// Must come before the screen is built, so that its bindService finds the registered
		// binders.
		Host.bindServices();
		ActivityController<ControlActivity> screen = Robolectric.buildActivity(ControlActivity.class,
				new Intent().putExtra("ip", System.getProperty("ip", "127.0.0.1"))).setup();
		ControlActivity control = screen.get();
		View set = control.findViewById(R.id.set_id);
		// The settings button's background switching to settings_02 is taken as the sign that the
		// link is up.
		Host.waitFor(() -> shadowOf(set.getBackground()).getCreatedFromResId() == R.drawable.settings_02);
		View power = control.findViewById(R.id.power_turn_id);
		// A down and then an up at the same point make one tap.
		power.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		power.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		TextView frame = control.findViewById(R.id.connect_status_id);
		// A shown frame that starts with 55 marks the controller's answer.
		Host.waitFor(() -> frame.getText().toString().startsWith("55"));
		print(control);
		// The screen goes first, then the services, which frees the ports for the next run.
		screen.pause().stop().destroy();
		Host.stopServices();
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
		// Only ids whose top byte is 0x7f, the app package's own resources, are named; framework
		// and generated ids stay nameless.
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
		// A view is printed when it has an app id or shows non-empty text; other views only pass
		// their children on.
		if (id != null || (shows != null && shows.length() > 0)) {
			System.out.println(indent + (id == null ? view.getClass().getSimpleName() : id)
					+ (shows == null ? "" : ": " + shows));
		}
		// digits has already read a DigitalTextView's images, so its children are not walked.
		if (view instanceof ViewGroup && !(view instanceof DigitalTextView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				// Indentation deepens only under views that have an app id.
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
			// Each image's resource name gives its character: time_7 gives 7, a name ending in
			// colon gives ":", and one ending in dot gives ".".
			sb.append(name.endsWith("colon") ? ":" : name.endsWith("dot") ? "." : name.substring(name.length() - 1));
		}
		return sb.toString();
	}
}
