/*
 * Tests smaller parts against Robolectric's application: the Bluetooth state receiver,
 * ChannelUtil's saved channel list, three custom views, and MyApplication's log setup. The views
 * are driven by synthetic touches or drawn into a bitmap. The touch helper sends one event at a
 * time at y=10, so each test builds its own gesture from down, move and up events.
 */
package com.evbero.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.evbero.ui.BluetoothLeService;
import com.evbero.ui.MyApplication;
import com.evbero.view.ChannelView;
import com.evbero.view.ColorImageView;
import com.evbero.view.SetImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PartsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** The manifest's receiver gets the adapter's state broadcast; "on" starts the service to scan. */
	@Test
	public void adapterOnStartsTheServiceToScan() {
		Intent changed = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
		// The OFF broadcast goes out on a copy, and then the same intent is sent with STATE_ON.
		// After the looper idles, exactly one service start is queued, so OFF starts nothing.
		app.sendBroadcast(new Intent(changed).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		app.sendBroadcast(changed.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(BluetoothLeService.class.getName(), started.getComponent().getClassName());
		assertEquals("scan", started.getStringExtra("check"));
		assertNull(shadowOf(app).getNextStartedService());
	}

	private String keys() {
		List<String> keys = new ArrayList<>();
		for (ChannelBean channel : ChannelUtil.getChannel(app)) {
			keys.add(channel.getKey());
		}
		return keys.toString();
	}

	@Test
	public void channelsAreAddedListedAndDeleted() {
		// After a delete with nothing stored, getChannel returns null, not an empty list.
		ChannelUtil.deleteChannel(app, "98.1");
		assertNull(ChannelUtil.getChannel(app));
		ChannelUtil.addChannel(app, "98.1");
		ChannelUtil.addChannel(app, "101.5");
		ChannelUtil.addChannel(app, "98.1");
		assertEquals("[98.1, 101.5, 98.1]", keys());
		// Deleting 98.1 removes only its first entry, and deleting a key that is not stored leaves
		// the list alone; adding an existing key had appended a second entry.
		ChannelUtil.deleteChannel(app, "98.1");
		ChannelUtil.deleteChannel(app, "90.0");
		assertEquals("[101.5, 98.1]", keys());
		// The list is saved under shared_channel as a JSON array of {"key": …} objects.
		assertEquals("[{\"key\":\"101.5\"},{\"key\":\"98.1\"}]", SharedPre.SharedExtract(app, SharedPre.shared_channel));
	}

	private static void touch(View view, int action, float x) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10, 0));
	}

	/** Drawn 205 px wide, each pixel is 0.1; the value is reported on release, clamped to 87.5–108. */
	@Test
	public void channelViewReportsTheDragOnRelease() {
		ChannelView view = new ChannelView(app, Robolectric.buildAttributeSet().build());
		List<Double> reported = new ArrayList<>();
		view.setHzChange(hz -> reported.add(Double.valueOf(hz)));
		view.layout(0, 0, 205, 60);
		view.draw(new Canvas(Bitmap.createBitmap(205, 60, Bitmap.Config.ARGB_8888)));
		touch(view, MotionEvent.ACTION_DOWN, 10);
		touch(view, MotionEvent.ACTION_MOVE, 106);
		assertEquals("[]", reported.toString());
		touch(view, MotionEvent.ACTION_UP, 106);
		touch(view, MotionEvent.ACTION_DOWN, 100);
		touch(view, MotionEvent.ACTION_MOVE, 300);
		// The second drag goes 200 px right and the third goes 120 px left. Both end past what the
		// band allows, and each reports one end of the band.
		touch(view, MotionEvent.ACTION_UP, 300);
		touch(view, MotionEvent.ACTION_DOWN, 100);
		touch(view, MotionEvent.ACTION_MOVE, -20);
		touch(view, MotionEvent.ACTION_UP, -20);
		assertEquals("[98.1, 108.0, 87.5]", reported.toString());
	}

	/** Each drag of more than 30 px turns the knob 18°, reported as 0–10 and held at the ends. */
	@Test
	public void setImageViewTurnsInSteps() {
		SetImageView knob = new SetImageView(app);
		List<String> reported = new ArrayList<>();
		knob.setDataChange(reported::add);
		touch(knob, MotionEvent.ACTION_DOWN, 0);
		touch(knob, MotionEvent.ACTION_MOVE, 20);
		// Eleven moves 31 px apart, at x = 51, 82 … 361. The first ten count 1 to 10, and the
		// eleventh is held at 10 but still reported.
		for (int x = 51; x <= 51 + 31 * 10; x += 31) {
			touch(knob, MotionEvent.ACTION_MOVE, x);
		}
		// Going back 61 px to x=300 reports only 9: one step for the move, although it covers two
		// steps' distance.
		touch(knob, MotionEvent.ACTION_MOVE, 300);
		assertEquals("[1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 10, 9]", reported.toString());
		// Ten moves of 31 px to the left: nine count down to 0, and the tenth is held there.
		for (int i = 0; i < 10; i++) {
			touch(knob, MotionEvent.ACTION_MOVE, 300 - 31 * (i + 1));
		}
		assertEquals("0", knob.getData());
		assertEquals("0", reported.get(reported.size() - 1));
	}

	/** The preview's oval takes the set colour, given in percent. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void colorImageViewDrawsTheColour() {
		// NATIVE graphics mode makes Robolectric really rasterize the drawing, so getPixel reads
		// painted colours.
		ColorImageView preview = new ColorImageView(app);
		preview.setRGB(100, 20, 0);
		preview.layout(0, 0, 300, 100);
		Bitmap bitmap = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
		preview.draw(new Canvas(bitmap));
		// 100 % and 20 % of 255 give 255 and 51. Point (110, 50) lies inside the oval, and point
		// (20, 50) lies outside it, where nothing is painted.
		assertEquals(Color.argb(200, 255, 51, 0), bitmap.getPixel(110, 50));
		assertEquals(0, bitmap.getPixel(20, 50));
	}

	/** Robolectric starts the application with storage removed; made with storage mounted, it logs. */
	@Test
	public void applicationMakesItsLogWhenStorageIsMounted() {
		assertTrue(app instanceof MyApplication);
		assertNull(MyApplication.logUtil);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// onCreate runs a second time on the same application, now with storage mounted, and this
		// time it sets the static logUtil.
		app.onCreate();
		assertNotNull(MyApplication.logUtil);
	}
}
