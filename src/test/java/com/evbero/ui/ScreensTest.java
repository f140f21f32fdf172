package com.evbero.ui;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import com.evbero.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Each screen other than the launcher opens from its start. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/** Destroyed again, so no screen's display thread outlives the test and takes from lT. */
	private static void opens(Class<? extends Activity> screen, Intent intent) {
		ActivityController<? extends Activity> opened = Robolectric.buildActivity(screen, intent).setup();
		assertNotNull(opened.get().getWindow().getDecorView());
		opened.destroy();
	}

	@After
	public void stop() {
		Host.stopServices();
	}

	@Test
	public void eachScreenOpens() {
		Host.bindServices();
		Intent intent = new Intent().putExtra("ip", "127.0.0.1").putExtra("url", "file:///android_asset/faq.html");
		opens(ControlActivity.class, intent);
		opens(UdpControlActivity.class, intent);
		opens(DeviceMainActivity.class, intent);
		opens(DeviceMainClientActivity.class, intent);
		opens(MenuActivity.class, intent);
		opens(WebViewActivity.class, intent);
	}
}
