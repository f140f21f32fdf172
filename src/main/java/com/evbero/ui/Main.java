/*
 * Shows a radio-style screen: a digital clock with an AM/PM label refreshed each second, and a
 * frequency display tuned by a TuneWheel between 87.5 and 108 in 0.1 steps. Wheel moves go through
 * onTuneWheelValueChanged, adjustFreq and setFreqForUi, which keep channel, the wheel's drag
 * limits, the pointer bar and the digit view in step. DigitalClockUpdater reposts a message to
 * itself each second until onDestroy stops it. A button opens ControlActivity and closes this
 * screen.
 */
package com.evbero.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evbero.view.CheckableImageButton;
import com.evbero.view.DigitalTextView;
import com.evbero.view.TuneWheel;
import com.evbero.view.WheelConfig;
import com.evbero.wifi.R;

import java.util.Date;

public class Main extends Activity implements TuneWheel.OnTuneWheelValueChangedListener {

	/**
	 * Ten steps per unit, which gives one decimal place in adjustFreq and one pointer notch per
	 * 0.1 in setFreqForUi.
	 */
	private static final int FREQ_POINTER_SCALE = 10;
	private CheckableImageButton mPowerToggle;
	private CheckableImageButton mHeadsetToggle;
	private TextView mClockType;
	private String mClockTypeString;

	private DigitalClockUpdater mDigitalClockUpdater;
	private DigitalTextView mFreqView;
	private TuneWheel mTuneWheel;
	private SeekBar mFreqPointer;
	private View mSearchingIndicator;
	private DigitalTextView mDigitalClock;
	/**
	 * Current frequency; starts at the lower limit and is only changed through adjustFreq.
	 */
	private float channel = 87.5f;
	private Button goto_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_radio1);
		initView();
	}

	private void initView() {
		mPowerToggle = (CheckableImageButton) findViewById(R.id.power_toggle);
		mPowerToggle.setDrawable(R.drawable.power_button_checked,
				R.drawable.power_button_unchecked,
				R.drawable.power_button_disabled);

		mHeadsetToggle = (CheckableImageButton) findViewById(R.id.headset_toggle);
		mHeadsetToggle.setDrawable(R.drawable.headset_button_checked,
				R.drawable.headset_button_unchecked,
				R.drawable.headset_button_disabled);

		mClockType = (TextView) findViewById(R.id.text_hour_type);
		goto_id = (Button) findViewById(R.id.goto_id);
		Date curDate = new Date(System.currentTimeMillis());
		int hours = curDate.getHours();
		// The AM/PM label is set here from the start hour; the updater keeps it in step.
		if (!DateFormat.is24HourFormat(this)) {
			if (hours >= 12) {
				mClockTypeString = getString(R.string.pm);
			} else {
				mClockTypeString = getString(R.string.am);
			}
			mClockType.setText(mClockTypeString);
		} else {
			mClockType.setText("");
		}

		mDigitalClock = (DigitalTextView) findViewById(R.id.digital_clock);
		mDigitalClock.setResourcePrefix("time");
		mDigitalClockUpdater = new DigitalClockUpdater(mDigitalClock);
		// Shows the time at once and starts the one-second refresh loop.
		mDigitalClockUpdater.run();

		mTuneWheel = (TuneWheel) findViewById(R.id.tune_wheel);
		mTuneWheel.setOnValueChangedListener(this);

		mFreqView = (DigitalTextView) findViewById(R.id.digital_freq);
		mFreqView.setResourcePrefix("freq");
		mFreqView.setDigitalText(String.valueOf(channel));

		mSearchingIndicator = findViewById(R.id.searching_indicator);
		mSearchingIndicator.setVisibility(View.INVISIBLE);

		mFreqPointer = (SeekBar) findViewById(R.id.freq_indicator);
		// 205 = (108 - 87.5) * 10, so every 0.1 step in range maps to one position.
		mFreqPointer.setMax(205);
		// Disabled because the bar only displays the frequency; the wheel is the only input.
		mFreqPointer.setEnabled(false);

		goto_id.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(Main.this, ControlActivity.class));
				finish();
			}
		});
	}

	@Override
	public void onTuneWheelValueChanged(View v, float changedBy) {
		float freq = adjustFreq(WheelConfig.format(channel + changedBy));

		channel = freq;
		setFreqForUi(freq);
	}

	private float adjustFreq(float freq) {
		// Truncates to one decimal, then clamps: 98.37 becomes 983 tenths, giving 98.3, and 110
		// becomes 108.
		freq = (int) (freq * FREQ_POINTER_SCALE) / (float) FREQ_POINTER_SCALE;
		if (freq < 87.5f)
			freq = 87.5f;
		if (freq > 108f)
			freq = 108f;
		return freq;
	}

	private void setFreqForUi(float freq) {
		// Exact float comparison works because adjustFreq returns exactly 87.5f or 108f when it
		// clamps. At a limit one drag index is disabled and the other enabled; in between both are
		// enabled.
		if (freq == 87.5f) {
			mTuneWheel.setDragEnable(1, false);
			mTuneWheel.setDragEnable(2, true);
		} else if (freq == 108.0f) {
			mTuneWheel.setDragEnable(1, true);
			mTuneWheel.setDragEnable(2, false);
		} else {
			mTuneWheel.setDragEnable(1, true);
			mTuneWheel.setDragEnable(2, true);
		}

		// Example: 98.3 gives (98.3 - 87.5) * 10 = 108, so the bar shows 108 of 205; rounding
		// absorbs float error.
		mFreqPointer.setProgress(Math.round((freq - 87.5f) * FREQ_POINTER_SCALE));

		mFreqView.setDigitalText(String.valueOf(freq));

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mDigitalClockUpdater.stop();
	}

	/**
	 * Refreshes the clock view once a second through its own handler until stop is called.
	 */
	private class DigitalClockUpdater {
		private static final int MSG_UPDATE_TIME = 1;
		private static final int UPDATE_INTERNAL = 1000;

		DigitalTextView mView = null;
		boolean mRunning = false;

		Handler mUpdateHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == MSG_UPDATE_TIME) {
					Date curDate = new Date(System.currentTimeMillis());

					int hours = curDate.getHours();
					int minutes = curDate.getMinutes();

					if (DateFormat.is24HourFormat(Main.this)) {
						if (minutes < 10) {
							mView.setDigitalText(hours + ":0" + minutes);
						} else {
							mView.setDigitalText(hours + ":" + minutes);
						}
						mClockTypeString = "";
					} else {
						mClockType.setText(getString(hours >= 12 ? R.string.pm : R.string.am));
						if (hours > 12 || hours == 0) {
							// Maps 24-hour to 12-hour: 0 becomes 12, 13 becomes 1 and 23 becomes
							// 11; 1 to 12 stay as they are.
							hours = Math.abs(hours - 12);
						}
						if (minutes < 10) {
							mView.setDigitalText(hours + ":0" + minutes);
						} else {
							mView.setDigitalText(hours + ":" + minutes);
						}
					}

					// Reposts only while running, so after stop no further refresh happens.
					if (mRunning)
						sendEmptyMessageDelayed(MSG_UPDATE_TIME,
								UPDATE_INTERNAL);
				}
			}
		};

		public DigitalClockUpdater(DigitalTextView view) {
			mView = view;
		}

		public void run() {
			mRunning = true;
			// Removes any pending message first, so calling run twice does not start a second
			// loop.
			mUpdateHandler.removeMessages(MSG_UPDATE_TIME);
			mUpdateHandler.sendEmptyMessage(MSG_UPDATE_TIME);
		}

		public void stop() {
			mRunning = false;
			mView = null;
			// Removing the pending message keeps the handler from writing to the view that was
			// just cleared.
			mUpdateHandler.removeMessages(MSG_UPDATE_TIME);
		}
	}
}
