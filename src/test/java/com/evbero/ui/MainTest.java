/*
 * Tests the launcher screen Main under Robolectric. Each test builds its own activity through
 * setup() and reads the digital frequency and clock displays through Start.digits. Time is driven
 * by setting SystemClock's wall time and then idling the main looper, so the screen's own refresh
 * has to pick up the change. Tuning is driven by synthetic touch gestures on the tune wheel, and
 * the frequency digits and the SeekBar progress are checked together in one string.
 */
package com.evbero.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evbero.Start;
import com.evbero.view.DigitalTextView;
import com.evbero.view.TuneWheel;
import com.evbero.view.WheelConfig;
import com.evbero.wifi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

/** Instrumented, Main's System.currentTimeMillis reads Robolectric's clock, which the test sets. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.evbero.ui")
public class MainTest {

	@Test
	public void launcherShowsClockAndFrequency() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// 87.5 is the frequency shown before any tuning. The clock pattern accepts one- or
		// two-digit hours, so this check holds whatever the real time is.
		assertEquals("87.5", Start.digits((DigitalTextView) main.findViewById(R.id.digital_freq)));
		assertTrue(Start.digits((DigitalTextView) main.findViewById(R.id.digital_clock))
				.matches("\\d{1,2}:\\d\\d"));
	}

	/**
	 * Sets Robolectric's wall clock to a local time in the system zone, in a fixed month; the day
	 * argument lets a later call with the next day cross midnight.
	 */
	private static void setClock(int day, int hour, int minute, int second) {
		SystemClock.setCurrentTimeMillis(LocalDateTime.of(2030, 1, day, hour, minute, second)
				.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
	}

	/**
	 * Joins the clock digits with the AM/PM label, giving strings such as "11:59 AM".
	 */
	private static String clock(Main main) {
		return Start.digits((DigitalTextView) main.findViewById(R.id.digital_clock)) + " "
				+ ((TextView) main.findViewById(R.id.text_hour_type)).getText();
	}

	/** 12-hour mode (Robolectric's en-US default): the clock ticks each second, past noon and midnight. */
	@Test
	public void clockTicksEachSecondWithAmPm() {
		setClock(1, 11, 59, 58);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals("11:59 AM", clock(main));
		// Two seconds of looper time from 11:59:58 reach 12:00:00, so the running activity must
		// refresh by itself, and its label turns to PM.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("12:00 PM", clock(main));
		// The clock jumps straight to 13:05; one more idle second must show it, and hour 13
		// appears as 1 with no leading zero.
		setClock(1, 13, 5, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("1:05 PM", clock(main));
		// Day 2 at 00:07 is just past midnight, which 12-hour mode shows as 12 with AM.
		setClock(2, 0, 7, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("12:07 AM", clock(main));
	}

	/**
	 * Each call is a new gesture: a down at x=500, then one move by steps ×
	 * WheelConfig.STEP_PIXELS, with no up. Negative steps move left, so steps=3 moves three step
	 * widths right.
	 */
	private static void drag(View wheel, int steps) {
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, 10, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE,
				500 + steps * WheelConfig.STEP_PIXELS, 10, 0));
	}

	/**
	 * Gives the digits with the bar's progress, for example "87.8 at 3", so one assertion checks
	 * that both views agree.
	 */
	private static String tuned(Main main) {
		return Start.digits((DigitalTextView) main.findViewById(R.id.digital_freq)) + " at "
				+ ((SeekBar) main.findViewById(R.id.freq_indicator)).getProgress();
	}

	@Test
	public void wheelTunesInTenths() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		View wheel = main.findViewById(R.id.tune_wheel);
		drag(wheel, 3);
		// Progress counts tenths above 87.5, so 87.8 gives progress 3.
		assertEquals("87.8 at 3", tuned(main));
		drag(wheel, -1);
		assertEquals("87.7 at 2", tuned(main));
	}

	/** Each step right shows the next tenth on digits and bar up to 108; the wheel stops at each end. */
	@Test
	public void everyStepOfTheBandAndItsEnds() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		TuneWheel wheel = main.findViewById(R.id.tune_wheel);
		drag(wheel, -2);
		assertEquals("87.5 at 0", tuned(main));
		// There are 207 steps from 87.6: the first 205 reach 108.0, and the last two push past the
		// top.
		for (int tenths = 876; tenths <= 1082; tenths++) {
			drag(wheel, 1);
			int shown = Math.min(tenths, 1080);
			// For 876 this expects "87.6 at 1". For 1082, shown is clamped to 1080, which gives
			// "108.0 at 205".
			assertEquals(shown / 10 + "." + shown % 10 + " at " + (shown - 875), tuned(main));
		}
		List<Float> reported = new ArrayList<>();
		// The listener is added only now, at the top end, so it sees just the two drags below.
		wheel.setOnValueChangedListener((v, by) -> reported.add(by));
		drag(wheel, 1);
		drag(wheel, -1);
		// Only the step back is reported, so at 108.0 a step right changes nothing and calls no
		// listener.
		assertEquals("[-0.1]", reported.toString());
	}

	@Test
	public void gotoOpensControlAndClosesMain() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.goto_id).performClick();
		assertEquals(ControlActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}
}
