/*
 * Drives the control screen with its real services, while the test plays the controller over
 * loopback TCP. start saves the free port of a local server so the app dials it, and open builds
 * the screen and accepts that connection. Each test then reads the app's frames with read or press
 * and writes the controller's frames with answer; both directions use the layout built by frame,
 * so read checks every incoming frame against a rebuilt copy. stop tears everything down and
 * resets static state that would otherwise carry into the next test.
 */
package com.evbero.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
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

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

/**
 * The control screen with the real services, against a controller played by the test on
 * 127.0.0.1: it reads the app's frames and answers with its own.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ServerSocket server;
	/**
	 * The accepted connection from the app; reads on it time out after 5 s, so a missing frame
	 * fails the test instead of hanging it.
	 */
	private Socket link;
	private ActivityController<ControlActivity> screen;
	private ControlActivity a;

	@Before
	public void start() throws IOException {
		// Port 0 lets the system pick a free port; the 5 s accept timeout makes open fail rather
		// than block if the service never connects.
		server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		server.setSoTimeout(5000);
		// Saved before any screen is built, so the app dials this server instead of 50000, the
		// port it saves when nothing is stored (see the first test).
		SharedPre.Sharedsave(app, "shared_port", "" + server.getLocalPort());
		Host.bindServices();
	}

	@After
	public void stop() throws IOException {
		close();
		Host.stopServices();
		server.close();
		// ControlActivity.lT and Common.AP are static; without resetting them, one test's
		// leftovers and the AP flag set by setInfoAndBackLeaveTheScreen would reach the next test.
		ControlActivity.lT.clear();
		Common.AP = false;
	}

	private void close() throws IOException {
		if (screen != null) {
			// Walks the activity through the rest of its lifecycle; the first test checks that no
			// bound service connection is left after this.
			screen.pause().stop().destroy();
		}
		// Cleared so that the second call from stop does nothing once a test has closed the screen
		// itself.
		screen = null;
		if (link != null) {
			link.close();
		}
	}

	/** Opens the screen for 127.0.0.1 and takes the service's connection. */
	private void open() throws IOException {
		// The ip extra chooses the controller; the first test shows it is also saved as last_ip
		// and shared_ip.
		screen = Robolectric.buildActivity(ControlActivity.class,
				new Intent().putExtra("ip", "127.0.0.1")).setup();
		a = screen.get();
		// Blocks until the service dials the server, at most 5 s.
		link = server.accept();
		link.setSoTimeout(5000);
		// settings_02 is the icon shown while linked; the first test sees settings_01 once the
		// link closes, so after this wait frames can flow.
		Host.waitFor(() -> icon(R.id.set_id) == R.drawable.settings_02);
	}

	/** A controller's frame: start, length, data, low byte of the sum from the length on, end. */
	static byte[] frame(int start, int... data) {
		// The frame is four bytes longer than its data, and the length byte counts the whole
		// frame. For frame(0x56, 1, 2, 3) it is seven bytes: the sum is 7 + 1 + 2 + 3 = 13, giving
		// 56 07 01 02 03 0D A9, where the end byte is 0xff - 0x56.
		byte[] f = new byte[data.length + 4];
		int sum = f.length;
		for (int i = 0; i < data.length; i++) {
			f[i + 2] = (byte) data[i];
			sum += data[i];
		}
		f[0] = (byte) start;
		f[1] = (byte) f.length;
		// The cast keeps only the low byte. For the status frame (0x55, 104, 80, 0, 0, 0, 0x40, 0)
		// the sum is 11 + 104 + 80 + 64 = 259, so the checksum byte is 3.
		f[f.length - 2] = (byte) sum;
		f[f.length - 1] = (byte) (0xff - start);
		return f;
	}

	/** Reads one app frame of n bytes and checks its length byte, checksum and end code. */
	private int[] read(int n) throws IOException {
		byte[] f = new byte[n];
		// readFully waits for all n bytes or throws on the 5 s socket timeout; a new
		// DataInputStream each call holds no bytes between reads.
		new DataInputStream(link.getInputStream()).readFully(f);
		int[] v = new int[n];
		// Masks each byte to 0..255 so the values compare with the unsigned numbers the tests
		// write.
		Arrays.setAll(v, i -> f[i] & 0xff);
		// Rebuilding the frame from its first byte and data bytes and comparing the whole array
		// checks the length byte, checksum and end code at once.
		assertArrayEquals(frame(v[0], Arrays.copyOfRange(v, 2, n - 2)), f);
		return v;
	}

	private static void press(View v) {
		// A down then an up event make the press and the release, which the app sends as two
		// separate frames.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/** Presses the key; the press carries its code and the release 0. Returns the release frame. */
	private int[] press(int id, int code) throws IOException {
		press(a.findViewById(id));
		// Byte 9 of the 12-byte app frame carries the key code.
		assertEquals(code, read(12)[9]);
		int[] up = read(12);
		assertEquals(0, up[9]);
		return up;
	}

	private void answer(byte[]... frames) throws IOException {
		for (byte[] f : frames) {
			link.getOutputStream().write(f);
		}
	}

	private int icon(int id) {
		// Gives the resource id the view's background was created from, which tells which state
		// icon is showing.
		return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private boolean checked(int id) {
		return ((CheckBox) a.findViewById(id)).isChecked();
	}

	private SeekBar bar(int id) {
		return (SeekBar) a.findViewById(id);
	}

	/** The colour the RGB preview draws its oval in. */
	private int preview() {
		// Drawing the preview onto a scratch canvas lets the shadow canvas report the paint of the
		// first oval drawn.
		Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
		a.findViewById(R.id.colorImageView_id).draw(canvas);
		return shadowOf(canvas).getDrawnOval(0).paint.getColor();
	}

	@Test
	public void opensForTheIpOrTheSavedOneAndShowsTheLink() throws IOException {
		open();
		assertEquals("127.0.0.1", SharedPre.SharedExtract(app, "last_ip"));
		assertEquals("127.0.0.1", SharedPre.SharedExtract(app, "shared_ip"));
		assertEquals("Client ip  ：127.0.0.1", text(R.id.client_ip));
		// Closing the controller's side must turn the icon back to settings_01.
		link.close();
		Host.waitFor(() -> icon(R.id.set_id) == R.drawable.settings_01);
		close();
		// Without the ip extra the screen falls back to the saved ip, and the service connects
		// again.
		screen = Robolectric.buildActivity(ControlActivity.class).setup();
		link = server.accept();
		a = screen.get();
		assertEquals("Client ip  ：127.0.0.1", text(R.id.client_ip));
		close();
		// After destroy, no service connection is left bound.
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
		// With nothing saved: 0.0.0.0 and port 50000 (the service is kept from connecting).
		SharedPre.SharedClear(app);
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, BluetoothLeService.class));
		screen = Robolectric.buildActivity(ControlActivity.class).setup();
		a = screen.get();
		assertEquals("Client ip  ：0.0.0.0", text(R.id.client_ip));
		assertEquals("0.0.0.0", SharedPre.SharedExtract(app, "last_ip"));
		assertEquals("50000", SharedPre.SharedExtract(app, "shared_port"));
	}

	@Test
	public void showsTheControllersStatusColourAndFrontFrames() throws IOException {
		open();
		// set 110, ev 95, 02:30, colour r, power + inside light + reservation, ℉, ev shown, heart 72
		answer(frame(0x55, 110, 95, 30, 2, 3, 0x4c, 0x40, 0, 0, 0, 72), frame(0x56, 20, 40, 60),
				frame(0x57, 35, 65));
		// The right/left frame is written last, so once the left slider reads 65 all three frames
		// have been handled.
		Host.waitFor(() -> bar(R.id.seekbar_left).getProgress() == 65);
		// Byte 3 (95) is shown rather than the set 110 because of the 0x40 flag in byte 8, and the
		// unit is ℉ because 0x80 is clear; the unit test covers the other cases.
		assertEquals("95 ℉", text(R.id.temp_id));
		// Minute comes before hour in the frame: bytes 4 and 5 are 30 and 2.
		assertEquals("02:30", text(R.id.time_hour_id) + ":" + text(R.id.time_min_id));
		assertTrue(checked(R.id.power_turn_id) && checked(R.id.light_in_id));
		assertFalse(checked(R.id.light_out_id));
		assertEquals(R.drawable.reservation_open, icon(R.id.reservation_id));
		// Byte 6 is the colour preset index; 3 is r, the fourth preset in the list that the key
		// test walks.
		assertEquals(R.drawable.color_r, icon(R.id.color_id));
		assertEquals("72", text(R.id.heart_txt));
		assertEquals(View.VISIBLE, a.findViewById(R.id.heart_lay).getVisibility());
		assertEquals(Arrays.asList(20, 40, 60), Arrays.asList(bar(R.id.color_r_seekBar).getProgress(),
				bar(R.id.color_g_seekBar).getProgress(), bar(R.id.color_b_seekBar).getProgress()));
		// The preview scales the slider percentages to 0..255: 20, 40 and 60 give 51, 102 and 153
		// (for example 20 * 255 / 100 = 51).
		assertEquals(Color.argb(200, 51, 102, 153), preview());
		assertEquals(35, bar(R.id.seekbar_right).getProgress());
	}

	@Test
	public void eachKeySendsItsCodeOnPressAndZeroOnRelease() throws IOException {
		open();
		// Power is switched on and the controller confirms it with 0x40 in byte 7 before the other
		// keys are pressed.
		press(R.id.power_turn_id, 1);
		answer(frame(0x55, 104, 80, 0, 0, 0, 0x40, 0));
		Host.waitFor(() -> checked(R.id.power_turn_id));
		// Each pair is a view and the code its press must send; the temperature display sends the
		// same 8 as temp_change_id.
		int[][] keys = { { R.id.light_out_id, 3 }, { R.id.light_in_id, 4 }, { R.id.temp_up_id, 6 },
				{ R.id.temp_down_id, 7 }, { R.id.temp_change_id, 8 }, { R.id.temp_id, 8 },
				{ R.id.min_up_id, 9 }, { R.id.min_down_id, 10 }, { R.id.reservation_id, 15 },
				{ R.id.color_id, 5 } };
		for (int[] key : keys) {
			press(key[0], key[1]);
		}
		int[] presets = { R.id.color_id_default, R.id.color_id_auto, R.id.color_id_g, R.id.color_id_r,
				R.id.color_id_b, R.id.color_id_rg, R.id.color_id_gb, R.id.color_id_rb, R.id.color_id_diy };
		for (int i = 0; i < presets.length; i++) {
			// Every preset sends code 5 and puts its index in byte 6, from 0 for default to 8 for
			// diy.
			assertEquals(i, press(presets[i], 5)[6]);
		}
		// After a click on the hour field, the same up and down keys send 11 and 12 instead of 9
		// and 10.
		a.findViewById(R.id.time_hour_id).performClick();
		press(R.id.min_up_id, 11);
		press(R.id.min_down_id, 12);
	}

	@Test
	public void releasingAColourSliderSendsTheColourAndShowsIt() throws IOException {
		open();
		bar(R.id.color_r_seekBar).setProgress(20);
		bar(R.id.color_g_seekBar).setProgress(40);
		bar(R.id.color_b_seekBar).setProgress(60);
		// Only the release sends; the frame carries the raw percentages, not the 0..255 values the
		// preview uses.
		a.onStopTrackingTouch(bar(R.id.color_b_seekBar));
		// Seven bytes: 0x66, length 7, the three values, then the checksum and end byte.
		int[] f = read(7);
		assertArrayEquals(new int[] { 0x66, 7, 20, 40, 60 }, Arrays.copyOf(f, 5));
		assertEquals(Color.argb(200, 51, 102, 153), preview());
	}

	/** Drags a front slider to the value as a finger does, then lifts; returns right and left sent. */
	private int[] drag(int id, int value) throws IOException {
		// setProgress reports fromUser false, so onProgressChanged is then called with true, as a
		// finger would, before the release sends.
		bar(id).setProgress(value);
		a.onProgressChanged(bar(id), value, true);
		a.onStopTrackingTouch(bar(id));
		// The 6-byte frame's bytes 2 and 3 are the right and left values.
		return Arrays.copyOfRange(read(6), 2, 4);
	}

	@Test
	public void frontSlidersSendRightAndLeftLinkedOrApart() throws IOException {
		open();
		// The sliders start linked, so moving the right one to 40 sends 40 for both.
		assertArrayEquals(new int[] { 40, 40 }, drag(R.id.seekbar_right, 40));
		// Unlinks the sliders, so the left one moves alone.
		a.findViewById(R.id.fornt_id).performClick();
		assertArrayEquals(new int[] { 40, 70 }, drag(R.id.seekbar_left, 70));
		// Linking again sends at once, without any drag, with the left value set back to the
		// right's 40.
		a.findViewById(R.id.fornt_id).performClick();
		assertArrayEquals(new int[] { 40, 40 }, Arrays.copyOfRange(read(6), 2, 4));
		assertEquals(40, bar(R.id.seekbar_left).getProgress());
	}

	@Test
	public void wifiSettingsAreSavedOrInputErrorShown() throws IOException {
		ScanResult scan = new ScanResult();
		scan.SSID = "Home";
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(scan));
		open();
		// The first pass saves; the second, with an empty password, must be refused and leave the
		// first values stored.
		for (String password : new String[] { "secret", "" }) {
			a.findViewById(R.id.setting_id).performClick();
			View popup = shadowOf(app).getLatestPopupWindow().getContentView();
			Spinner scanned = popup.findViewById(R.id.select_ssid);
			// Index 0 of this spinner is the scanned Home, so Home becomes the picked SSID.
			scanned.getOnItemSelectedListener().onItemSelected(scanned, null, 0, 0);
			((EditText) popup.findViewById(R.id.et_password)).setText(password);
			((EditText) popup.findViewById(R.id.et_ip)).setText("127.0.0.1");
			popup.findViewById(R.id.save_btn).performClick();
		}
		assertEquals("input error", ShadowToast.getTextOfLatestToast());
		assertEquals("Home,secret,127.0.0.1", SharedPre.SharedExtract(app, "shared_ssid") + ","
				+ SharedPre.SharedExtract(app, "shared_password") + "," + SharedPre.SharedExtract(app, "shared_local_ip"));
	}

	@Test
	public void modeSwitchSendsSetUpThenTalksToTheControllerOnPort60000() throws Exception {
		open();
		a.findViewById(R.id.ap_id).performClick();
		// Without a saved ssid and password the switch is refused and the mode stays 0.
		assertEquals("Please set ssid and password first", ShadowToast.getTextOfLatestToast());
		assertEquals(0, Host.tcp.getCurrentModel());
		SharedPre.Sharedsave(app, "shared_ssid", "Home");
		SharedPre.Sharedsave(app, "shared_password", "secret");
		SharedPre.Sharedsave(app, "shared_local_ip", "127.0.0.1");
		a.findViewById(R.id.ap_id).performClick();
		// 29 bytes is exactly the length of the set-up text asserted below.
		byte[] text = new byte[29];
		new DataInputStream(link.getInputStream()).readFully(text);
		assertEquals("{Home,secret,127.0.0.1,60000}", new String(text, "US-ASCII"));
		assertEquals(1, Host.tcp.getCurrentModel());
		// After sending the text the app drops the old link, which the settings_01 icon shows.
		Host.waitFor(() -> icon(R.id.set_id) == R.drawable.settings_01);
		link.close();
		// The app now listens on SERVER_PORT. The test dials it, retrying every 50 ms up to 100
		// times while the listener comes up; a successful connect leaves link open, which ends the
		// loop.
		for (int i = 0; link.isClosed(); i++) {
			try {
				link = new Socket("127.0.0.1", BluetoothLeService.SERVER_PORT);
			} catch (ConnectException e) {
				assertTrue(i < 100);
				Thread.sleep(50);
			}
		}
		link.setSoTimeout(5000);
		// The screen takes this inbound connection as its link, and key and status frames work
		// over it as before.
		Host.waitFor(() -> icon(R.id.set_id) == R.drawable.settings_02);
		press(R.id.power_turn_id, 1);
		answer(frame(0x55, 104, 80, 0, 0, 0, 0x40, 0));
		Host.waitFor(() -> checked(R.id.power_turn_id));
		// Switching back returns to mode 0.
		a.findViewById(R.id.ap_id).performClick();
		assertEquals(0, Host.tcp.getCurrentModel());
		// In mode 0 the app dials the test server again; accept would time out after 5 s if it did
		// not.
		server.accept().close();
	}

	@Test
	public void sampleButtonShowsTheSampleFrame() throws IOException {
		open();
		// The button shows a fixed sample frame in hex and applies it as if the controller had
		// sent it; the asserts check what it decodes to.
		a.findViewById(R.id.set_to_device_id).performClick();
		assertEquals("550b6f2a170508f8c080aa", text(R.id.connect_status_id));
		assertEquals("6 ℃ 05:23", text(R.id.temp_id) + " " + text(R.id.time_hour_id) + ":" + text(R.id.time_min_id));
		assertTrue(checked(R.id.power_turn_id) && checked(R.id.light_out_id) && checked(R.id.light_in_id));
		assertEquals(R.drawable.reservation_close, icon(R.id.reservation_id));
		assertEquals(R.drawable.color_diy, icon(R.id.color_id));
	}

	@Test
	public void setInfoAndBackLeaveTheScreen() throws IOException {
		open();
		a.findViewById(R.id.info_id).performClick();
		assertEquals(MenuActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
		// Clears the finishing flag left by the back key, so the next assert is about set_id
		// alone.
		shadowOf(a).resetIsFinishing();
		a.findViewById(R.id.set_id).performClick();
		assertTrue(a.isFinishing());
		assertEquals(DeviceMainClientActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// With Common.AP true, set_id opens DeviceMainActivity instead; stop resets the flag.
		Common.AP = true;
		a.findViewById(R.id.set_id).performClick();
		assertEquals(DeviceMainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void framesWithWrongLengthOrChecksumAreIgnored() throws IOException {
		open();
		byte[] shortLength = frame(0x55, 104, 80, 0, 0, 0, 0x40, 0);
		// Length and checksum both drop by one, so the checksum matches the stated length (10 with
		// sum 2), yet the frame still carries 11 bytes.
		shortLength[1]--;
		shortLength[9]--;
		byte[] badSum = frame(0x55, 104, 80, 0, 0, 0, 0x40, 0);
		// The length is right but the checksum is one too high.
		badSum[9]++;
		// the colour frame's sum is under 0x100, so it is its own checksum
		answer(shortLength, badSum, frame(0x56, 1, 2, 3));
		// The valid colour frame after both bad ones is still taken, so reading recovers from
		// them.
		Host.waitFor(() -> bar(R.id.color_b_seekBar).getProgress() == 3);
		// The status text still reads Disconnected, so neither bad status frame was applied.
		assertEquals("Disconnected", text(R.id.connect_status_id));
	}

	@Test
	public void unitBitShowsCelsiusWhileFramesCarryFahrenheit() throws IOException {
		open();
		// 0x80 in byte 8 selects ℃, and with 0x40 clear the set temperature is shown, so 104 ℉
		// appears as 40 ℃.
		answer(frame(0x55, 104, 80, 0, 0, 0, 0, 0x80));
		Host.waitFor(() -> text(R.id.temp_id).equals("40 ℃"));
		int[] sent = press(R.id.temp_up_id, 6);
		// The app keeps sending ℉: the set temperature goes out as 104, not 40.
		assertEquals(104, sent[2]);
		assertEquals(0x80, sent[8]); // ℃ is bit 0; set temperature shown stays bit 1 clear
		answer(frame(0x55, 50, 80, 0, 0, 0, 0, 0));
		// With byte 8 zero the unit is ℉ again, and the set 50 is shown unconverted.
		Host.waitFor(() -> text(R.id.temp_id).equals("50 ℉"));
	}

	@Test
	public void hourAndMinuteLimits() throws IOException {
		open();
		// 99:59 is shown; hour 100 and minute 61 are not, though the rest of that frame is.
		answer(frame(0x55, 104, 80, 59, 99, 0, 0, 0), frame(0x55, 104, 80, 61, 100, 0, 0x40, 0));
		// Power only comes on in the second frame, so this wait proves both frames were handled.
		Host.waitFor(() -> checked(R.id.power_turn_id));
		assertEquals("99:59", text(R.id.time_hour_id) + ":" + text(R.id.time_min_id));
		int[] f = press(R.id.min_up_id, 9);
		// The app's key frame carries the shown minute and hour in bytes 4 and 5.
		assertArrayEquals(new int[] { 59, 99 }, new int[] { f[4], f[5] });
	}
}
