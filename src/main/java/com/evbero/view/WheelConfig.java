/*
 * Step size and drag distance shared by TuneWheel, plus a rounding helper for the values those
 * steps add up to.
 */
package com.evbero.view;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Tune wheel settings: one step of the wheel is STEP_VALUE, taken every STEP_PIXELS of drag.
 */
public class WheelConfig {
	public static final float STEP_VALUE = 0.1f;
	public static final int STEP_PIXELS = 10;

	/** Rounds to one decimal, so that sums of steps carry no float noise: 87.6000004 gives 87.6. */
	public static float format(float value) {
		// Float.toString gives the short decimal text, so that text, not the float's binary value,
		// is what gets rounded.
		return new BigDecimal(Float.toString(value)).setScale(1, RoundingMode.HALF_UP).floatValue();
	}
}
