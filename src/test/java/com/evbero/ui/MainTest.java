package com.evbero.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evbero.Start;
import com.evbero.view.DigitalTextView;
import com.evbero.wifi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Test
	public void launcherShowsClockAndFrequency() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals("87.5", Start.digits((DigitalTextView) main.findViewById(R.id.digital_freq)));
		assertTrue(Start.digits((DigitalTextView) main.findViewById(R.id.digital_clock))
				.matches("\\d{1,2}:\\d\\d"));
	}
}
