/*
 * Screen for a device reached over UDP. It binds UdpService to the IP passed in the "ip" intent
 * extra, shows the device state it receives and sends a frame when the user presses a control.
 * Incoming data arrives as two-character hex tokens in the static queue lT. DisplayThread takes
 * them one at a time in display(), rebuilds whole frames and posts each one through mCommonHandler
 * to displayData on the UI thread, which checks length and checksum before updating the views.
 * Outgoing frames are built from what the views show: getDataFromUI reads checkboxes, time and
 * temperature texts into fields, and sendDataToDevice packs them with a button code into a 12-byte
 * 0x55 frame, while the colour and front-light seek bars send shorter 0x56 and 0x57 frames. The
 * last received status bits are kept and echoed back in later sends, and a popup stores SSID,
 * password and local IP for the AP button.
 */
package com.evbero.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evbero.util.HexUtil;
import com.evbero.util.SharedPre;
import com.evbero.view.ColorImageView;
import com.evbero.wifi.R;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Serves as its own click, seek bar and touch listener; each handler switches on the id of the
 * view that fired it.
 */
public class UdpControlActivity extends Activity implements
		OnClickListener, OnSeekBarChangeListener, OnTouchListener {

	/**
	 * Values of CHECK_CURRENT, which picks the time field the minute up and down buttons act on;
	 * CHECK_NULL makes them show a toast instead of sending.
	 */
	private static final int CHECK_HOUR = 1;
	private static final int CHECK_MIN = 2;
	private static final int CHECK_NULL = 0;

	private Context mContext;

	private static final int CONNET_DEVICE = 0;
	private static final int DISCONNET_DEVICE = 1;
	/**
	 * Message.what used by the display thread to hand a rebuilt frame string to mCommonHandler.
	 */
	private static final int DISPLAY_DATA = 3;
	private static final int REQUEST_ENABLE_BT = 1;
	private static final String TAG = UdpControlActivity.class.getSimpleName();

	/**
	 * Token queue drained by display(); each element is one byte written as two hex characters. It
	 * is static, so it outlives any single activity instance, and onCreate clears it. With
	 * capacity 10000, a producer using put blocks once it is full.
	 */
	public static LinkedBlockingQueue<String> lT = new LinkedBlockingQueue<String>(
			10000);

	/**
	 * Hex text of the frame being assembled by display(), reset to empty after each emitted frame.
	 */
	private String str = "";
	/**
	 * Number of tokens appended to the current frame; 1 after the start code, so the length token
	 * is read when it equals 1.
	 */
	private int currentIndex;
	/**
	 * Frame length in bytes taken from the second token; an end code emits the frame only once
	 * currentIndex reaches it.
	 */
	private int totalLength;
	/**
	 * Loop flag for DisplayThread; set true in onCreate before the thread starts and false in
	 * onDestroy before the interrupt.
	 */
	private boolean isrunning = false;

	WifiManager mainWifi = null;
	private WifiManager mWifi;
	AnimationDrawable autoPlayAnimation;
	private RelativeLayout all_rl;
	private RelativeLayout top_rl;
	private ImageView bluetooth_id;
	private ImageView color_id;
	private Handler mHandler;
	private CheckBox light_in_id;
	private CheckBox light_out_id;
	private CheckBox power_turn_id;
	private ImageButton temp_change_id;
	private TextView time_hour_id;
	private TextView time_min_id;
	private TextView temp_id;
	private TextView connect_status_id;
	private TextView client_ip;

	private ImageButton hour_down_id;
	private ImageButton hour_up_id;
	private ImageButton min_down_id;
	private ImageButton min_up_id;
	private ImageButton temp_down_id;
	private ImageButton temp_up_id;
	private Button set_to_device_id;
	private ImageButton back_btn;

	/**
	 * The fields from here through temp_change_checked hold the state that received frames and
	 * user actions write and the send path reads.
	 */
	private long lastSeek = 0;
	private RelativeLayout color_lay_center;
	private ImageView color_lay_isdisplay;
	private long startTime = 0;
	private long endTime = 0;
	/**
	 * Colour index of the previous received frame; a change from 7 to 8 sets isDisplay and opens
	 * the custom colour panel.
	 */
	private int lastColorStatus = 0;
	/**
	 * Once true, every received 0x55 frame shows setColorLay and hides top_rl; back_btn clears it.
	 */
	private boolean isDisplay = false;
	private int currentColorStatus = 0;
	/**
	 * Button code sent in byte 9 of the 0x55 frame, chosen by the handler that fires: 1 power, 3
	 * light_out, 4 light_in, 5 colour, 6 temp up, 7 temp down, 8 temperature unit, 9 minute up, 10
	 * minute down, 11 hour up, 12 hour down, 15 reservation. Release events and each validated
	 * 0x55 frame reset it to 0.
	 */
	private int buttonStatus = 0;
	/**
	 * Bytes 2 to 5 of the outgoing 0x55 frame; getDataFromUI rewrites the set temperature, minute
	 * and hour before each send.
	 */
	private int tempSetInt = 0;
	private int tempEvInt = 0;
	private int hourInt = 0;
	private int minInt = 0;
	/**
	 * Control status byte, packed from the eight-character bit array in getDataFromUI and sent as
	 * byte 7.
	 */
	private int contralStatus = 0;
	/**
	 * Colour preset index sent as byte 6.
	 */
	private int colorSatus = 0;
	private boolean temp_change_checked = false;

	private boolean light_in_checked = false;
	private boolean light_out_checked = false;
	private boolean power_checked = false;
	private UdpService mBluetoothLeService;
	/**
	 * Starts at CHECK_MIN, and MyCount.onFinish returns it there, so the up and down buttons act
	 * on minutes unless the hour was picked within the last 3 seconds.
	 */
	private int CHECK_CURRENT = CHECK_MIN;

	/**
	 * Preset drawables indexed by the device colour code 0 to 8: default, auto, g, r, b, rg, gb,
	 * rb, diy. Received byte 6 indexes this array, and setColorStatus sends the same numbering.
	 */
	private int[] colorArray = { R.drawable.color_default,
			R.drawable.color_auto, R.drawable.color_g, R.drawable.color_r,
			R.drawable.color_b, R.drawable.color_rg, R.drawable.color_gb,
			R.drawable.color_rb, R.drawable.color_diy };
	/**
	 * Filled in onCreate in the same order as colorArray, so position i is the view for colour
	 * code i.
	 */
	private ImageView[] colorIdImageView;
	private ImageView color_id_default, color_id_auto, color_id_g, color_id_r,
			color_id_b, color_id_rg, color_id_gb, color_id_rb, color_id_diy;
	/**
	 * Colour code last chosen from a preset and sent by getDataFromUI; it starts at 0, the default
	 * preset.
	 */
	private int currentColorIndex = 0;
	String[] list;
	PopupWindow popupWindow;
	private LinearLayout setColorLay;
	private SeekBar color_r_seekBar;
	private SeekBar color_g_seekBar;
	private SeekBar color_b_seekBar;
	private ColorImageView colorImageView_id;
	private Button ap_id;
	private Button setting_id;
	private ImageView fornt_id;
	private ImageView reservation_id;
	private SeekBar seekbar_right;
	private SeekBar seekbar_left;

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs on the
	 * UI thread even though the messages come from DisplayThread.
	 */
	private Handler mCommonHandler = new Handler() {

		public void handleMessage(Message msg) {

			switch (msg.what) {

			case DISPLAY_DATA: {
				Bundle b = msg.getData();
				String cstr = b.getString("desc");
				// A bundle without "desc" yields null, and displayData ignores null.
				displayData(cstr);
				break;
			}
			default:
				break;
			}

			super.handleMessage(msg);

		}

	};
	/**
	 * Unsigned values 0 to 255 of the last frame passed to displayData, one int per byte.
	 */
	private int[] receiveDeviceData;
	/**
	 * Both suffixes start with a space, so dropping only the last character leaves a trailing
	 * space; Integer.parseInt needs a trim after that, while Double.parseDouble accepts it.
	 */
	private static final String endC = " ℃";
	private static final String endF = " ℉";
	// Code to manage Service lifecycle.
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			// The binder is cast to UdpService.LocalBinder, which works only because the service
			// is bound in the same process.
			mBluetoothLeService = ((UdpService.LocalBinder) service)
					.getService();

			// The IP has to be set before startClientModel so the client starts against the device
			// chosen for this screen.
			mBluetoothLeService.setCurrentIp(clientIp);
			mBluetoothLeService.startClientModel();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Calls made after this point and before a rebind find mBluetoothLeService null.
			mBluetoothLeService = null;
		}
	};

	private boolean mConnected = false;
	private MyCount mc;

	// 设备 各操作 处理通道
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Matched against the plain action strings registered in makeGattUpdateIntentFilter.
			final String action = intent.getAction();
			System.out.println("action = " + action);
			// The connected icon appears only once the service has received a frame. A
			// disconnect always switches the icon.
			if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
				mConnected = true;
				if (mBluetoothLeService.receivedFrames > 0) {
					updateConnectionState(getResources().getString(
							R.string.connected), R.drawable.bluetooth01);
				}

			} else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"
					.equals(action)) {
				// 断开和设备
				mConnected = false;
				// The disconnected icon is set at once, with no frame count check.
				updateConnectionState(getResources().getString(
						R.string.disconnected), R.drawable.bluetooth02);
			} else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
			}
		}
	};
	/**
	 * IP from the "ip" intent extra; used for the service, every sendData call and the label.
	 */
	private String clientIp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_control_new);
		// lT is static, so tokens left over from an earlier screen would otherwise start the first
		// frame.
		if (lT != null) {
			lT.clear();
		}
		// May be null when the extra is missing; the client_ip label at the end of onCreate
		// handles that case.
		clientIp = getIntent().getStringExtra("ip");
		SharedPre.Sharedsave(this, "shared_ip", clientIp);
		// Copies the IP into a static field of BluetoothLeService as well as passing it to
		// UdpService on connect.
		BluetoothLeService.HOST = clientIp;
		mContext = this;
		mainWifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// startScan is asynchronous, so getScanResults returns what the system already holds; the
		// SSID popup reads the results again when it opens.
		mainWifi.startScan();
		wifiList = mainWifi.getScanResults();

		// Stores 50000 as the port only when no non-blank value has been saved yet.
		String port_str = SharedPre.SharedExtract(this, "shared_port");
		if (port_str == null || port_str.trim().length() == 0) {
			SharedPre.Sharedsave(this, "shared_port", String.valueOf(50000));
		}
		all_rl = (RelativeLayout) findViewById(R.id.all_rl);
		top_rl = (RelativeLayout) findViewById(R.id.top_rl);
		bluetooth_id = (ImageView) findViewById(R.id.bluetooth_id);
		color_id = (ImageView) findViewById(R.id.color_id);
		light_in_id = (CheckBox) findViewById(R.id.light_in_id);
		light_out_id = (CheckBox) findViewById(R.id.light_out_id);
		power_turn_id = (CheckBox) findViewById(R.id.power_turn_id);
		temp_change_id = (ImageButton) findViewById(R.id.temp_change_id);
		time_hour_id = (TextView) findViewById(R.id.time_hour_id);
		time_min_id = (TextView) findViewById(R.id.time_min_id);
		client_ip = (TextView) findViewById(R.id.client_ip);
		temp_id = (TextView) findViewById(R.id.temp_id);
		connect_status_id = (TextView) findViewById(R.id.connect_status_id);

		hour_down_id = (ImageButton) findViewById(R.id.hour_down_id);
		hour_up_id = (ImageButton) findViewById(R.id.hour_up_id);
		min_down_id = (ImageButton) findViewById(R.id.min_down_id);
		min_up_id = (ImageButton) findViewById(R.id.min_up_id);
		temp_down_id = (ImageButton) findViewById(R.id.temp_down_id);
		temp_up_id = (ImageButton) findViewById(R.id.temp_up_id);
		set_to_device_id = (Button) findViewById(R.id.set_to_device_id);
		back_btn = (ImageButton) findViewById(R.id.back_btn);
		color_lay_center = (RelativeLayout) findViewById(R.id.color_lay_center);
		color_lay_isdisplay = (ImageView) findViewById(R.id.color_lay_isdisplay);

		color_id_default = (ImageView) findViewById(R.id.color_id_default);
		color_id_g = (ImageView) findViewById(R.id.color_id_g);
		color_id_r = (ImageView) findViewById(R.id.color_id_r);
		color_id_b = (ImageView) findViewById(R.id.color_id_b);
		color_id_rg = (ImageView) findViewById(R.id.color_id_rg);
		color_id_gb = (ImageView) findViewById(R.id.color_id_gb);
		color_id_rb = (ImageView) findViewById(R.id.color_id_rb);
		color_id_auto = (ImageView) findViewById(R.id.color_id_auto);
		color_id_diy = (ImageView) findViewById(R.id.color_id_diy);
		setColorLay = (LinearLayout) findViewById(R.id.setColorLay);
		color_r_seekBar = (SeekBar) findViewById(R.id.color_r_seekBar);
		color_g_seekBar = (SeekBar) findViewById(R.id.color_g_seekBar);
		color_b_seekBar = (SeekBar) findViewById(R.id.color_b_seekBar);
		colorImageView_id = (ColorImageView) findViewById(R.id.colorImageView_id);
		fornt_id = (ImageView) findViewById(R.id.fornt_id);
		reservation_id = (ImageView) findViewById(R.id.reservation_id);
		seekbar_right = (SeekBar) findViewById(R.id.seekbar_right);
		seekbar_left = (SeekBar) findViewById(R.id.seekbar_left);
		ap_id = (Button) findViewById(R.id.ap_id);
		setting_id = (Button) findViewById(R.id.setting_id);
		
		// The AP button has its own listener, which toggles serverRuning instead of going through
		// onClick.
		ap_id.setOnClickListener(CreateClickListener);
		setting_id.setOnClickListener(this);
		// Same order as colorArray, so an index picks both a view and a drawable.
		colorIdImageView = new ImageView[9];
		colorIdImageView[0] = color_id_default;
		colorIdImageView[1] = color_id_auto;
		colorIdImageView[2] = color_id_g;
		colorIdImageView[3] = color_id_r;
		colorIdImageView[4] = color_id_b;
		colorIdImageView[5] = color_id_rg;
		colorIdImageView[6] = color_id_gb;
		colorIdImageView[7] = color_id_rb;
		colorIdImageView[8] = color_id_diy;
		// Presets get touch listeners, so press and release each send a frame.
		for (ImageView preset : colorIdImageView) preset.setOnTouchListener(this);
		back_btn.setOnClickListener(this);
		time_hour_id.setOnClickListener(this);
		time_min_id.setOnClickListener(this);
		min_down_id.setOnTouchListener(this);
		color_id.setOnTouchListener(this);
		temp_down_id.setOnTouchListener(this);
		min_up_id.setOnTouchListener(this);
		temp_up_id.setOnTouchListener(this);

		light_in_id.setOnTouchListener(this);
		light_out_id.setOnTouchListener(this);
		power_turn_id.setOnTouchListener(this);
		temp_change_id.setOnTouchListener(this);
		temp_id.setOnTouchListener(this);
		reservation_id.setOnTouchListener(this);

		set_to_device_id.setOnClickListener(this);

		color_r_seekBar.setOnSeekBarChangeListener(this);
		color_g_seekBar.setOnSeekBarChangeListener(this);
		color_b_seekBar.setOnSeekBarChangeListener(this);

		seekbar_right.setOnSeekBarChangeListener(this);
		seekbar_left.setOnSeekBarChangeListener(this);
		fornt_id.setOnClickListener(this);

		// Marks the default preset as checked, matching currentColorIndex 0.
		color_id_default.setBackgroundResource(R.drawable.number_bg_checked);

		// The custom colour panel stays hidden until a received frame sets isDisplay.
		setColorLay.setVisibility(View.GONE);
		top_rl.setVisibility(View.VISIBLE);

		// One 3-second period with a single tick; only onFinish does anything, clearing the hour
		// or minute highlight.
		mc = new MyCount(3000, 3000);
		mHandler = new Handler();

		// Registered before the service is started and bound, so broadcasts sent during start-up
		// reach mGattUpdateReceiver.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		Intent gattServiceIntent = new Intent(this, UdpService.class);
		gattServiceIntent.putExtra("check", "b");
		// Starting the service as well as binding keeps it running independently of this binding;
		// the "check" extra travels with both intents.
		startService(gattServiceIntent);
		boolean bindService = bindService(gattServiceIntent, mServiceConnection,
				Context.BIND_AUTO_CREATE);
		if (bindService) {
			System.out.println("---------------");
		} else {
			System.out.println("===============");
		}
		// Must be true before the thread starts, because the loop tests it before its first take.
		isrunning = true;
		displayThread = new DisplayThread();
		displayThread.start();
		if (clientIp != null && clientIp.length() > 0) {
			client_ip.setText("Client ip  ：" + clientIp);
		} else {
			client_ip.setText("");
		}
	}

	/**
	 * Background consumer of lT; display() blocks in take, so the thread waits without spinning
	 * while the queue is empty.
	 */
	private class DisplayThread extends Thread {

		public DisplayThread() {
		}

		@Override
		public void run() {
			// Exits only when isrunning is false after an interrupt or between tokens; an
			// interrupted take is caught inside display() and the loop checks the flag again.
			while (isrunning) {
				display();
			}
		}
	}

	/**
	 * Rebuilds one frame from byte tokens. A start code "55", "56", "57" or "5a" counts as a byte.
	 * The token at position 1 is read as the frame length in hex. An end code "aa", "a5", "a9" or "a8"
	 * finishes the frame only once currentIndex has reached that length, so the same value inside
	 * the payload is kept as data. Example: "55","0b",… sets totalLength to 11, and the eleventh
	 * token, "aa", emits the string.
	 */
	public void display() {

		try {
			// Blocks until a token arrives; onDestroy's interrupt ends the wait with
			// InterruptedException.
			String startCode = lT.take();
			if (startCode.equals("55") || startCode.equals("56")
					|| startCode.equals("57") || startCode.equals("5a")) {
				// The increment comes before the test, so currentIndex is at least 1 here; both
				// branches append the token, and a start code inside the payload is kept as data.
				currentIndex++;
				if (currentIndex == 0) {
					str = "";
					str = str + startCode;
				} else {
					str = str + startCode;
				}
			} else if (startCode.equals("aa") || startCode.equals("a5")
					|| startCode.equals("a9") || startCode.equals("a8")) {
				str = str + startCode;
				currentIndex++;
				// Example: length token "0b" gives totalLength 11; after ten tokens currentIndex
				// is 10, and an end code as the eleventh token makes it 11 and emits the frame.
				if (currentIndex >= totalLength) {
					Message msg = new Message();
					msg.what = DISPLAY_DATA;
					Bundle bundle = new Bundle();

					bundle.putString("desc", str);
					msg.setData(bundle);

					mCommonHandler.sendMessage(msg);

					// Resetting here means the next token starts a new frame at index 0.
					currentIndex = 0;
					str = "";
				}
			} else {
				// Only a token that reaches this branch at index 1 sets totalLength; if the length
				// token equals a start or end code, the previous frame's length stays in force. A
				// token that is not valid hex throws NumberFormatException, which the
				// InterruptedException catch does not handle.
				if (currentIndex == 1) {
					totalLength = Integer.parseInt(startCode, 16);
				}
				str = str + startCode;
				currentIndex++;
			}

		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinds and unregisters first, then clears the service reference, then stops the display
		// loop.
		unbindService(mServiceConnection);
		unregisterReceiver(mGattUpdateReceiver);
		mBluetoothLeService = null;
		// Cleared before the interrupt so that, once display() catches InterruptedException, the
		// loop condition fails and the thread ends.
		isrunning = false;
		try {
			if (displayThread != null) {
				displayThread.interrupt();
			}
		} catch (UnsupportedOperationException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	/**
	 * Builds a full-screen popup for SSID, password and local IP; opened from setting_id and from
	 * onPrepareOptionsMenu.
	 */
	public void openSetSSIDPopupwin() {

		// Only one popup exists at a time; a second call replaces the first.
		if (popupWindow != null) {
			popupWindow.dismiss();
			popupWindow = null;
		}

		LayoutInflater mLayoutInflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		ViewGroup menuView = (ViewGroup) mLayoutInflater.inflate(
				R.layout.addsuggestions, null, true);
		final EditText et_ssid = (EditText) menuView.findViewById(R.id.et_ssid);
		Spinner select_ssid = (Spinner) menuView.findViewById(R.id.select_ssid);
		final EditText et_password = (EditText) menuView
				.findViewById(R.id.et_password);
		final EditText et_ip = (EditText) menuView.findViewById(R.id.et_ip);

		Button save_btn = (Button) menuView.findViewById(R.id.save_btn);
		Button cancel_btn = (Button) menuView.findViewById(R.id.cancel_btn);

		// Reads the scan results again so the spinner lists the networks known when the popup
		// opens.
		wifiList = mainWifi.getScanResults();

		// The list field is shared with the spinner listener below, which indexes it by position.
		list = new String[wifiList.size()];

		for (int i = 0; i < wifiList.size(); i++) {

			list[i] = wifiList.get(i).SSID;

		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		select_ssid.setAdapter(adapter);

		// Selects the first SSID; with no scan results the adapter is empty.
		select_ssid.setSelection(0, true);

		select_ssid.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				// Choosing a network copies its SSID into the editable field, where it can still
				// be changed before saving.
				et_ssid.setText(list[position]);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Prefills the fields with the values saved by an earlier Save.
		String ssid = SharedPre.SharedExtract(this, "shared_ssid");
		String password = SharedPre.SharedExtract(this, "shared_password");
		String ip = SharedPre.SharedExtract(this, "shared_local_ip");
		et_ssid.setText(ssid);
		et_password.setText(password);
		et_ip.setText(ip);
		// The last argument makes the popup focusable, so its EditTexts receive keyboard input.
		popupWindow = new PopupWindow(menuView, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, true);
		popupWindow.showAtLocation((View) findViewById(R.id.all_rl),
				Gravity.CENTER, 0, 0);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		save_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				String ssid = et_ssid.getText().toString();

				String password = et_password.getText().toString();

				String ip = et_ip.getText().toString();

				// Saves only when all three fields are non-empty; the stored values are trimmed,
				// and nothing is stored on failure.
				if (ssid != null && ssid.length() > 0 && password != null
						&& password.length() > 0 && ip != null
						&& ip.length() > 0) {
					SharedPre.Sharedsave(UdpControlActivity.this, "shared_ssid",
							ssid.trim());
					SharedPre.Sharedsave(UdpControlActivity.this, "shared_password",
							password.trim());
					SharedPre.Sharedsave(UdpControlActivity.this, "shared_local_ip",
							ip.trim());
					Toast.makeText(getApplication(), "Set Success",
							Toast.LENGTH_SHORT).show();

				} else {
					Toast.makeText(getApplication(), "input error",
							Toast.LENGTH_SHORT).show();

				}
			}
		});
		cancel_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();

			}
		});

	}

	/**
	 * Opens the settings popup each time the options menu is about to show and returns true so the
	 * menu is still displayed.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		openSetSSIDPopupwin();

		return true;
	}

	/**
	 * Countdown that ends hour or minute selection; callers cancel and start it again on each
	 * adjustment, so the selection lasts 3 seconds after the last press.
	 */
	class MyCount extends CountDownTimer {

		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {

			// Both time fields lose their highlight and the buttons return to acting on minutes.
			time_hour_id.setBackgroundResource(R.drawable.number_bg_default);
			time_min_id.setBackgroundResource(R.drawable.number_bg_default);
			CHECK_CURRENT = CHECK_MIN;

		}

		@Override
		public void onTick(long millisUntilFinished) {

		}

	}

	/**
	 * Handles views registered with setOnClickListener here; views whose touch listener consumes
	 * every event do not normally reach their click cases.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		// A click sends one frame with the button code and no release frame with code 0.
		case R.id.light_in_id:
			buttonStatus = 4;
			sendDataToDevice();
			break;
		case R.id.light_out_id:
			buttonStatus = 3;
			sendDataToDevice();
			break;
		// Flips the shown unit locally, then sends code 8. Example: "22 ℃" loses its last
		// character to "22 ", which parseDouble reads as 22.0 before it is converted and given the
		// ℉ suffix.
		case R.id.temp_change_id:

			try {
				String temp = temp_id.getText().toString();
				if (temp.endsWith(endC)) {
					String tempStr = temp.substring(0, temp.length() - 1);
					temp_id.setText(HexUtil.centigrade2Fahrenheit(
							Double.parseDouble(tempStr), 0) + endF);
				} else {
					String tempStr = temp.substring(0, temp.length() - 1);
					temp_id.setText(HexUtil.fahrenheit2Centigrade(
							Double.parseDouble(tempStr), 0) + endC);
				}
				// Runs only if the conversion succeeded; an unparsable text skips the send through
				// the catch.
				buttonStatus = 8;
				sendDataToDevice();
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;

		// Feeds a fixed frame through displayData as if it had been received, so it passes the
		// same length and checksum checks and updates the screen.
		case R.id.set_to_device_id:
			String defautStr = "550b6f2a170508f8c080aa";
			displayData(defautStr);
			break;
		// Each preset sends its colour code from colorArray's ordering with whatever buttonStatus
		// is current.
		case R.id.color_id_g:
			setColorStatus(2);
			break;
		case R.id.color_id_r:
			setColorStatus(3);
			break;
		case R.id.color_id_b:
			setColorStatus(4);
			break;
		case R.id.color_id_rg:
			setColorStatus(5);
			break;
		case R.id.color_id_gb:
			setColorStatus(6);
			break;
		case R.id.color_id_rb:
			setColorStatus(7);
			break;
		case R.id.color_id_default:
			setColorStatus(0);
			break;
		case R.id.color_id_auto:
			setColorStatus(1);
			break;
		case R.id.color_id_diy:
			setColorStatus(8);
			break;
		// Closes the custom colour panel; a later 0x55 frame reopens it only after another 7 to 8
		// colour change.
		case R.id.back_btn:
			isDisplay = false;
			setColorLay.setVisibility(View.GONE);
			top_rl.setVisibility(View.VISIBLE);
			break;
		// Selects the hour and restarts the 3-second timer; when the timer runs out, the selection
		// returns to minutes.
		case R.id.time_hour_id:
			time_hour_id.setBackgroundResource(R.drawable.number_bg_checked);
			time_min_id.setBackgroundResource(R.drawable.number_bg_default);
			// After onCreate mc is not null, so this cancel followed by start restarts the
			// countdown from 3 seconds.
			if (mc != null) {
				mc.cancel();
			} else {
				mc = new MyCount(3000, 3000);
			}
			mc.start();
			CHECK_CURRENT = CHECK_HOUR;
			break;
		case R.id.time_min_id:
			time_min_id.setBackgroundResource(R.drawable.number_bg_checked);
			time_hour_id.setBackgroundResource(R.drawable.number_bg_default);
			if (mc != null) {
				mc.cancel();
			} else {
				mc = new MyCount(3000, 3000);
			}
			mc.start();
			CHECK_CURRENT = CHECK_MIN;
			break;
		// Minute-down click: the shown value is only reformatted and clamped at 0 before sending;
		// the press itself travels as code 10 or 12 in byte 9.
		case R.id.min_down_id:

			setNumberBackgroundResource();
			try {
				if (CHECK_CURRENT == CHECK_NULL) {
					Toast.makeText(getApplicationContext(),
							"Please first check hour or min",
							Toast.LENGTH_SHORT).show();
				} else if (CHECK_CURRENT == CHECK_HOUR) {
					String time_hour = time_hour_id.getText().toString().trim();
					// Time texts are always written as two digits, so removing one leading '0'
					// leaves at least one digit: "05" becomes "5" and "00" becomes "0".
					if (time_hour.startsWith("0")) {
						time_hour = time_hour.substring(1);
					}
					int time_hour_int = Integer.parseInt(time_hour);
					// The lower clamp is 0.
					if (time_hour_int <= 0) {
						time_hour_int = 0;
					}
					if (time_hour_int < 10) {
						time_hour_id.setText("0" + time_hour_int);
					} else {
						time_hour_id.setText("" + time_hour_int);
					}
					// Code 12 marks hour-down; the hour text is sent unchanged apart from the
					// clamp.
					buttonStatus = 12;
					sendDataToDevice();
					if (mc != null) {
						mc.cancel();
					} else {
						mc = new MyCount(3000, 3000);
					}
					mc.start();
					CHECK_CURRENT = CHECK_HOUR;
				} else if (CHECK_CURRENT == CHECK_MIN) {
					String time_min_down = time_min_id.getText().toString();
					if (time_min_down.startsWith("0")) {
						time_min_down = time_min_down.substring(1);
					}
					int time_min_int_down = Integer.parseInt(time_min_down);
					if (time_min_int_down <= 0) {
						time_min_int_down = 0;
					}
					if (time_min_int_down < 10) {
						time_min_id.setText("0" + time_min_int_down);
					} else {
						time_min_id.setText("" + time_min_int_down);
					}
					buttonStatus = 10;
					sendDataToDevice();
					if (mc != null) {
						mc.cancel();
					} else {
						mc = new MyCount(3000, 3000);
					}
					mc.start();
					CHECK_CURRENT = CHECK_MIN;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;
		// Minute-up click: values are clamped and re-sent with code 11 for the hour or 9 for the
		// minute; the field itself is not incremented here.
		case R.id.min_up_id:

			setNumberBackgroundResource();

			try {
				if (CHECK_CURRENT == CHECK_NULL) {
					Toast.makeText(getApplicationContext(),
							"Please first check hour or min",
							Toast.LENGTH_SHORT).show();
				} else if (CHECK_CURRENT == CHECK_HOUR) {
					String time_hour = time_hour_id.getText().toString().trim();
					String time_min_down = time_min_id.getText().toString()
							.trim();
					if (time_hour.startsWith("0")) {
						time_hour = time_hour.substring(1);
					}
					if (time_min_down.startsWith("0")) {
						time_min_down = time_min_down.substring(1);
					}
					int time_hour_int = Integer.parseInt(time_hour);
					int time_min_int_down = Integer.parseInt(time_min_down);

					// The hour is capped at 24.
					if (time_hour_int >= 24) {
						time_hour_int = 24;
					}
					if (time_hour_int < 10) {
						time_hour_id.setText("0" + time_hour_int);
					} else {
						time_hour_id.setText("" + time_hour_int);
					}
					buttonStatus = 11;
					sendDataToDevice();
					if (mc != null) {
						mc.cancel();
					} else {
						mc = new MyCount(3000, 3000);
					}
					mc.start();
					CHECK_CURRENT = CHECK_HOUR;
				} else if (CHECK_CURRENT == CHECK_MIN) {
					String time_min_down = time_min_id.getText().toString()
							.trim();
					if (time_min_down.startsWith("0")) {
						time_min_down = time_min_down.substring(1);
					}

					String time_hour = time_hour_id.getText().toString().trim();
					if (time_hour.startsWith("0")) {
						time_hour = time_hour.substring(1);
					}
					int time_min_int_down = Integer.parseInt(time_min_down);
					int time_hour_int = Integer.parseInt(time_hour);
					// With the hour at 24 the minute stays 0; otherwise it is capped at 59.
					if (time_hour_int == 24 && time_min_int_down == 0) {
						time_min_int_down = 0;
					} else {
						if (time_min_int_down >= 59) {
							time_min_int_down = 59;
						}
					}
					if (time_min_int_down < 10) {
						time_min_id.setText("0" + time_min_int_down);
					} else {
						time_min_id.setText("" + time_min_int_down);
					}
					buttonStatus = 9;
					sendDataToDevice();
					if (mc != null) {
						mc.cancel();
					} else {
						mc = new MyCount(3000, 3000);
					}
					mc.start();
					CHECK_CURRENT = CHECK_MIN;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;
		// The number is read, clamped at 0 and sent with code 7; for example "72 ℉" becomes "72 "
		// and then 72 after the trim.
		case R.id.temp_down_id:

			try {
				String temp = temp_id.getText().toString().trim();
				// Drops the one-character unit symbol and then the space before it, so parseInt
				// sees digits only.
				String strTemp = temp.substring(0, temp.length() - 1).trim();
				int intTemp = Integer.parseInt(strTemp);
				if (intTemp <= 0) {
					intTemp = 0;
				}
				setTemp(intTemp, temp);

				// The hex round trip gives back the same number, for example 72 to "48" to 72;
				// getDataFromUI then recomputes tempSetInt before the send.
				tempSetInt = Integer.parseInt(Integer.toHexString(intTemp), 16);
				buttonStatus = 7;
				sendDataToDevice();
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;
		// Same as temp-down but sends code 6 and applies no lower clamp.
		case R.id.temp_up_id:

			try {
				String uptemp = temp_id.getText().toString().trim();
				String upstrTemp = uptemp.substring(0, uptemp.length() - 1)
						.trim();
				int upintTemp = Integer.parseInt(upstrTemp);
				setTemp(upintTemp, uptemp);

				tempSetInt = Integer.parseInt(Integer.toHexString(upintTemp),
						16);
				buttonStatus = 6;
				sendDataToDevice();
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;

		// Sends code 1; the power bit in byte 7 comes from the checkbox state, which received
		// frames set.
		case R.id.power_turn_id:
			buttonStatus = 1;
			sendDataToDevice();
			break;
		// The tag "on" or "off" records whether the two front-light bars are linked; turning the
		// link on copies the right value to the left and sends them.
		case R.id.fornt_id:
			String tag = (String) fornt_id.getTag();
			if (tag.equals("on")) {

				System.out.println(tag);
				fornt_id.setImageResource(R.drawable.front_left_off);
				fornt_id.setTag("off");
			} else if (tag.equals("off")) {

				System.out.println(tag);
				fornt_id.setImageResource(R.drawable.front_left_on);
				fornt_id.setTag("on");
				// setProgress from code reports fromUser false, so onProgressChanged does not
				// mirror it back.
				seekbar_left.setProgress(seekbar_right.getProgress());
				// 同步 只线性
				sendFrontDataToDevice();
			}
			break;
		case R.id.setting_id:
			openSetSSIDPopupwin();
			break;
		default:
			break;
		}
	}

	/**
	 * Sends the 0x55 frame with the current buttonStatus; the catch keeps a parse failure in
	 * getDataFromUI from escaping the touch handler.
	 */
	private void setReservations() {
		try {
			sendDataToDevice();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Stores the colour code for byte 6 and sends; an exception from reading the view texts is
	 * printed and no frame goes out.
	 */
	private void setColorStatus(int i) {
		currentColorIndex = i;
		try {
			sendDataToDevice();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the number back with the same unit suffix that oldTemp had, so the unit does not
	 * change.
	 */
	public void setTemp(int intTemp, String oldTemp) {
		if (oldTemp.endsWith(endC)) {
			temp_id.setText(intTemp + endC);
		} else {
			temp_id.setText(intTemp + endF);
		}
	}

	/**
	 * Only these four action strings reach mGattUpdateReceiver.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter
				.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
		return intentFilter;
	}

	/**
	 * Sets only the status icon; runOnUiThread runs it at once when the caller is already on the
	 * UI thread.
	 */
	private void updateConnectionState(String resourceId, final int id) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				bluetooth_id.setImageResource(id);
			}
		});
	}

	// 显示散转获取到的值
	private void displayData(final String data) {
		// Returns without effect on null. Otherwise the hex text is decoded and checked against
		// one of three frame types by start byte, end byte, declared length and checksum; a frame
		// that fails every check is ignored.
		if (data != null) {
			int total = 0;
			// byte转int
			byte[] deviceData = HexUtil.HexString2Bytes(data);
			// Each byte is masked with 0xFF so values above 127 stay positive, from 0 to 255.
			int deviceDataLength = deviceData.length;
			receiveDeviceData = new int[deviceDataLength];
			for (int i = 0; i < deviceDataLength; i++) {
				receiveDeviceData[i] = deviceData[i] & 0xFF;
				// The checksum covers byte 1 through the third-from-last byte, which leaves out
				// the start code, the checksum byte and the end code; the sender sums the same
				// range.
				if (i != 0 && i != deviceDataLength - 1
						&& i != deviceDataLength - 2) {
					total = total + receiveDeviceData[i];
				}
			}

			int totalLength = 0;
			// 获取长度
			if (receiveDeviceData.length > 2) {
				// Needs at least three bytes; the hex round trip leaves the length byte unchanged,
				// so a byte of 0x0c gives 12.
				String hexString = Integer.toHexString(receiveDeviceData[1]);
				totalLength = Integer.valueOf(hexString, 16);
			}

			// Sums above 0xFF have three or more hex digits, and the last two hex characters go to
			// HexUtil.uniteBytes: 0x1A3 passes 'a' and '3'. A sum such as 0x9C keeps its value.
			char[] totalArray = Integer.toHexString(total).toCharArray();
			if (totalArray.length > 2) {
				total = HexUtil.uniteBytes((byte) totalArray[totalArray.length - 2],
						(byte) totalArray[totalArray.length - 1]) & 0xFF;
			}

			// Status frame: more than 8 bytes, 0x55 first and 0xaa last, declared length equal to
			// actual length, and a matching checksum.
			if (deviceDataLength > 8
					&& receiveDeviceData[0] == 0x55
					&& receiveDeviceData[receiveDeviceData.length - 1] == 0xaa
					&& deviceDataLength == totalLength
					&& total == receiveDeviceData[receiveDeviceData.length - 2]) {
				// Bytes 2 and 3 are the set and measured temperatures, byte 4 the minute, byte 5
				// the hour, byte 6 the colour code, and bytes 7 and 8 the control and temperature
				// status bits.
				int setTemp = Integer.valueOf(
						Integer.toHexString(receiveDeviceData[2]), 16);
				int evTemp = Integer.valueOf(
						Integer.toHexString(receiveDeviceData[3]), 16);
				int hour = Integer.valueOf(
						Integer.toHexString(receiveDeviceData[5]), 16);
				int min = Integer.valueOf(
						Integer.toHexString(receiveDeviceData[4]), 16);
				int colorStatus = Integer.valueOf(
						Integer.toHexString(receiveDeviceData[6]), 16);
				int controlStatus = Integer.valueOf(
						Integer.toHexString(receiveDeviceData[7]), 16);
				int tempStatus = Integer.valueOf(
						Integer.toHexString(receiveDeviceData[8]), 16);

				// These fields are stored from the frame, but getDataFromUI rewrites the
				// temperature, minute and hour fields before each send.
				tempSetInt = receiveDeviceData[2];
				tempEvInt = receiveDeviceData[3];
				hourInt = receiveDeviceData[4];
				minInt = receiveDeviceData[5];
				colorSatus = receiveDeviceData[6];
				// toBinaryString drops leading zeros, so both strings are padded to eight
				// characters; index i then holds bit 7 - i.
				char[] controlStatusArray = Integer.toBinaryString(
						controlStatus).toCharArray();
				char[] tempStatusArray = Integer
						.toBinaryString(tempStatus).toCharArray();

				// pad both status bytes to 8 binary digits
				String addChar = "";
				// Example: control byte 0x48 gives "1001000", seven characters, so one '0' is
				// added to make "01001000".
				if (controlStatusArray.length < 8) {
					for (int i = 0; i < (8 - controlStatusArray.length); i++) {
						addChar = addChar + "0";
					}
					String result = addChar
							+ Integer.toBinaryString(controlStatus);
					controlStatusArray = result.toCharArray();
				}

				if (tempStatusArray.length < 8) {
					addChar = "";
					for (int i = 0; i < (8 - tempStatusArray.length); i++) {
						addChar = addChar + "0";
					}
					String result = addChar
							+ Integer.toBinaryString(tempStatus);
					tempStatusArray = result.toCharArray();
				}
				// Kept so that later sends start from the device's own bits; bits the screen does
				// not set are echoed back unchanged.
				myRevControlStatus = controlStatusArray;
				myRevTempStatus = tempStatusArray;

				// Final copies let the UI runnable capture these values.
				final char[] controlStatusArray2 = controlStatusArray;
				final int setTemp2 = setTemp;
				final int evTemp2 = evTemp;
				final int hour1 = hour;
				final char[] tempStatusArray2 = tempStatusArray;
				final int min1 = min;
				final int colorStatus1 = colorStatus;
				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						// Only codes 0 to 8 index colorArray; other values leave the colour views
						// and lastColorStatus as they were.
						if (colorStatus1 >= 0 && colorStatus1 <= 8) {
							color_id.setBackgroundResource(colorArray[colorStatus1]);
							// Opens the custom colour panel when the device moves from code 7 to
							// code 8.
							if (lastColorStatus == 7 && colorStatus1 == 8) {
								isDisplay = true;
							}
							lastColorStatus = colorStatus1;
							currentColorStatus = colorStatus1;
						}

						// Hours 0 to 24 and minutes 0 to 60 are shown with two digits, for example
						// 8 as "08"; values outside those ranges leave the text as it was.
						if (hour1 >= 0 && hour1 <= 24) {
							if (hour1 < 10) {
								time_hour_id.setText("0" + hour1);
							} else {
								time_hour_id.setText("" + hour1);
							}
						}
						if (min1 >= 0 && min1 <= 60) {
							if (min1 < 10) {
								time_min_id.setText("0" + min1);
							} else {
								time_min_id.setText("" + min1);
							}
						}

						// Bit index 1 of the temperature status picks which temperature to show:
						// '0' the set value, '1' the measured one.
						String oldTemp = temp_id.getText().toString();
						int displaytemp = 0;
						System.out.println(tempStatusArray2[1] + ","
								+ tempStatusArray2[1]);
						if (tempStatusArray2[1] == '0') {
							displaytemp = setTemp2;
						} else if (tempStatusArray2[1] == '1') {
							displaytemp = evTemp2;
						}
						// Values arrive in Fahrenheit; a ℃ display converts before showing, while
						// a ℉ display shows the value as is.
						if (oldTemp.endsWith(endC)) {
							temp_id.setText(HexUtil.fahrenheit2Centigrade(
									displaytemp, 0) + endC);
						} else {
							temp_id.setText(displaytemp + endF);
						}

						// Control bits by index: 1 power, 3 light_out, 4 light_in, 5 reservation
						// icon. With "01001000", power and light_in are checked, light_out is
						// unchecked and the reservation icon shows closed.
						if (controlStatusArray2[1] == '1') {
							power_turn_id.setChecked(true);
						} else {
							power_turn_id.setChecked(false);
						}
						if (controlStatusArray2[3] == '1') {
							light_out_id.setChecked(true);
						} else {
							light_out_id.setChecked(false);
						}
						if (controlStatusArray2[4] == '1') {
							light_in_id.setChecked(true);
						} else {
							light_in_id.setChecked(false);
						}
						if (controlStatusArray2[5] == '1') {
							reservation_id
									.setBackgroundResource(R.drawable.reservation_open);
						} else {
							reservation_id
									.setBackgroundResource(R.drawable.reservation_close);
						}
						// Bit index 0 sets the unit shown: '1' switches a ℉ display to ℃, and '0'
						// switches a ℃ display to ℉; if the unit already matches, nothing changes.
						String temp = temp_id.getText().toString();
						if (tempStatusArray2[0] == '1') {
							if (temp.endsWith(endF)) {
								String tempStr = temp.substring(0,
										temp.length() - 1);
								temp_id.setText(HexUtil
										.fahrenheit2Centigrade(
												Double.parseDouble(tempStr),
												0) + endC);
							}
						} else {
							if (tempStatusArray2[0] == '0') {
								if (temp.endsWith(endC)) {
									String tempStr = temp.substring(0,
											temp.length() - 1);
									temp_id.setText(HexUtil
											.centigrade2Fahrenheit(
													Double.parseDouble(tempStr),
													0) + endF);
								}
							}
						}
						// Keeps the colour panel open on every later status frame until back_btn
						// clears isDisplay.
						if (isDisplay) {
							setColorLay.setVisibility(View.VISIBLE);
							top_rl.setVisibility(View.GONE);
						}

						// Shows the raw hex text of the accepted frame.
						connect_status_id.setText(data);
						// A status frame clears the pending button code, so the next send carries
						// 0 unless a handler sets it again.
						buttonStatus = 0;

					};
				});

			} else if (deviceDataLength > 4
					&& receiveDeviceData[0] == 0x56
					&& receiveDeviceData[receiveDeviceData.length - 1] == 0xa9
					&& deviceDataLength == totalLength
					&& total == receiveDeviceData[receiveDeviceData.length - 2]) {

				// Colour frame, checked the same way with 0x56 first and 0xa9 last: bytes 2, 3 and
				// 4 set the R, G and B bars and the preview.
				int r = Integer.valueOf(Integer.toHexString(receiveDeviceData[2]), 16);
				int g = Integer.valueOf(Integer.toHexString(receiveDeviceData[3]), 16);
				int b = Integer.valueOf(Integer.toHexString(receiveDeviceData[4]), 16);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						color_r_seekBar.setProgress(r);
						color_g_seekBar.setProgress(g);
						color_b_seekBar.setProgress(b);
						colorImageView_id.setRGB(r, g, b);
					};
				});

			}

			else if (deviceDataLength > 3
					&& receiveDeviceData[0] == 0x57
					&& receiveDeviceData[receiveDeviceData.length - 1] == 0xa8
					&& deviceDataLength == totalLength
					&& total == receiveDeviceData[receiveDeviceData.length - 2]) {
				// 前照灯
				int right = Integer.valueOf(Integer.toHexString(receiveDeviceData[2]), 16);
				// Front-light frame with 0x57 first and 0xa8 last: byte 2 sets the right bar and
				// byte 3 the left.
				int left = Integer.valueOf(Integer.toHexString(receiveDeviceData[3]), 16);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						seekbar_left.setProgress(left);
						seekbar_right.setProgress(right);
					};
				});

			}
		}
	}

	// 获取操作的数据
	public void getDataFromUI() {

		// Starts from the last received control bits, or from eight '1' characters before any
		// frame arrived. This is the same array object, so the writes below also change
		// myRevControlStatus.
		if (myRevControlStatus != null && myRevControlStatus.length > 0) {
			mySendControlStatus = myRevControlStatus;
		} else {
			mySendControlStatus = new char[8];
			for (int i = 0; i < mySendControlStatus.length; i++) {
				mySendControlStatus[i] = '1';
			}
		}

		// Indexes 1, 3 and 4 follow the checkboxes; the checkboxes change only through received
		// frames, because onTouch consumes their touches.
		if (power_turn_id.isChecked()) {
			mySendControlStatus[1] = '1';
		} else {
			mySendControlStatus[1] = '0';
		}
		if (light_out_id.isChecked()) {
			mySendControlStatus[3] = '1';
		} else {
			mySendControlStatus[3] = '0';
		}

		if (light_in_id.isChecked()) {
			mySendControlStatus[4] = '1';
		} else {
			mySendControlStatus[4] = '0';
		}

		// The temperature bits start from the received array, or from all '1' characters, and are
		// likewise shared with the received array.
		if (myRevTempStatus != null && myRevControlStatus.length > 0) {
			mySendTempStatus = myRevTempStatus;
		} else {
			mySendTempStatus = new char[8];

			for (int i = 0; i < 8; i++) {
				mySendTempStatus[i] = '1';
			}
		}

		// The eight-character bit string goes through HexUtil.binaryString2hexString and is parsed
		// as hex to give byte 7.
		contralStatus = Integer.valueOf(
				HexUtil.binaryString2hexString(String.valueOf(mySendControlStatus)), 16);
		// The preset index goes through its decimal text and HexUtil.StringToInt to give byte 6.
		colorSatus = HexUtil.StringToInt(currentColorIndex + "");

		// A display without a numeric part before its one-character suffix throws here, and
		// callers catch it.
		String temp = temp_id.getText().toString();
		String strTemp = temp.substring(0, temp.length() - 1).trim();
		int intTemp = Integer.parseInt(strTemp);
		// The device takes Fahrenheit, so a ℃ display is converted before sending. Bit 0 is set to
		// 1 for a ℃ display and 0 for ℉.
		if (temp.endsWith(endC)) {
			tempSetInt = Integer.parseInt(
					Integer.toHexString(HexUtil.centigrade2Fahrenheit(intTemp, 0)), 16);
			mySendTempStatus[0] = '1';
		} else {
			tempSetInt = Integer.parseInt(Integer.toHexString(intTemp), 16);
			mySendTempStatus[0] = '0';
		}

		// Relies on the two-digit texts: "07" becomes "7" and then 7, which the hex round trip
		// leaves unchanged.
		String time_min_up = time_min_id.getText().toString().trim();
		if (time_min_up.startsWith("0")) {
			time_min_up = time_min_up.substring(1);
		}
		int time_min_int_up = Integer.parseInt(time_min_up);
		minInt = Integer.parseInt(Integer.toHexString(time_min_int_up), 16);

		String time_hour = time_hour_id.getText().toString().trim();
		if (time_hour.startsWith("0")) {
			time_hour = time_hour.substring(1);
		}
		int time_hour_int = Integer.parseInt(time_hour);
		hourInt = Integer.parseInt(Integer.toHexString(time_hour_int), 16);

	}

	/**
	 * Refreshes all fields from the views, then packs and sends one 12-byte status frame to
	 * clientIp. It needs onServiceConnected to have set mBluetoothLeService.
	 */
	private void sendDataToDevice() {
		getDataFromUI();
		// Layout: 0x55, length 12, set temp, measured temp, minute, hour, colour code, control
		// bits, temperature bits, button code, checksum, 0xaa.
		int data[] = new int[12];
		data[0] = 0x55;
		data[1] = 12;
		data[2] = tempSetInt;
		data[3] = tempEvInt;
		data[4] = minInt;
		data[5] = hourInt;
		data[6] = colorSatus;
		data[7] = contralStatus;
		System.out.println("" + String.valueOf(mySendTempStatus));
		data[8] = Integer.valueOf(
				HexUtil.binaryString2hexString(String.valueOf(mySendTempStatus)), 16);
		data[9] = buttonStatus;

		// Sums bytes 1 through 9, the same range displayData checks on receipt. Example:
		// 12+72+0+30+8+0+255+255+0 = 632 = 0x278, so '7' and '8' go to uniteBytes.
		int total = data[1] + data[2] + data[3] + data[4] + data[5] + data[6]
				+ data[7] + data[8] + data[9];

		// checksum keeps only the two lowest hex digits of the sum
		char[] totalArray = Integer.toHexString(total).toCharArray();
		// Both branches store the result in byte 10; only sums with more than two hex digits are
		// reduced first.
		if (totalArray.length > 2) {
			total = HexUtil.uniteBytes((byte) totalArray[totalArray.length - 2],
					(byte) totalArray[totalArray.length - 1]) & 0xFF;
			data[10] = total;
		} else {
			data[10] = total;
		}
		data[11] = 0xaa;

		// The loop fills the byte buffer and prints each byte as two upper-case hex digits.
		int length = data.length;
		byte[] buffer = new byte[length];

		for (int i = 0; i < length; i++) {
			// The cast keeps the low 8 bits, so 0xaa becomes a negative Java byte but goes out as
			// the same bit pattern.
			buffer[i] = (byte) data[i];
			String temp = Integer.toHexString(data[i] & 0xFF).toUpperCase();
			if (temp.length() < 2) {
				System.out.print("0" + temp);
			} else {
				System.out.print(temp);
			}
			System.out.print(" ");
		}
		System.out.println();
		// Sent to the saved IP, which is passed on each call.
		mBluetoothLeService.sendData(buffer, clientIp);

	}

	/**
	 * Bit arrays of eight '0' or '1' characters, index 0 the highest bit; the received ones are
	 * filled by displayData, and getDataFromUI fills the send ones.
	 */
	private char[] myRevControlStatus;
	private char[] myRevTempStatus;

	private char[] mySendTempStatus;
	private char[] mySendControlStatus;

	/**
	 * Packs and sends the six-byte front-light frame from both bars and always returns true.
	 */
	private boolean sendFrontDataToDevice() {

		// Progress passes through its decimal text and HexUtil.StringToInt; a value above 255
		// would lose its high bits in the byte cast.
		int left = HexUtil.StringToInt(seekbar_left.getProgress() + "");
		int right = HexUtil.StringToInt(seekbar_right.getProgress() + "");
		int data[] = new int[6];
		data[0] = 0x57;
		// Layout: 0x57, length 6, right, left, checksum, 0xa9.
		data[1] = 0x06;
		data[2] = right;
		data[3] = left;
		// Example: right 100 and left 100 give 6+100+100 = 206 = 0xCE, two hex digits, so the sum
		// is stored unchanged.
		int total = data[1] + data[2] + data[3];
		char[] totalArray = Integer.toHexString(total).toCharArray();
		if (totalArray.length > 2) {
			total = HexUtil.uniteBytes((byte) totalArray[totalArray.length - 2],
					(byte) totalArray[totalArray.length - 1]) & 0xFF;
			data[4] = total;
		} else {
			data[4] = total;
		}
		data[5] = 0xa9;
		int length = data.length;

		byte[] buffer = new byte[length];

		for (int i = 0; i < length; i++) {
			buffer[i] = (byte) data[i];
			String temp = Integer.toHexString(data[i] & 0xFF).toUpperCase();
			if (temp.length() < 2) {
				System.out.print("0" + temp);
			} else {
				System.out.print(temp);
			}
			System.out.print(" ");
		}
		System.out.println();
		System.out.println("发送front数据");

		mBluetoothLeService.sendData(buffer, clientIp);

		return true;

	}

	/**
	 * Packs the three colour bars into a seven-byte frame: 0x56, length 7, R, G, B, checksum,
	 * 0xa9. Example: all at 255 gives 7+765 = 772 = 0x304, reduced from its last two hex
	 * characters.
	 */
	private boolean sendColorDataToDevice() {
		int r = HexUtil.StringToInt(color_r_seekBar.getProgress() + "");
		int g = HexUtil.StringToInt(color_g_seekBar.getProgress() + "");
		int b = HexUtil.StringToInt(color_b_seekBar.getProgress() + "");
		int data[] = new int[7];
		data[0] = 0x56;
		data[1] = 0x07;
		data[2] = r;
		data[3] = g;
		data[4] = b;
		int total = data[1] + data[2] + data[3] + data[4];
		char[] totalArray = Integer.toHexString(total).toCharArray();
		if (totalArray.length > 2) {
			total = HexUtil.uniteBytes((byte) totalArray[totalArray.length - 2],
					(byte) totalArray[totalArray.length - 1]) & 0xFF;
			data[5] = total;
		} else {
			data[5] = total;
		}
		data[6] = 0xa9;
		int length = data.length;

		byte[] buffer = new byte[length];

		for (int i = 0; i < length; i++) {
			buffer[i] = (byte) data[i];
			String temp = Integer.toHexString(data[i] & 0xFF).toUpperCase();
			if (temp.length() < 2) {
				System.out.print("0" + temp);
			} else {
				System.out.print(temp);
			}
			System.out.print(" ");
		}
		System.out.println();
		System.out.println("发送彩灯数据");

		// The preview updates locally before sending, without waiting for the device to echo a
		// colour frame.
		colorImageView_id.setRGB(color_r_seekBar.getProgress(),
				color_g_seekBar.getProgress(), color_b_seekBar.getProgress());

		mBluetoothLeService.sendData(buffer, clientIp);

		return true;

	}

	/**
	 * Highlights whichever time field CHECK_CURRENT selects; with CHECK_NULL the backgrounds are
	 * left as they were.
	 */
	private void setNumberBackgroundResource() {
		if (CHECK_CURRENT == CHECK_MIN) {
			time_hour_id.setBackgroundResource(R.drawable.number_bg_default);
			time_min_id.setBackgroundResource(R.drawable.number_bg_checked);
		} else if (CHECK_CURRENT == CHECK_HOUR) {
			time_hour_id.setBackgroundResource(R.drawable.number_bg_checked);
			time_min_id.setBackgroundResource(R.drawable.number_bg_default);
		}
	}

	/**
	 * Mirrors one front-light bar onto the other while the link tag is "on"; nothing is sent until
	 * tracking stops.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

		switch (seekBar.getId()) {
		case R.id.seekbar_right:
			// 同步
			System.out.println("seekbar_right=" + fromUser);
			// Only user drags are mirrored; the setProgress call on the other bar reports fromUser
			// false, so the two bars do not echo each other forever.
			if (fromUser) {
				String tag = (String) fornt_id.getTag();
				if (tag.equals("on")) {
					seekbar_left.setProgress(progress);
				}
			}
			break;
		case R.id.seekbar_left:

			System.out.println("seekbar_left=" + fromUser);
			if (fromUser) {

				String tag = (String) fornt_id.getTag();
				if (tag.equals("on")) {
					seekbar_right.setProgress(progress);
				}
			}
			break;
		}

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	/**
	 * Sends one frame when the user lifts a finger, instead of one for each progress step.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		switch (seekBar.getId()) {
		case R.id.seekbar_right:
			sendFrontDataToDevice();
			break;
		case R.id.seekbar_left:

			sendFrontDataToDevice();

			break;
		case R.id.color_r_seekBar:
			sendColorDataToDevice();
			break;
		case R.id.color_g_seekBar:
			sendColorDataToDevice();
			break;
		case R.id.color_b_seekBar:
			sendColorDataToDevice();
			break;
		}
	}

	/**
	 * Most controls send a frame with their button code on ACTION_DOWN and the same frame with
	 * code 0 on ACTION_UP, so the device sees both press and release.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		// Re-sends the last received colour code, not the preset chosen locally.
		case R.id.color_id:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				buttonStatus = 5;
				setColorStatus(currentColorStatus);
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				buttonStatus = 0;
				setColorStatus(currentColorStatus);
			}
			break;

		// The checkbox is not toggled locally; its checked state changes only when a received
		// status frame sets it.
		case R.id.light_in_id:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				buttonStatus = 4;
				sendDataToDevice();
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				buttonStatus = 0;

				sendDataToDevice();
			}
			break;
		case R.id.light_out_id:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				buttonStatus = 3;
				sendDataToDevice();
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				buttonStatus = 0;

				sendDataToDevice();
			}

			break;
		case R.id.temp_change_id:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				try {
					buttonStatus = 8;
					sendDataToDevice();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {

				try {
					buttonStatus = 0;
					sendDataToDevice();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;

		// Both down and up events read, clamp and send the time; only the button code differs, 12
		// or 10 on press and 0 on release. Each one restarts the 3-second timer.
		case R.id.min_down_id:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				setNumberBackgroundResource();
				try {
					if (CHECK_CURRENT == CHECK_NULL) {
						Toast.makeText(getApplicationContext(),
								"Please first check hour or min",
								Toast.LENGTH_SHORT).show();
					} else if (CHECK_CURRENT == CHECK_HOUR) {
						String time_hour = time_hour_id.getText().toString()
								.trim();
						if (time_hour.startsWith("0")) {
							time_hour = time_hour.substring(1);
						}
						int time_hour_int = Integer.parseInt(time_hour);
						if (time_hour_int <= 0) {
							time_hour_int = 0;
						}
						if (time_hour_int < 10) {
							time_hour_id.setText("0" + time_hour_int);
						} else {
							time_hour_id.setText("" + time_hour_int);
						}
						buttonStatus = 12;
						sendDataToDevice();
						if (mc != null) {
							mc.cancel();
						} else {
							mc = new MyCount(3000, 3000);
						}
						mc.start();
						CHECK_CURRENT = CHECK_HOUR;
					} else if (CHECK_CURRENT == CHECK_MIN) {
						String time_min_down = time_min_id.getText()
								.toString();
						if (time_min_down.startsWith("0")) {
							time_min_down = time_min_down.substring(1);
						}
						int time_min_int_down = Integer
								.parseInt(time_min_down);
						if (time_min_int_down <= 0) {
							time_min_int_down = 0;
						}
						if (time_min_int_down < 10) {
							time_min_id.setText("0" + time_min_int_down);
						} else {
							time_min_id.setText("" + time_min_int_down);
						}
						buttonStatus = 10;
						sendDataToDevice();
						if (mc != null) {
							mc.cancel();
						} else {
							mc = new MyCount(3000, 3000);
						}
						mc.start();
						CHECK_CURRENT = CHECK_MIN;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			// Release repeats the clamp and send with code 0, keeping the selection on the same
			// field.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				setNumberBackgroundResource();
				try {
					if (CHECK_CURRENT == CHECK_NULL) {
						Toast.makeText(getApplicationContext(),
								"Please first check hour or min",
								Toast.LENGTH_SHORT).show();
					} else if (CHECK_CURRENT == CHECK_HOUR) {
						String time_hour = time_hour_id.getText().toString()
								.trim();
						if (time_hour.startsWith("0")) {
							time_hour = time_hour.substring(1);
						}
						int time_hour_int = Integer.parseInt(time_hour);
						if (time_hour_int <= 0) {
							time_hour_int = 0;
						}
						if (time_hour_int < 10) {
							time_hour_id.setText("0" + time_hour_int);
						} else {
							time_hour_id.setText("" + time_hour_int);
						}
						buttonStatus = 0;
						sendDataToDevice();
						if (mc != null) {
							mc.cancel();
						} else {
							mc = new MyCount(3000, 3000);
						}
						mc.start();
						CHECK_CURRENT = CHECK_HOUR;
					} else if (CHECK_CURRENT == CHECK_MIN) {
						String time_min_down = time_min_id.getText()
								.toString();
						if (time_min_down.startsWith("0")) {
							time_min_down = time_min_down.substring(1);
						}
						int time_min_int_down = Integer
								.parseInt(time_min_down);
						if (time_min_int_down <= 0) {
							time_min_int_down = 0;
						}
						if (time_min_int_down < 10) {
							time_min_id.setText("0" + time_min_int_down);
						} else {
							time_min_id.setText("" + time_min_int_down);
						}
						buttonStatus = 0;
						sendDataToDevice();
						if (mc != null) {
							mc.cancel();
						} else {
							mc = new MyCount(3000, 3000);
						}
						mc.start();
						CHECK_CURRENT = CHECK_MIN;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			break;

		// Press sends 11 for the hour or 9 for the minute after the caps of 24 and 59, and release
		// sends the same values with code 0.
		case R.id.min_up_id:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				setNumberBackgroundResource();
				try {
					if (CHECK_CURRENT == CHECK_NULL) {
						Toast.makeText(getApplicationContext(),
								"Please first check hour or min",
								Toast.LENGTH_SHORT).show();
					} else if (CHECK_CURRENT == CHECK_HOUR) {
						String time_hour = time_hour_id.getText().toString()
								.trim();
						String time_min_down = time_min_id.getText()
								.toString().trim();
						if (time_hour.startsWith("0")) {
							time_hour = time_hour.substring(1);
						}
						if (time_min_down.startsWith("0")) {
							time_min_down = time_min_down.substring(1);
						}
						int time_hour_int = Integer.parseInt(time_hour);
						int time_min_int_down = Integer
								.parseInt(time_min_down);

						if (time_hour_int >= 24) {
							time_hour_int = 24;
						}
						if (time_hour_int < 10) {
							time_hour_id.setText("0" + time_hour_int);
						} else {
							time_hour_id.setText("" + time_hour_int);
						}
						buttonStatus = 11;
						sendDataToDevice();
						if (mc != null) {
							mc.cancel();
						} else {
							mc = new MyCount(3000, 3000);
						}
						mc.start();
						CHECK_CURRENT = CHECK_HOUR;
					} else if (CHECK_CURRENT == CHECK_MIN) {
						String time_min_down = time_min_id.getText()
								.toString().trim();
						if (time_min_down.startsWith("0")) {
							time_min_down = time_min_down.substring(1);
						}

						String time_hour = time_hour_id.getText().toString()
								.trim();
						if (time_hour.startsWith("0")) {
							time_hour = time_hour.substring(1);
						}
						int time_min_int_down = Integer
								.parseInt(time_min_down);
						int time_hour_int = Integer.parseInt(time_hour);
						if (time_hour_int == 24 && time_min_int_down == 0) {
							time_min_int_down = 0;
						} else {
							if (time_min_int_down >= 59) {
								time_min_int_down = 59;
							}
						}
						if (time_min_int_down < 10) {
							time_min_id.setText("0" + time_min_int_down);
						} else {
							time_min_id.setText("" + time_min_int_down);
						}
						buttonStatus = 9;
						sendDataToDevice();
						if (mc != null) {
							mc.cancel();
						} else {
							mc = new MyCount(3000, 3000);
						}
						mc.start();
						CHECK_CURRENT = CHECK_MIN;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				setNumberBackgroundResource();

				try {
					if (CHECK_CURRENT == CHECK_NULL) {
						Toast.makeText(getApplicationContext(),
								"Please first check hour or min",
								Toast.LENGTH_SHORT).show();
					} else if (CHECK_CURRENT == CHECK_HOUR) {
						String time_hour = time_hour_id.getText().toString()
								.trim();
						String time_min_down = time_min_id.getText()
								.toString().trim();
						if (time_hour.startsWith("0")) {
							time_hour = time_hour.substring(1);
						}
						if (time_min_down.startsWith("0")) {
							time_min_down = time_min_down.substring(1);
						}
						int time_hour_int = Integer.parseInt(time_hour);
						int time_min_int_down = Integer
								.parseInt(time_min_down);

						if (time_hour_int >= 24) {
							time_hour_int = 24;
						}
						if (time_hour_int < 10) {
							time_hour_id.setText("0" + time_hour_int);
						} else {
							time_hour_id.setText("" + time_hour_int);
						}
						buttonStatus = 0;
						sendDataToDevice();
						if (mc != null) {
							mc.cancel();
						} else {
							mc = new MyCount(3000, 3000);
						}
						mc.start();
						CHECK_CURRENT = CHECK_HOUR;
					} else if (CHECK_CURRENT == CHECK_MIN) {
						String time_min_down = time_min_id.getText()
								.toString().trim();
						if (time_min_down.startsWith("0")) {
							time_min_down = time_min_down.substring(1);
						}

						String time_hour = time_hour_id.getText().toString()
								.trim();
						if (time_hour.startsWith("0")) {
							time_hour = time_hour.substring(1);
						}
						int time_min_int_down = Integer
								.parseInt(time_min_down);
						int time_hour_int = Integer.parseInt(time_hour);
						if (time_hour_int == 24 && time_min_int_down == 0) {
							time_min_int_down = 0;
						} else {
							if (time_min_int_down >= 59) {
								time_min_int_down = 59;
							}
						}
						if (time_min_int_down < 10) {
							time_min_id.setText("0" + time_min_int_down);
						} else {
							time_min_id.setText("" + time_min_int_down);
						}
						buttonStatus = 0;
						sendDataToDevice();
						if (mc != null) {
							mc.cancel();
						} else {
							mc = new MyCount(3000, 3000);
						}
						mc.start();
						CHECK_CURRENT = CHECK_MIN;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;

		// Touching the temperature text sends the unit code 8 on press and 0 on release, without
		// changing the text locally.
		case R.id.temp_id:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				try {
					buttonStatus = 8;
					sendDataToDevice();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			if (event.getAction() == MotionEvent.ACTION_UP) {

				try {
					buttonStatus = 0;
					sendDataToDevice();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		// Press and release both re-send the clamped temperature, first with code 7 and then with
		// 0.
		case R.id.temp_down_id:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				try {
					String temp = temp_id.getText().toString().trim();
					String strTemp = temp.substring(0, temp.length() - 1).trim();
					int intTemp = Integer.parseInt(strTemp);
					if (intTemp <= 0) {
						intTemp = 0;
					}
					setTemp(intTemp, temp);

					tempSetInt = Integer.parseInt(Integer.toHexString(intTemp),
							16);
					buttonStatus = 7;
					sendDataToDevice();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			// The release repeats the read and clamp, so it sends the value as it is shown now.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				try {
					String temp = temp_id.getText().toString().trim();
					String strTemp = temp.substring(0, temp.length() - 1).trim();
					int intTemp = Integer.parseInt(strTemp);
					if (intTemp <= 0) {
						intTemp = 0;
					}
					setTemp(intTemp, temp);

					tempSetInt = Integer.parseInt(Integer.toHexString(intTemp),
							16);
					buttonStatus = 0;
					sendDataToDevice();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case R.id.temp_up_id:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {

				try {
					String uptemp = temp_id.getText().toString().trim();
					String upstrTemp = uptemp.substring(0, uptemp.length() - 1)
							.trim();
					int upintTemp = Integer.parseInt(upstrTemp);
					setTemp(upintTemp, uptemp);

					tempSetInt = Integer.parseInt(
							Integer.toHexString(upintTemp), 16);
					buttonStatus = 6;
					sendDataToDevice();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				try {
					String uptemp = temp_id.getText().toString().trim();
					String upstrTemp = uptemp.substring(0, uptemp.length() - 1)
							.trim();
					int upintTemp = Integer.parseInt(upstrTemp);
					setTemp(upintTemp, uptemp);

					tempSetInt = Integer.parseInt(
							Integer.toHexString(upintTemp), 16);
					buttonStatus = 0;
					sendDataToDevice();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;

		// Power press sends code 1 and release sends 0; the power bit still comes from the
		// checkbox as last received.
		case R.id.power_turn_id:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				buttonStatus = 1;
				sendDataToDevice();
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				buttonStatus = 0;
				sendDataToDevice();
			}
			break;
		// Each preset sends its colour code with button code 5 on press and 0 on release.
		case R.id.color_id_g:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				buttonStatus = 5;
				setColorStatus(2);
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				buttonStatus = 0;
				setColorStatus(2);
			}
			break;
		case R.id.color_id_r:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				buttonStatus = 5;
				setColorStatus(3);
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				buttonStatus = 0;
				setColorStatus(3);
			}
			break;
		case R.id.color_id_b:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				buttonStatus = 5;
				setColorStatus(4);
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				buttonStatus = 0;
				setColorStatus(4);
			}
			break;
		case R.id.color_id_rg:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				buttonStatus = 5;
				setColorStatus(5);
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				buttonStatus = 0;
				setColorStatus(5);
			}
			break;
		case R.id.color_id_gb:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				buttonStatus = 5;
				setColorStatus(6);
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				buttonStatus = 0;
				setColorStatus(6);
			}
			break;
		case R.id.color_id_rb:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				buttonStatus = 5;
				setColorStatus(7);
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				buttonStatus = 0;
				setColorStatus(7);
			}
			break;
		case R.id.color_id_default:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				buttonStatus = 5;
				setColorStatus(0);
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				buttonStatus = 0;
				setColorStatus(0);
			}
			break;
		case R.id.color_id_auto:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				buttonStatus = 5;
				setColorStatus(1);
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				buttonStatus = 0;
				setColorStatus(1);
			}

			break;
		case R.id.color_id_diy:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				buttonStatus = 5;
				setColorStatus(8);
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				buttonStatus = 0;
				setColorStatus(8);
			}
			break;
		// Reservation press sends code 15, then release sends 0; the icon changes only when a
		// status frame's bit index 5 changes.
		case R.id.reservation_id:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				buttonStatus = 15;
				setReservations();
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				buttonStatus = 0;
				setReservations();
			}
			break;

		}
		// Returning true consumes every touch, so views handled here get no default touch handling
		// such as click callbacks or checkbox toggling.
		return true;
	}

	/**
	 * Builds a numbered text listing of the current scan results and prints it; wifiList is
	 * updated as a side effect.
	 */
	class WifiReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			StringBuilder sb = new StringBuilder();
			wifiList = mainWifi.getScanResults();
			String[] list = new String[wifiList.size()];

			for (int i = 0; i < wifiList.size(); i++) {

				sb.append(new Integer(i + 1)).append(".");
				sb.append((wifiList.get(i)).toString());
				sb.append("\n\n");
				list[i] = wifiList.get(i).toString();
			}
			System.out.println(sb.toString());

		}
	}

	DisplayThread displayThread;
	List<ScanResult> wifiList;
	WifiReceiver receiverWifi;
	

	/**
	 * Toggles between AP and client mode. Entering client mode sends the saved SSID, password and
	 * IP with port 60000 to the service as one string; leaving it only clears the flag and changes
	 * the label.
	 */
	private OnClickListener CreateClickListener = new OnClickListener() {
		public void onClick(View v) {
			// Switching back sends nothing to the service.
			if(serverRuning){
				serverRuning = false;
				ap_id.setText("AP模式");
			}else{
				String ssid = SharedPre.SharedExtract(UdpControlActivity.this,
						"shared_ssid");
				String password = SharedPre.SharedExtract(UdpControlActivity.this,
						"shared_password");
				String ip = SharedPre.SharedExtract(UdpControlActivity.this,
						"shared_local_ip");
				// Only a missing SSID stops the send; a missing password or IP is appended as the
				// text "null".
				if (ssid == null) {
					Toast.makeText(getApplication(), "Please set ssid and password first",
							Toast.LENGTH_SHORT).show();
					return;
				}
				String port = "60000";

				// Builds "{ssid,password,ip,60000}", with the fields separated by commas and no
				// escaping.
				StringBuffer sb = new StringBuffer();
				sb.append("{");
				sb.append(ssid + ",");

				sb.append(password + ",");

				sb.append(ip + ",");

				sb.append(port);
				sb.append("}");

				// Uses the String overload of sendData, which takes no IP argument, unlike the
				// frame sends.
				mBluetoothLeService.sendData(sb.toString());
				serverRuning = true;
				ap_id.setText("Client模式");
			}
		}
	};
	
	/**
	 * Tracks which mode the AP button is in; starts false, so the first press sends the settings.
	 */
	private boolean serverRuning = false;
}
