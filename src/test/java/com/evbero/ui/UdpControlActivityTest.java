/*
 * Runs UdpControlActivity with Host's services bound and the app's saved port pointed at a
 * DatagramSocket the test binds on loopback. The command frames the screen sends arrive at the
 * test, which checks their bytes. Status frames go the other way, to UdpService.LOCAL_PORT. They
 * are applied off the test thread, so the test polls with Host.waitFor before it reads the views.
 */
package com.evbero.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.evbero.Host;
import com.evbero.bean.Common;
import com.evbero.util.SharedPre;
import com.evbero.wifi.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/** The control screen over UDP, with the test's own socket as the controller. */
@RunWith(RobolectricTestRunner.class)
public class UdpControlActivityTest {
	private DatagramSocket controller;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port; that port number is then saved as the app's
		// port below.
		controller = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		// If a frame never comes, receive throws after 5 s instead of hanging the test.
		controller.setSoTimeout(5000);
		Common.remoteIp = "127.0.0.1";
		UdpService.controlIsFront = false;
		SharedPre.Sharedsave(RuntimeEnvironment.getApplication(), SharedPre.shared_port,
				String.valueOf(controller.getLocalPort()));
		Host.bindServices();
	}

	@After
	public void stop() {
		Host.stopServices();
		controller.close();
	}

	private DatagramPacket receive() throws Exception {
		DatagramPacket p = new DatagramPacket(new byte[64], 64);
		controller.receive(p);
		return p;
	}

	private static int icon(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/** A key press and release go out as two command frames; the status frame that comes back shows. */
	@Test
	public void keysSendDatagramsAndStatusComesBack() throws Exception {
		ActivityController<UdpControlActivity> screen = Robolectric.buildActivity(UdpControlActivity.class,
				new Intent().putExtra("ip", "127.0.0.1")).setup();
		UdpControlActivity a = screen.get();
		CheckBox power = a.findViewById(R.id.power_turn_id);
		ImageView icon = a.findViewById(R.id.bluetooth_id);
		// The icon is bluetooth02 before any status frame arrives; the status below must switch it
		// to bluetooth01.
		assertEquals(R.drawable.bluetooth02, icon(icon));

		power.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		power.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// Press and release give key 1, then key 0, at byte 9. Each frame is 12 bytes with 12 in
		// its length byte, and byte 10 is the low byte of the sum of bytes 1 to 9.
		for (int key : new int[] { 1, 0 }) {
			DatagramPacket p = receive();
			byte[] f = p.getData();
			int sum = 0;
			for (int i = 1; i < 10; i++) {
				sum += f[i] & 0xff;
			}
			assertEquals(12, p.getLength());
			assertEquals(12, f[1]);
			assertEquals(key, f[9]);
			assertEquals(sum & 0xff, f[10] & 0xff);
		}

		// a colour preset sends the colour key with its colour code
		ImageView red = a.findViewById(R.id.color_id_r);
		red.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		byte[] f = receive().getData();
		assertEquals(5, f[9]);
		assertEquals(3, f[6]);

		// status: set 111 ℉, ev 42, 23 min, 5 h, colour 3, power on, ℉ shows the set temperature
		byte[] status = { 0x55, 0x0b, 0x6f, 0x2a, 0x17, 0x05, 0x03, 0x40, 0x00, 0x03, (byte) 0xaa };
		// Byte 9, 0x03, is the low byte of 0x0b+0x6f+0x2a+0x17+0x05+0x03+0x40+0x00 = 259 = 0x103.
		// The last byte, 0xaa, equals 0xff − 0x55.
		controller.send(new DatagramPacket(status, status.length, InetAddress.getByName("127.0.0.1"),
				UdpService.LOCAL_PORT));
		Host.waitFor(() -> power.isChecked());
		assertEquals("111 ℉", ((TextView) a.findViewById(R.id.temp_id)).getText().toString());
		Host.waitFor(() -> icon(icon) == R.drawable.bluetooth01);

		// temperature bits 0x40: ℉ (bit 0 clear), measured shown; a send keeps both as they are
		status[8] = 0x40;
		// Adding 0x40 to byte 8 raises that sum to 0x143, so its low byte becomes 0x43.
		status[9] = 0x43;
		controller.send(new DatagramPacket(status, status.length, InetAddress.getByName("127.0.0.1"),
				UdpService.LOCAL_PORT));
		Host.waitFor(() -> "42 ℉".equals(((TextView) a.findViewById(R.id.temp_id)).getText().toString()));
		power.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertEquals(0x40, receive().getData()[8]);

		// the mode switch with no network saved asks for one first
		a.findViewById(R.id.ap_id).performClick();
		assertEquals("Please set ssid and password first", ShadowToast.getTextOfLatestToast());
		// The screen is destroyed inside the test, so it is gone before stop() stops the services.
		screen.destroy();
	}
}
