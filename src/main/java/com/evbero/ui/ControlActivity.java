/*
 * Runs a control screen for a remote device. User input becomes fixed-layout byte frames sent
 * through the bound BluetoothLeService, and frames coming back are checked and shown. For inbound
 * data, DisplayThread takes hex tokens from the static queue lT and display() joins them into
 * whole frames. Each frame is posted through mCommonHandler to displayData, which checks its
 * length and checksum and updates the views on the UI thread. For outbound data, getDataFromUI
 * copies the views and the last received status bits into fields that sendDataToDevice packs
 * together with buttonStatus. onCreate binds the services that every send needs, and onDestroy
 * unbinds them and stops the reader thread.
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
import android.os.Vibrator;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evbero.bean.Common;
import com.evbero.util.HexUtil;
import com.evbero.util.SharedPre;
import com.evbero.util.WakeLocker;
import com.evbero.view.ColorImageView;
import com.evbero.wifi.R;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The activity is the listener for its own clicks, seek bar changes and touches. Most controls go
 * through onTouch, which returns true and so consumes the gesture. Each press therefore sends one
 * frame on ACTION_DOWN carrying a button code and a second frame on ACTION_UP carrying code 0.
 */
public class ControlActivity extends Activity implements OnClickListener,
		SeekBar.OnSeekBarChangeListener, OnTouchListener {

	private static final String TAG = ControlActivity.class.getSimpleName();
	/**
	 * Holds the hex tokens of the frame that display() is assembling, joined in arrival order. It
	 * is reset to empty once a complete frame has been posted.
	 */
	private String str = "";
	/**
	 * Unsigned values (0..255) of the bytes of the last frame parsed by displayData.
	 */
	private int[] receiveDeviceData;

	/**
	 * Loop condition of DisplayThread. onCreate sets it true before starting the thread, and
	 * onDestroy sets it false before interrupting the blocked take.
	 */
	private boolean isrunning = false;
	/**
	 * Static inbound queue of hex tokens, bounded at 10000 entries. display() removes one token
	 * per call and blocks while the queue is empty. Being static, it is shared by every instance
	 * of this activity and outlives any one of them.
	 */
	public static LinkedBlockingQueue<String> lT = new LinkedBlockingQueue<String>(
			10000);
	/**
	 * Frame length in tokens, parsed in hex from the second token of a frame. A frame is complete
	 * when an end token arrives and the token count has reached this value.
	 */
	private int totalLength;
	/**
	 * Number of tokens taken so far for the current frame. The second token is recognised while
	 * this is 1, and the count is reset to 0 after a frame is dispatched.
	 */
	private int currentIndex;

	private RelativeLayout all_rl;

	// 蓝牙开启
	private static final int REQUEST_ENABLE_BT = 1;
	private static final int DISCONNET_DEVICE = 1;

	private RelativeLayout heart_lay;
	private TextView heart_txt;

	WifiManager mainWifi = null;
	WifiReceiver receiverWifi;
	List<ScanResult> wifiList;
	/**
	 * SSIDs from the latest scan. Spinner position i maps to list[i] when the user picks an entry.
	 */
	String[] list;

	AnimationDrawable autoPlayAnimation;

	private ImageView bluetooth_id;
	private ImageView color_id;
	private CheckBox light_in_id;
	private CheckBox light_out_id;
	private CheckBox power_turn_id;
	private ImageButton temp_change_id;
	private TextView time_hour_id;
	private TextView time_min_id;
	private TextView client_ip;
	private TextView temp_id;
	private TextView connect_status_id;

	private ImageButton hour_down_id;
	private ImageButton hour_up_id;
	private ImageButton min_down_id;
	private ImageButton min_up_id;
	private ImageButton temp_down_id;
	private ImageButton temp_up_id;
	private Button set_to_device_id;

	private RelativeLayout set_lay;
	private Handler mHandler;
	private long lastSeek = 0;
	private long startTime = 0;
	private long endTime = 0;
	/**
	 * Color status seen in the previous valid status frame. A change from 7 to 8 between two
	 * frames sets isDisplay.
	 */
	private int lastColorStatus = 0;
	/**
	 * While true, each status frame shows setColorLay and hides top_rl. back_btn sets it false and
	 * restores the layout.
	 */
	private boolean isDisplay = false;
	/**
	 * Color index from the last valid status frame, sent again when color_id is pressed.
	 */
	private int currentColorStatus = 0;
	private ImageView fornt_id;
	private ImageView set_id;
	private ImageView reservation_id;
	private ImageView info_id;

	/**
	 * Button code written into byte 9 of the command frame. In onTouch the codes are 1 power, 3
	 * and 4 the two lights, 5 any color press, 6 and 7 temperature up and down, 8 unit change, 9
	 * and 10 minute up and down, 11 and 12 hour up and down, and 15 reservation. Each handler
	 * resets it to 0 on release, and displayData also resets it after every status frame.
	 */
	private int buttonStatus = 0;
	/**
	 * The next five fields cache frame bytes. displayData fills them from a received status frame,
	 * and getDataFromUI overwrites all but tempEvInt before each send, so tempEvInt echoes byte 3
	 * of the last frame received.
	 */
	private int tempSetInt = 0;
	private int tempEvInt = 0;
	private int hourInt = 0;
	private int minInt = 0;
	private int contralStatus = 0;
	private int colorSatus = 0;

	private boolean temp_change_checked = false;
	private boolean light_in_checked = false;
	private boolean light_out_checked = false;
	private boolean power_checked = false;
	private static final int CHECK_NULL = 0;
	private static final int CHECK_HOUR = 1;
	private static final int CHECK_MIN = 2;
	/**
	 * Selects which time field the minute up/down buttons edit. Tapping time_hour_id or
	 * time_min_id switches it, and MyCount sets it back to CHECK_MIN three seconds after the last
	 * time interaction.
	 */
	private int CHECK_CURRENT = CHECK_MIN;
	/**
	 * Three-second timer that clears the hour/minute highlight. Every time interaction cancels and
	 * restarts it, so the highlight lasts three seconds after the last press.
	 */
	private MyCount mc;
	private RelativeLayout top_rl;

	private RelativeLayout color_lay_center;
	private ImageView color_lay_isdisplay;

	private ImageView color_id_default;
	private ImageView color_id_g;
	private ImageView color_id_r;
	private ImageView color_id_b;
	private ImageView color_id_rg;
	private ImageView color_id_gb;
	private ImageView color_id_rb;
	private ImageView color_id_auto;
	private ImageView color_id_diy;

	private ImageButton back_btn;

	private LinearLayout setColorLay;
	private SeekBar color_r_seekBar;
	private SeekBar color_g_seekBar;
	private SeekBar color_b_seekBar;

	private ColorImageView colorImageView_id;

	private SeekBar seekbar_right;
	private SeekBar seekbar_left;
	private Button ap_id;
	private Button setting_id;
	/**
	 * Color preset index sent as byte 6. setColorStatus stores it before each send.
	 */
	private int currentColorIndex = 0;
	Vibrator vibrator;
	PopupWindow popupWindow;

	/**
	 * Drawables indexed by color status 0..8 from a status frame. The order matches
	 * colorIdImageView and the indexes passed to setColorStatus, for example 2 for color_id_g and
	 * 8 for color_id_diy.
	 */
	private int[] colorArray = new int[] { R.drawable.color_default,
			R.drawable.color_auto, R.drawable.color_g, R.drawable.color_r,
			R.drawable.color_b, R.drawable.color_rg, R.drawable.color_gb,
			R.drawable.color_rb, R.drawable.color_diy };

	/**
	 * Eight '0'/'1' chars for the control and temperature bytes, with index 0 the most significant
	 * bit. The received arrays come from the last status frame. getDataFromUI assigns the same
	 * array objects to the send fields, so its bit edits also change the received copies.
	 */
	private char[] myRevControlStatus;
	private char[] myRevTempStatus;
	private char[] mySendControlStatus;
	private char[] mySendTempStatus;

	/**
	 * Bound service used for every outbound frame. The send methods dereference it without a
	 * check, so they need onServiceConnected to have run, and it is null again after disconnect or
	 * onDestroy.
	 */
	private BluetoothLeService mBluetoothLeService;
	/**
	 * UdpService binder. In this class it is used to start client mode once the connection is
	 * made.
	 */
	private UdpService udpmBluetoothLeService;
	private boolean mConnected;

	private ImageView[] colorIdImageView;
	/**
	 * Unit suffixes appended to the temperature text, each a space followed by a symbol. Parsers
	 * drop the last char and trim, so " ℃" never reaches Integer.parseInt. Double.parseDouble
	 * tolerates the leftover space by itself.
	 */
	private static final String endC = " ℃";
	private static final String endF = " ℉";

	private Context mContext;

	private static final int CONNET_DEVICE = 0;
	/**
	 * Message code for a complete frame. The frame text travels in the bundle under "desc".
	 */
	private static final int DISPLAY_DATA = 3;
	private String clientIp;

	WifiManager mWifi;

	/**
	 * This Handler is built during construction on the main thread, so it is bound to the main
	 * Looper. That moves each frame from DisplayThread onto the UI thread, where the runOnUiThread
	 * calls in displayData run at once.
	 */
	private Handler mCommonHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case DISPLAY_DATA:
				Bundle b = msg.getData();
				String desc = b.getString("desc");
				displayData(desc);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * On connect, hands the current clientIp to the service and sets model 0. Model 0 selects the
	 * single-argument sendData path in every send method until the ap_id listener flips it.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();

			mBluetoothLeService.setCurrentIp(clientIp);
			// The returned model is not used here; the next line overrides it.
			mBluetoothLeService.getCurrentModel();

			mBluetoothLeService.setCurrentModel(0);

		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};

	/**
	 * On connect, puts the UDP service into client mode. On disconnect the reference is cleared.
	 */
	private final ServiceConnection udpmServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			udpmBluetoothLeService = ((com.evbero.ui.UdpService.LocalBinder) service)
					.getService();

			udpmBluetoothLeService.startClientModel();

		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			udpmBluetoothLeService = null;
		}
	};

	/**
	 * Reacts to the connection-state broadcasts by storing mConnected and swapping set_id's
	 * background drawable. Data-available broadcasts fall through with no action.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
				mConnected = true;
				updateConnectionState(
						getResources().getString(R.string.connected),
						R.drawable.settings_02);
			} else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"
					.equals(action)) {
				mConnected = false;
				updateConnectionState(
						getResources().getString(R.string.disconnected),
						R.drawable.settings_01);
			} else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE"
					.equals(action)) {
			}
		}
	};

	/**
	 * Vibration length in milliseconds for a min_down press.
	 */
	private long vibrator_time = 200;

	/**
	 * Resolves the target IP, wires the views and listeners, then starts and binds both services
	 * and starts the frame reader thread.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Shared flag that is true while this screen is in front. onResume sets it true, and
		// onPause and onDestroy set it false.
		UdpService.controlIsFront = true;
		setContentView(R.layout.layout_control_new);
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		clientIp = getIntent().getStringExtra("ip");
		if (clientIp == null || clientIp.length() == 0) {
			String temp = SharedPre.SharedExtract(ControlActivity.this,
					"last_ip");
			if (temp == null || temp.length() == 0) {
				SharedPre.Sharedsave(ControlActivity.this, "last_ip",
						"0.0.0.0");
				clientIp = "0.0.0.0";
			} else {
				clientIp = temp;
			}
		} else {
			SharedPre.Sharedsave(ControlActivity.this, "last_ip", clientIp);
		}

		// Whichever source won, the IP is also saved under "shared_ip" and copied into the static
		// BluetoothLeService.HOST.
		SharedPre.Sharedsave(ControlActivity.this, "shared_ip", clientIp);

		BluetoothLeService.HOST = clientIp;
		mContext = this;

		mainWifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// startScan is asynchronous, so getScanResults right after it returns results the system
		// already holds. openSetSSIDPopupwin reads them again when the popup opens.
		mainWifi.startScan();
		wifiList = mainWifi.getScanResults();
		String port_str = SharedPre.SharedExtract(ControlActivity.this,
				"shared_port");
		// Stores "50000" as the port when none is saved or the saved value is blank.
		if (port_str == null || port_str.trim().length() == 0) {
			SharedPre.Sharedsave(ControlActivity.this, "shared_port", "50000");
		}

		all_rl = (RelativeLayout) this.findViewById(R.id.all_rl);
		heart_lay = (RelativeLayout) this.findViewById(R.id.heart_lay);

		top_rl = (RelativeLayout) this.findViewById(R.id.top_rl);
		bluetooth_id = (ImageView) this.findViewById(R.id.bluetooth_id);
		color_id = (ImageView) this.findViewById(R.id.color_id);
		light_in_id = (CheckBox) this.findViewById(R.id.light_in_id);
		light_out_id = (CheckBox) this.findViewById(R.id.light_out_id);
		power_turn_id = (CheckBox) this.findViewById(R.id.power_turn_id);
		temp_change_id = (ImageButton) this.findViewById(R.id.temp_change_id);
		time_hour_id = (TextView) this.findViewById(R.id.time_hour_id);
		time_min_id = (TextView) this.findViewById(R.id.time_min_id);
		client_ip = (TextView) this.findViewById(R.id.client_ip);
		temp_id = (TextView) this.findViewById(R.id.temp_id);
		connect_status_id = (TextView) this.findViewById(R.id.connect_status_id);

		hour_down_id = (ImageButton) this.findViewById(R.id.hour_down_id);
		hour_up_id = (ImageButton) this.findViewById(R.id.hour_up_id);
		min_down_id = (ImageButton) this.findViewById(R.id.min_down_id);
		min_up_id = (ImageButton) this.findViewById(R.id.min_up_id);
		temp_down_id = (ImageButton) this.findViewById(R.id.temp_down_id);
		temp_up_id = (ImageButton) this.findViewById(R.id.temp_up_id);
		set_to_device_id = (Button) this.findViewById(R.id.set_to_device_id);
		set_lay = (RelativeLayout) this.findViewById(R.id.set_lay);

		this.heart_txt = (TextView) this.findViewById(R.id.heart_txt);
		this.back_btn = (ImageButton) findViewById(R.id.back_btn);
		this.color_lay_center = (RelativeLayout) findViewById(R.id.color_lay_center);

		this.color_lay_isdisplay = (ImageView) findViewById(R.id.color_lay_isdisplay);

		this.color_id_default = (ImageView) findViewById(R.id.color_id_default);
		this.color_id_g = (ImageView) findViewById(R.id.color_id_g);
		this.color_id_r = (ImageView) findViewById(R.id.color_id_r);
		this.color_id_b = (ImageView) findViewById(R.id.color_id_b);
		this.color_id_rg = (ImageView) findViewById(R.id.color_id_rg);
		this.color_id_gb = (ImageView) findViewById(R.id.color_id_gb);
		this.color_id_rb = (ImageView) findViewById(R.id.color_id_rb);
		this.color_id_auto = (ImageView) findViewById(R.id.color_id_auto);
		this.color_id_diy = (ImageView) findViewById(R.id.color_id_diy);

		this.setColorLay = (LinearLayout) findViewById(R.id.setColorLay);
		this.color_r_seekBar = (SeekBar) this.findViewById(R.id.color_r_seekBar);
		this.color_g_seekBar = (SeekBar) this.findViewById(R.id.color_g_seekBar);
		this.color_b_seekBar = (SeekBar) this.findViewById(R.id.color_b_seekBar);

		this.colorImageView_id = (ColorImageView) findViewById(R.id.colorImageView_id);
		this.fornt_id = (ImageView) findViewById(R.id.fornt_id);
		this.reservation_id = (ImageView) findViewById(R.id.reservation_id);

		this.set_id = (ImageView) findViewById(R.id.set_id);
		this.info_id = (ImageView) findViewById(R.id.info_id);

		seekbar_right = (SeekBar) findViewById(R.id.seekbar_right);
		seekbar_left = (SeekBar) findViewById(R.id.seekbar_left);

		ap_id = (Button) findViewById(R.id.ap_id);
		setting_id = (Button) findViewById(R.id.setting_id);

		// ap_id has its own listener rather than this activity's onClick.
		ap_id.setOnClickListener(CreateClickListener);
		setting_id.setOnClickListener(this);
		set_id.setOnClickListener(this);
		// Index i of this array shows the drawable at colorArray[i], and both use the same 0..8
		// color order.
		colorIdImageView = new ImageView[9];
		colorIdImageView[0] = this.color_id_default;
		colorIdImageView[1] = this.color_id_auto;
		colorIdImageView[2] = this.color_id_g;
		colorIdImageView[3] = this.color_id_r;
		colorIdImageView[4] = this.color_id_b;
		colorIdImageView[5] = this.color_id_rg;
		colorIdImageView[6] = this.color_id_gb;
		colorIdImageView[7] = this.color_id_rb;
		colorIdImageView[8] = this.color_id_diy;
		// Presets are touch-driven. Because onTouch returns true, taps on them do not reach
		// onClick.
		for (ImageView preset : colorIdImageView) preset.setOnTouchListener(this);

		this.back_btn.setOnClickListener(this);
		this.time_hour_id.setOnClickListener(this);
		this.time_min_id.setOnClickListener(this);

		this.min_down_id.setOnTouchListener(this);
		this.color_id.setOnTouchListener(this);
		this.temp_down_id.setOnTouchListener(this);
		this.min_up_id.setOnTouchListener(this);
		this.temp_up_id.setOnTouchListener(this);
		// With onTouch consuming the gesture, these CheckBoxes do not toggle themselves. Their
		// checked state changes only when displayData applies a received status frame, and the
		// press itself is reported through buttonStatus.
		this.light_in_id.setOnTouchListener(this);
		this.light_out_id.setOnTouchListener(this);
		this.power_turn_id.setOnTouchListener(this);
		this.temp_change_id.setOnTouchListener(this);
		this.temp_id.setOnTouchListener(this);
		this.reservation_id.setOnTouchListener(this);

		set_to_device_id.setOnClickListener(this);
		info_id.setOnClickListener(this);
		color_r_seekBar.setOnSeekBarChangeListener(this);
		color_g_seekBar.setOnSeekBarChangeListener(this);
		color_b_seekBar.setOnSeekBarChangeListener(this);

		seekbar_right.setOnSeekBarChangeListener(this);
		seekbar_left.setOnSeekBarChangeListener(this);
		fornt_id.setOnClickListener(this);

		// Marks the default color preset as selected and starts with the main layout showing, not
		// the custom color panel.
		color_id_default.setBackgroundResource(R.drawable.number_bg_checked);
		this.setColorLay.setVisibility(View.GONE);
		this.top_rl.setVisibility(View.VISIBLE);

		// A timer whose interval equals its length, so it finishes once after three seconds.
		mc = new MyCount(3000, 3000);

		mHandler = new Handler();
		// Registered here and unregistered in onDestroy.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());

		Intent gattServiceIntent;
		gattServiceIntent = new Intent(this, BluetoothLeService.class);

		// Stops any running instance first, so the service is started again with this intent's
		// "check" extra.
		stopService(gattServiceIntent);

		gattServiceIntent.putExtra("check", "b");
		startService(gattServiceIntent);
		// The bind result is printed and not acted on; the connection callback sets
		// mBluetoothLeService later.
		boolean bll = bindService(gattServiceIntent,
				mServiceConnection,
				BIND_AUTO_CREATE);
		if (bll) {
			System.out.println("---------------");
		} else {
			System.out.println("===============");
		}

		// The flag is set before start so the thread's first loop test passes.
		isrunning = true;
		displayThread = new DisplayThread();
		displayThread.start();
		if (clientIp != null && clientIp.length() > 0) {
			client_ip.setText("Client ip  ：" + clientIp);
		} else {
			client_ip.setText("");
		}

		WakeLocker.acquire(ControlActivity.this);
		// The UDP service is started and bound the same way. Its binder arrives asynchronously in
		// udpmServiceConnection.
		Intent updIntent = new Intent(this, UdpService.class);
		updIntent.putExtra("check", "b");
		startService(updIntent);
		boolean blludp = bindService(updIntent,
				udpmServiceConnection, BIND_AUTO_CREATE);
		if (blludp) {
			System.out.println("-------udp successful--------");
		} else {
			System.out.println("======udp failed=========");
		}

	}

	/**
	 * Takes one token from lT, blocking until one is available, and advances frame assembly by one
	 * step. A worked case is a frame of 11 tokens whose second token is "0b". That token sets
	 * totalLength to 11, and when the 11th token is an end marker, currentIndex becomes 11 and the
	 * 11 joined tokens are posted. An end marker seen before the count reaches totalLength is
	 * simply appended, so payload tokens equal to a marker do not end a frame early.
	 */
	public void display() {
		String start_code = null;
		try {
			start_code = lT.take();
			
			// Start markers are counted and appended like any other token. They do not reset str,
			// which is cleared only after a dispatch.
			if (start_code.equals("55") || start_code.equals("56")
					|| start_code.equals("57") || start_code.equals("5a")) {// 判断是否是起始帧
				currentIndex = currentIndex + 1;
				if (currentIndex == 0) {
					str = "";
					str = str + start_code;
				} else {
					str = str + start_code;
				}
			} else if (start_code.equals("aa") || start_code.equals("a5") || start_code.equals("a9") || start_code.equals("a8")) {// 判断是否是结束帧
				str = str + start_code;
				currentIndex = currentIndex + 1;
				if (currentIndex >= totalLength) {// str已经包含一次完整数据
					// Posts the frame to the UI-thread handler instead of parsing it on this
					// thread. Afterwards str and currentIndex are reset for the next frame.
					Message msg = new Message();
					msg.what = DISPLAY_DATA;
					Bundle bundle = new Bundle();
					bundle.putString("desc", str);
					msg.setData(bundle);
					mCommonHandler.sendMessage(msg);
					currentIndex = 0;
					str = "";

				}

			} else {// 中间帧,公式为起始帧+中间帧+结束帧
				// The token taken while the count is 1, the second of the frame, is read as the
				// hex length of the whole frame. A non-hex token here throws NumberFormatException
				// out of display().
				if (currentIndex == 1) {// 获得数据总长度
					totalLength = Integer.parseInt(start_code, 16);
				}
				str = str + start_code;
				currentIndex = currentIndex + 1;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		System.out.println("---onResume-");
		UdpService.controlIsFront = true;
	}

	/**
	 * Clears the service's IP and stops its client model, unbinds and stops the services, drops
	 * the receiver, then stops the reader thread.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		UdpService.controlIsFront = false;
		System.out.println("---onDestroy-");
		if (mBluetoothLeService != null) {
			mBluetoothLeService.setCurrentIp("");
			mBluetoothLeService.stopClientModel();
		}
		if (mServiceConnection != null) {
			unbindService(mServiceConnection);
		}
		unbindService(udpmServiceConnection);

		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		stopService(gattServiceIntent);

		if (mGattUpdateReceiver != null) {
			unregisterReceiver(mGattUpdateReceiver);
		}
		mBluetoothLeService = null;

		// Clearing the flag before the interrupt makes DisplayThread exit once take is
		// interrupted, rather than blocking again.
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

	/**
	 * Same IP resolution as onCreate for a new launch intent. If the service is already bound, it
	 * receives the new IP at once and is reset to model 0.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		System.out.println("---onNewIntent-");
		setIntent(intent);
		clientIp = getIntent().getStringExtra("ip");
		if (clientIp == null || clientIp.length() == 0) {
			String temp = SharedPre.SharedExtract(ControlActivity.this,
					"last_ip");
			if (temp == null || temp.length() == 0) {
				SharedPre.Sharedsave(ControlActivity.this, "last_ip",
						"0.0.0.0");
				clientIp = "0.0.0.0";
			} else {
				clientIp = temp;
			}
		} else {
			SharedPre.Sharedsave(ControlActivity.this, "last_ip", clientIp);
		}
		SharedPre.Sharedsave(ControlActivity.this, "shared_ip", clientIp);
		BluetoothLeService.HOST = clientIp;
		if (mBluetoothLeService != null) {
			mBluetoothLeService.setCurrentIp(clientIp);
			mBluetoothLeService.setCurrentModel(0);
		}
	}

	/**
	 * Back finishes the activity before the default key handling runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			System.out.println("---exit-");
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause() {
		super.onPause();
		UdpService.controlIsFront = false;
	}

	/**
	 * Shows a full-screen popup to edit the saved SSID, password and local IP. The spinner is
	 * filled from the current scan results, and a pick copies that SSID into the text field. Any
	 * open popup is dismissed first, so only one exists at a time.
	 */
	public void openSetSSIDPopupwin() {
		if (popupWindow != null) {
			popupWindow.dismiss();
			popupWindow = null;
		}

		LayoutInflater mLayoutInflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup menuView = (ViewGroup) mLayoutInflater.inflate(
				R.layout.addsuggestions, null, true);
		final EditText et_ssid = (EditText) menuView
				.findViewById(R.id.et_ssid);
		final Spinner select_ssid = (Spinner) menuView
				.findViewById(R.id.select_ssid);
		final EditText et_password = (EditText) menuView
				.findViewById(R.id.et_password);
		final EditText et_ip = (EditText) menuView.findViewById(R.id.et_ip);
		Button save_btn = (Button) menuView.findViewById(R.id.save_btn);
		Button cancel_btn = (Button) menuView.findViewById(R.id.cancel_btn);

		wifiList = mainWifi.getScanResults();

		list = new String[wifiList.size()];
		for (int i = 0; i < wifiList.size(); i++) {
			list[i] = ((ScanResult) wifiList.get(i)).SSID;
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		select_ssid.setAdapter(adapter);
		// Selects the first entry straight away. That fires onItemSelected and overwrites et_ssid
		// with that SSID unless the later setText from preferences wins.
		select_ssid.setSelection(0, true);
		select_ssid.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				et_ssid.setText(list[arg2]);

			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}

		});

		String ssid = SharedPre.SharedExtract(ControlActivity.this,
				"shared_ssid");
		String password = SharedPre.SharedExtract(ControlActivity.this,
				"shared_password");
		String ip = SharedPre
				.SharedExtract(ControlActivity.this, "shared_local_ip");
		// Pre-fills the fields with the saved values. These calls run after the spinner setup, so
		// the saved SSID is shown unless a later spinner selection replaces it.
		et_ssid.setText(ssid);
		et_password.setText(password);
		et_ip.setText(ip);
		// Width and height of -1 are MATCH_PARENT, and true makes the popup focusable so the
		// EditTexts can take input.
		popupWindow = new PopupWindow(menuView, -1, -1, true);
		popupWindow.showAtLocation((View) findViewById(R.id.all_rl), Gravity.CENTER, 0, 0);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);

		save_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup closes before validation, so an empty field ends with a toast and no
				// saved change.
				popupWindow.dismiss();
				String ssid = et_ssid.getText().toString();
				String password = et_password.getText().toString();
				String ip = et_ip.getText().toString();
				if (ssid == null || ssid.length() <= 0 || password == null
						|| password.length() <= 0 || ip == null
						|| ip.length() <= 0) {
					Toast.makeText(ControlActivity.this.getApplication(),
							"input error", Toast.LENGTH_SHORT).show();
					return;
				}
				// Values are trimmed on save, but the emptiness check above ran on the untrimmed
				// text.
				SharedPre.Sharedsave(ControlActivity.this, "shared_ssid",
						ssid.trim());
				SharedPre.Sharedsave(ControlActivity.this, "shared_password",
						password.trim());
				SharedPre.Sharedsave(ControlActivity.this,
						"shared_local_ip", ip.trim());
				Toast.makeText(ControlActivity.this.getApplication(),
						"Set Success", Toast.LENGTH_SHORT).show();

			}
		});

		cancel_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				popupWindow.dismiss();
			}
		});
	}

	/**
	 * Opening the options menu shows the SSID popup instead of a menu. Returning true keeps the
	 * menu callback active.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		openSetSSIDPopupwin();

		return true;
	}

	/**
	 * Handles the click-registered views. For the time fields, a tap highlights the field, selects
	 * it for the up/down buttons and restarts the three-second timer.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.light_in_id:
			buttonStatus = 4;
			sendDataToDevice();
			break;
		case R.id.light_out_id:
			buttonStatus = 3;
			sendDataToDevice();
			break;
		// Swaps the shown unit by converting the number through HexUtil and switching the suffix.
		// Any text that does not end in endC is treated as Fahrenheit. It then reports code 8, and
		// getDataFromUI reads the new suffix to set temperature bit 0.
		case R.id.temp_change_id:
			try {
				String temp = temp_id.getText().toString();
				if (temp.endsWith(endC)) {
					String tempStr = temp.substring(0, temp.length() - 1);
					temp_id.setText(String.valueOf(HexUtil
							.centigrade2Fahrenheit(Double.parseDouble(tempStr),
									0)) + endF);
				} else {
					String tempStr = temp.substring(0, temp.length() - 1);
					temp_id.setText(String.valueOf(HexUtil
							.fahrenheit2Centigrade(Double.parseDouble(tempStr),
									0)) + endC);
				}
				buttonStatus = 8;
				sendDataToDevice();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.time_hour_id:
			this.time_hour_id.setBackgroundResource(R.drawable.number_bg_checked);
			this.time_min_id
					.setBackgroundResource(R.drawable.number_bg_default);
			if (mc != null) {
				mc.cancel();
			} else {
				mc = new MyCount(3000, 3000);
			}
			mc.start();
			CHECK_CURRENT = CHECK_HOUR;
			break;
		case R.id.time_min_id:
			this.time_min_id.setBackgroundResource(R.drawable.number_bg_checked);
			this.time_hour_id
					.setBackgroundResource(R.drawable.number_bg_default);
			if (mc != null) {
				mc.cancel();
			} else {
				mc = new MyCount(3000, 3000);
			}
			mc.start();
			CHECK_CURRENT = CHECK_MIN;
			break;
		// The number is not stepped here. It is only clamped at 0 and zero-padded (for example "7"
		// becomes "07"), and the step itself is conveyed to the device by code 12 or 10.
		case R.id.min_down_id:
			this.setNumberBackgroundResource();
			try {
				if (CHECK_CURRENT == CHECK_NULL) {
					Toast.makeText(this.getApplicationContext(),
							"Please first check hour or min", Toast.LENGTH_SHORT)
							.show();
				} else if (CHECK_CURRENT == CHECK_HOUR) {
					String time_hour = time_hour_id.getText().toString().trim();
					// Strips one leading zero, so "07" becomes "7" and "00" becomes "0".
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
					// reset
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
		// Clamps hour at 99 or minute at 59 and sends code 11 or 9. The other field is parsed too,
		// so malformed text there throws into the catch and nothing is sent.
		case R.id.min_up_id:
			this.setNumberBackgroundResource();
			try {
				if (CHECK_CURRENT == CHECK_NULL) {
					Toast.makeText(this.getApplicationContext(),
							"Please first check hour or min", Toast.LENGTH_SHORT)
							.show();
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
					Integer.parseInt(time_min_down);

					if (time_hour_int >= 99) {
						time_hour_int = 99;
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
					Integer.parseInt(time_hour);

					if (time_min_int_down >= 59) {
						time_min_int_down = 59;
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
		// Clamps the shown temperature at 0, keeps its unit and sends code 7. Parsing drops the
		// last char and trims, so "25 ℉" yields 25.
		case R.id.temp_down_id:
			try {
				String temp = temp_id.getText().toString().trim();
				String strTemp = temp.substring(0, temp.length() - 1).trim();
				int intTemp = Integer.parseInt(strTemp);
				if (intTemp <= 0) {
					intTemp = 0;
				}
				setTemp(intTemp, temp);

				// Converting to hex text and back returns the same value for any non-negative int,
				// for example 25 to "19" to 25. getDataFromUI recomputes this field before the
				// frame is built.
				tempSetInt = Integer.parseInt(Integer.toHexString(intTemp), 16);
				buttonStatus = 7;
				sendDataToDevice();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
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
		case R.id.power_turn_id:
			buttonStatus = 1;
			sendDataToDevice();
			break;
		case R.id.set_to_device_id:
			// Feeds a fixed frame straight into displayData, bypassing lT and display().
			displayData("550b6f2a170508f8c080aa");
			break;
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
		case R.id.back_btn:
			isDisplay = false;
			setColorLay.setVisibility(View.GONE);
			top_rl.setVisibility(View.VISIBLE);
			break;
		case R.id.info_id:
			Intent x = new Intent(ControlActivity.this, MenuActivity.class);
			startActivity(x);
			break;
		// Toggles the front link between the tag values "on" and "off". Switching it on copies the
		// right bar's position to the left bar and sends a front frame, so both sides start equal.
		case R.id.fornt_id:
			String tag = (String) fornt_id.getTag();
			if (tag.equals("on")) {
				fornt_id.setImageResource(R.drawable.front_left_off);
				fornt_id.setTag("off");
			} else if (tag.equals("off")) {
				fornt_id.setImageResource(R.drawable.front_left_on);
				fornt_id.setTag("on");
				seekbar_left.setProgress(seekbar_right.getProgress());

				this.sendFrontDataToDevice();
			}
			break;
		// Leaves for the device list screen matching Common.AP and closes this screen.
		case R.id.set_id:
			if (Common.AP) {
				startActivity(new Intent(ControlActivity.this,
						DeviceMainActivity.class));
			} else {
				startActivity(new Intent(ControlActivity.this,
						DeviceMainClientActivity.class));
			}
			finish();
			break;
		case R.id.setting_id:
			openSetSSIDPopupwin();
			break;
		default:
			break;
		}
	}

	private void setReservations() {
		try {
			sendDataToDevice();
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Stores the preset index that getDataFromUI puts in byte 6, then sends. Exceptions, including
	 * a send before the service is bound, are printed instead of propagating.
	 */
	private void setColorStatus(int currentColor) {
		currentColorIndex = currentColor;
		try {
			this.sendDataToDevice();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the temperature text with intTemp. It keeps endC if the old text ended in it and
	 * otherwise uses endF.
	 */
	public void setTemp(int intTemp, String oldTemp) {
		if (oldTemp.endsWith(endC)) {
			temp_id.setText(String.valueOf(intTemp) + endC);
		} else {
			temp_id.setText(String.valueOf(intTemp) + endF);
		}
	}

	/**
	 * One-shot three-second timer. Its finish clears both time highlights and sets the edit target
	 * back to minutes.
	 */
	class MyCount extends CountDownTimer {

		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {

			time_hour_id.setBackgroundResource(R.drawable.number_bg_default);
			time_min_id.setBackgroundResource(R.drawable.number_bg_default);
			CHECK_CURRENT = CHECK_MIN;
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}
	}

	/**
	 * Only the drawable id is applied, as set_id's background. The text argument is not shown
	 * anywhere.
	 */
	private void updateConnectionState(String resource, final int id) {
		runOnUiThread(new Runnable() {
			public void run() {
				set_id.setBackgroundResource(id);
			}
		});
	}

	/**
	 * Converts the hex text to unsigned bytes, sums every byte except the first and the last two,
	 * and accepts a frame only when its start and end markers match, byte 1 equals the byte count,
	 * and the reduced sum equals the second-to-last byte. A 0x55..0xaa frame updates the status
	 * views, a 0x56..0xa9 frame updates the RGB bars, and a 0x57..0xa8 frame updates the front
	 * bars.
	 */
	private void displayData(final String data) {
		if (data != null) {
			byte[] deviceData = HexUtil.HexString2Bytes(data);
			receiveDeviceData = new int[deviceData.length];
			int total = 0;
			int totalLength = 0;
			for (int i = 0; i < receiveDeviceData.length; i++) {
				receiveDeviceData[i] = deviceData[i] & 0xFF;
				if (i != 0 && i != receiveDeviceData.length - 1
						&& i != receiveDeviceData.length - 2) {
					total += receiveDeviceData[i];
				}
			}

			if (receiveDeviceData.length > 2) {
				// 长度
				totalLength = Integer.valueOf(
						Integer.toHexString(receiveDeviceData[1]), 16);
			}
			// A sum needing more than two hex digits is reduced by passing its last two hex digit
			// chars to HexUtil.uniteBytes and masking to 0..255. For example, 640 is "280", so '8'
			// and '0' are used. A sum up to 0xff is compared as is.
			char[] totalArray = Integer.toHexString(total).toCharArray();// 变成16进制
			if (totalArray.length > 2) {
				total = (HexUtil.uniteBytes((byte) totalArray[totalArray.length - 2], (byte) totalArray[totalArray.length - 1])) & 0xFF;
			}
			if (receiveDeviceData[0] == 0x55
					&& receiveDeviceData[receiveDeviceData.length - 1] == 0xaa
					&& deviceData.length == totalLength
					&& total == receiveDeviceData[receiveDeviceData.length - 2]) {

				// Status frame layout: byte 2 is set temperature, byte 3 ev temperature, byte 5
				// hour, byte 4 minute, byte 6 color, byte 7 control bits, byte 8 temperature bits,
				// and byte 12 heart when the frame is longer than 12 bytes.
				final int setTemp = Integer.valueOf(
						Integer.toHexString(receiveDeviceData[2]), 16);
				final int evTemp = Integer.valueOf(
						Integer.toHexString(receiveDeviceData[3]), 16);
				final int hour = Integer.valueOf(
						Integer.toHexString(receiveDeviceData[5]), 16);
				final int min = Integer.valueOf(
						Integer.toHexString(receiveDeviceData[4]), 16);

				final int colorStatus = Integer.valueOf(
						Integer.toHexString(receiveDeviceData[6]), 16);
				final int controlStatus = Integer.valueOf(
						Integer.toHexString(receiveDeviceData[7]), 16);
				int tempStatus = Integer.valueOf(
						Integer.toHexString(receiveDeviceData[8]), 16);
				int heart = 0;
				if (receiveDeviceData.length > 12) {
					heart = Integer.valueOf(
							Integer.toHexString(receiveDeviceData[12]), 16);
				}
				final int heart_val = heart;

				tempSetInt = receiveDeviceData[2];
				tempEvInt = receiveDeviceData[3];
				hourInt = receiveDeviceData[4];
				minInt = receiveDeviceData[5];
				colorSatus = receiveDeviceData[6];

				// Pads the binary text to eight chars so index 0 is the top bit. For example,
				// control 0x58 is "1011000", which becomes "01011000": index 1 (power), 3
				// (light_out) and 4 (light_in) are '1' and index 5 (reservation) is '0'.
				char[] controlStatusArrayTemp = Integer.toBinaryString(
						controlStatus).toCharArray();
				char[] tempStatusArrayTemp = Integer
						.toBinaryString(tempStatus).toCharArray();
				if (controlStatusArrayTemp.length < 8) {
					String addChar = "";
					for (int i = 0; i < 8 - controlStatusArrayTemp.length; i++) {
						addChar = addChar + "0";
					}
					controlStatusArrayTemp = (addChar + Integer
							.toBinaryString(controlStatus)).toCharArray();
				}
				if (tempStatusArrayTemp.length < 8) {
					String addChar = "";
					for (int i = 0; i < 8 - tempStatusArrayTemp.length; i++) {
						addChar = addChar + "0";
					}
					tempStatusArrayTemp = (addChar + Integer
							.toBinaryString(tempStatus)).toCharArray();
				}

				final char[] tempStatusArray = tempStatusArrayTemp;
				// Saved so the next send reuses the device's bits and changes only those the UI
				// controls.
				myRevControlStatus = controlStatusArrayTemp;
				myRevTempStatus = tempStatusArrayTemp;
				final char[] controlStatusArray = controlStatusArrayTemp;
				for (int i = 0; i < controlStatusArray.length; i++) {
					System.out.println("------" + controlStatusArray[i]);
				}
				runOnUiThread(new Runnable() {
					public void run() {
						// Values outside 0..8 would overrun colorArray, so they leave the color
						// untouched. Reaching 8 straight after 7 opens the custom color panel.
						if (colorStatus >= 0 && colorStatus <= 8) {
							color_id.setBackgroundResource(colorArray[colorStatus]);
							if (lastColorStatus == 7 && colorStatus == 8) {
								isDisplay = true;
							}
							lastColorStatus = colorStatus;
							currentColorStatus = colorStatus;

						}
						if (hour >= 0 && hour <= 99) {
							if (hour < 10) {
								time_hour_id.setText("0" + hour);
							} else {
								time_hour_id.setText("" + hour);
							}
						}
						if (min >= 0 && min <= 60) {
							if (min < 10) {
								time_min_id.setText("0" + min);
							} else {
								time_min_id.setText("" + min);
							}
						}
						String oldTemp = temp_id.getText().toString();
						int displaytemp = 0;
						// Temperature bit index 1 picks the displayed value, '0' for the set
						// temperature and '1' for the ev temperature. The value is treated as
						// Fahrenheit and converted when the label shows Celsius.
						if (tempStatusArray[1] == '0') {
							displaytemp = setTemp;
						} else if (tempStatusArray[1] == '1') {
							displaytemp = evTemp;

						}
						if (oldTemp.endsWith(endC)) {
							temp_id.setText(String.valueOf(HexUtil
									.fahrenheit2Centigrade(displaytemp, 0))
									+ endC);
						} else {
							temp_id.setText(String.valueOf(displaytemp) + endF);
						}

						if (controlStatusArray[1] == '1') {
							power_turn_id.setChecked(true);
						} else {
							power_turn_id.setChecked(false);
						}

						if (controlStatusArray[3] == '1') {
							light_out_id.setChecked(true);
						} else {
							light_out_id.setChecked(false);
						}

						if (controlStatusArray[4] == '1') {
							light_in_id.setChecked(true);
						} else {
							light_in_id.setChecked(false);
						}
						if (controlStatusArray[5] == '1') {
							reservation_id
									.setBackgroundResource(R.drawable.reservation_open);
						} else {
							reservation_id
									.setBackgroundResource(R.drawable.reservation_close);
						}

						String temp = temp_id.getText().toString();
						// Temperature bit index 0 then forces the label's unit, '1' for Celsius
						// and '0' for Fahrenheit, converting the number already shown if the
						// suffix differs.
						if (tempStatusArray[0] == '1') {
							if (temp.endsWith(endF)) {
								String tempStr = temp.substring(0,
										temp.length() - 1);
								temp_id.setText(String
										.valueOf(HexUtil
												.fahrenheit2Centigrade(
														Double.parseDouble(tempStr),
														0)) + endC);
							}
						} else if (tempStatusArray[0] == '0') {
							if (temp.endsWith(endC)) {
								String tempStr = temp.substring(0,
										temp.length() - 1);
								temp_id.setText(String
										.valueOf(HexUtil
												.centigrade2Fahrenheit(
														Double.parseDouble(tempStr),
														0)) + endF);
							}
						}

						if (isDisplay) {
							setColorLay.setVisibility(View.VISIBLE);
							top_rl.setVisibility(View.GONE);
						}
						// Shows the raw accepted frame text, and clears the button code because
						// the device has answered.
						connect_status_id.setText(data);
						buttonStatus = 0;

						// A heart value of 0 hides the layout and shows "--", 1 shows the layout
						// with its text unchanged, and values above 10 are shown as the number.
						// Values from 2 to 10 leave the display as it was.
						if (heart_val == 0) {
							heart_txt.setText("--");
							heart_lay.setVisibility(View.INVISIBLE);
						} else if (heart_val == 1) {
							heart_lay.setVisibility(View.VISIBLE);
						} else if (heart_val > 10) {
							heart_txt.setText(heart_val + "");
							heart_lay.setVisibility(View.VISIBLE);
						}
					}
				});

			} else if (receiveDeviceData[0] == 0x56
					&& receiveDeviceData[receiveDeviceData.length - 1] == 0xa9
					&& deviceData.length == totalLength
					&& total == receiveDeviceData[receiveDeviceData.length - 2]) {

				// An RGB frame carries red, green and blue in bytes 2 to 4. Setting progress from
				// code reports fromUser false and does not trigger onStopTrackingTouch, so these
				// values are not sent back.
				final int r = Integer.valueOf(
						Integer.toHexString(receiveDeviceData[2]), 16);
				final int g = Integer.valueOf(
						Integer.toHexString(receiveDeviceData[3]), 16);
				final int b = Integer.valueOf(
						Integer.toHexString(receiveDeviceData[4]), 16);

				runOnUiThread(new Runnable() {
					public void run() {
						color_r_seekBar.setProgress(r);
						color_g_seekBar.setProgress(g);
						color_b_seekBar.setProgress(b);
						colorImageView_id.setRGB(r, g, b);
					}
				});

			} else if (receiveDeviceData[0] == 0x57
					&& receiveDeviceData[receiveDeviceData.length - 1] == 0xa8
					&& deviceData.length == totalLength
					&& total == receiveDeviceData[receiveDeviceData.length - 2]) {

				// A front frame carries right in byte 2 and left in byte 3. Both bars are set from
				// code, so onProgressChanged does not mirror them.
				final int right = Integer.valueOf(
						Integer.toHexString(receiveDeviceData[2]), 16);
				final int left = Integer.valueOf(
						Integer.toHexString(receiveDeviceData[3]), 16);

				runOnUiThread(new Runnable() {
					public void run() {
						seekbar_left.setProgress(left);
						seekbar_right.setProgress(right);
					}
				});
			}
		}
	}

	/**
	 * Fills the outbound fields from the views and the last received bits. With no status frame
	 * received yet, both bit arrays default to all '1'. The UI then overwrites control bits 1, 3
	 * and 4 from the CheckBoxes and temperature bit 0 from the unit suffix.
	 */
	public void getDataFromUI() {
		if (myRevControlStatus == null || myRevControlStatus.length <= 0) {
			mySendControlStatus = new char[8];
			for (int i = 0; i < mySendControlStatus.length; i++) {
				mySendControlStatus[i] = '1';
			}
		} else {
			mySendControlStatus = myRevControlStatus;
		}

		if (this.power_turn_id.isChecked()) {
			mySendControlStatus[1] = '1';
		} else {
			mySendControlStatus[1] = '0';
		}

		if (this.light_out_id.isChecked()) {
			mySendControlStatus[3] = '1';
		} else {
			mySendControlStatus[3] = '0';
		}

		if (this.light_in_id.isChecked()) {
			mySendControlStatus[4] = '1';
		} else {
			mySendControlStatus[4] = '0';
		}

		if (myRevTempStatus == null || myRevControlStatus.length <= 0) {
			mySendTempStatus = new char[8];
			for (int i = 0; i < 8; i++) {
				mySendTempStatus[i] = '1';
			}
		} else {
			mySendTempStatus = myRevTempStatus;
		}

		// HexUtil.binaryString2hexString turns the eight bit chars into hex text, which is parsed
		// base 16 into the byte value.
		contralStatus = Integer.valueOf(
				HexUtil.binaryString2hexString(String.valueOf(mySendControlStatus)),
				16);
		colorSatus = HexUtil.StringToInt(currentColorIndex + "");

		String temp = temp_id.getText().toString();
		String strTemp = temp.substring(0, temp.length() - 1).trim();
		int intTemp = Integer.parseInt(strTemp);
		// The device takes Fahrenheit, so a Celsius label is converted before sending, and bit
		// index 0 is set to mark it.
		if (temp.endsWith(endC)) {
			tempSetInt = Integer.parseInt(Integer.toHexString(HexUtil
					.centigrade2Fahrenheit(intTemp, 0)), 16);
			mySendTempStatus[0] = '1';
		} else {
			tempSetInt = Integer.parseInt(Integer.toHexString(intTemp), 16);
			mySendTempStatus[0] = '0';
		}

		// Hour and minute text lose one leading zero before parsing, and the hex round trip leaves
		// the number unchanged. Text that is not a number throws out of this method into the
		// caller.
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
	 * Builds the 12-byte command frame: 0x65, the length 0x0c, nine data bytes ending with
	 * buttonStatus, a checksum over bytes 1 to 9, and 0x9a. Model 0 sends the bytes without an
	 * address; any other model sends them to clientIp.
	 */
	private void sendDataToDevice() {
		getDataFromUI();
		int[] vcode = new int[12];
		vcode[0] = 0x65;
		vcode[1] = 0x0c;
		vcode[2] = tempSetInt;
		vcode[3] = tempEvInt;
		vcode[4] = minInt;
		vcode[5] = hourInt;
		vcode[6] = colorSatus;
		vcode[7] = contralStatus;
		vcode[8] = Integer.valueOf(
				HexUtil.binaryString2hexString(String.valueOf(mySendTempStatus)),
				16);
		vcode[9] = buttonStatus;
		// Same reduction as in displayData. For example, a sum of 500 is "1f4", so 'f' and '4' go
		// to HexUtil.uniteBytes, while a sum of 200 is stored directly.
		int total = vcode[1] + vcode[2] + vcode[3] + vcode[4] + vcode[5]
				+ vcode[6] + vcode[7] + vcode[8] + vcode[9];// 计算数据总和
		char[] totalArray = Integer.toHexString(total).toCharArray();// 变成16进制
		if (totalArray.length > 2) {
			vcode[10] = (HexUtil.uniteBytes((byte) totalArray[totalArray.length - 2],
					(byte) totalArray[totalArray.length - 1])) & 0xFF;
		} else {
			vcode[10] = total;
		}
		vcode[11] = 0x9a;
		byte[] buffer = new byte[vcode.length];
		for (int i = 0; i < buffer.length; i++) {
			// The byte cast keeps the low eight bits, so values from 128 to 255 become negative
			// Java bytes with the same bit pattern.
			buffer[i] = (byte) vcode[i];
		}

		if (mBluetoothLeService.getCurrentModel() == 0) {
			mBluetoothLeService.sendData(buffer);
		} else {
			mBluetoothLeService.sendData(buffer, clientIp);
		}
	}

	/**
	 * Builds the six-byte front frame: 0x67, length 0x06, right, left, a checksum over bytes 1 to
	 * 3, and 0x98. It reads both bars' current progress, and the routing by model matches
	 * sendDataToDevice.
	 */
	private boolean sendFrontDataToDevice() {
		int left = HexUtil.StringToInt(seekbar_left.getProgress() + "");
		int right = HexUtil.StringToInt(seekbar_right.getProgress() + "");
		int[] vcode = new int[6];
		vcode[0] = 0x67;
		vcode[1] = 0x06;
		vcode[2] = right;
		vcode[3] = left;
		int total = vcode[1] + vcode[2] + vcode[3];// 计算数据总和
		char[] totalArray = Integer.toHexString(total).toCharArray();// 变成16进制
		if (totalArray.length > 2) {
			vcode[4] = (HexUtil.uniteBytes((byte) totalArray[totalArray.length - 2],
					(byte) totalArray[totalArray.length - 1])) & 0xFF;
		} else {
			vcode[4] = total;
		}
		vcode[5] = 0x98;
		byte[] buffer = new byte[vcode.length];
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = (byte) vcode[i];
		}
		if (mBluetoothLeService.getCurrentModel() == 0) {
			mBluetoothLeService.sendData(buffer);
		} else {
			mBluetoothLeService.sendData(buffer, clientIp);
		}
		return true;
	}

	/**
	 * Builds the seven-byte color frame: 0x66, length 0x07, red, green, blue, a checksum over
	 * bytes 1 to 4, and 0x99. The preview view is updated before sending, so it changes even if
	 * the send then fails.
	 */
	private boolean sendColorDataToDevice() {

		int r = HexUtil.StringToInt(this.color_r_seekBar.getProgress() + "");
		int g = HexUtil.StringToInt(this.color_g_seekBar.getProgress() + "");
		int b = HexUtil.StringToInt(this.color_b_seekBar.getProgress() + "");
		int[] vcode = new int[7];
		vcode[0] = 0x66;
		vcode[1] = 0x07;
		vcode[2] = r;
		vcode[3] = g;
		vcode[4] = b;
		int total = vcode[1] + vcode[2] + vcode[3] + vcode[4];// 计算数据总和
		char[] totalArray = Integer.toHexString(total).toCharArray();// 变成16进制
		if (totalArray.length > 2) {
			vcode[5] = (HexUtil.uniteBytes((byte) totalArray[totalArray.length - 2],
					(byte) totalArray[totalArray.length - 1])) & 0xFF;
		} else {
			vcode[5] = total;
		}
		vcode[6] = 0x99;
		byte[] buffer = new byte[vcode.length];
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = (byte) vcode[i];
		}
		System.out.println();
		System.out.println("发送彩灯数据");
		this.colorImageView_id.setRGB(this.color_r_seekBar.getProgress(),
				this.color_g_seekBar.getProgress(),
				this.color_b_seekBar.getProgress());
		if (mBluetoothLeService.getCurrentModel() == 0) {
			mBluetoothLeService.sendData(buffer);
		} else {
			mBluetoothLeService.sendData(buffer, clientIp);
		}
		return true;
	}

	/**
	 * Calls display() repeatedly until onDestroy clears isrunning. Each call blocks on lT, so the
	 * thread sleeps while no tokens arrive.
	 */
	private class DisplayThread extends Thread {
		public DisplayThread() {
		}

		@Override
		public void run() {
			while (isrunning) {
				display();
			}
		}
	}

	DisplayThread displayThread;

	/**
	 * Subscribes to four service actions. mGattUpdateReceiver acts on the connected and
	 * disconnected actions.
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
	 * Redraws the highlight from CHECK_CURRENT. Any other value leaves both backgrounds unchanged.
	 */
	private void setNumberBackgroundResource() {
		if (CHECK_CURRENT == CHECK_MIN) {
			this.time_hour_id.setBackgroundResource(R.drawable.number_bg_default);
			this.time_min_id.setBackgroundResource(R.drawable.number_bg_checked);
		} else if (CHECK_CURRENT == CHECK_HOUR) {
			this.time_hour_id.setBackgroundResource(R.drawable.number_bg_checked);
			this.time_min_id
					.setBackgroundResource(R.drawable.number_bg_default);
		}
	}

	/**
	 * While the front link tag is "on", a user drag on one bar moves the other to the same value.
	 * setProgress from code reports fromUser false, so the mirrored bar does not echo back.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		switch (seekBar.getId()) {
		case R.id.seekbar_right:
			System.out.println("seekbar_right=" + fromUser);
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
		default:
			break;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	/**
	 * Frames are sent when the finger lifts, not on each progress step, so one drag sends a single
	 * front or color frame.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		switch (seekBar.getId()) {
		case R.id.seekbar_right:
			this.sendFrontDataToDevice();

			break;
		case R.id.seekbar_left:
			this.sendFrontDataToDevice();

			break;
		case R.id.color_r_seekBar:
			this.sendColorDataToDevice();

			break;
		case R.id.color_g_seekBar:
			this.sendColorDataToDevice();

			break;
		case R.id.color_b_seekBar:
			this.sendColorDataToDevice();

			break;
		default:
			break;
		}
	}

	/**
	 * Consumes every touch on the registered views and returns true. A press sends a frame with
	 * that control's button code, and the release sends one with code 0. The time and temperature
	 * steppers also re-clamp the shown number and restart the highlight timer on both edges.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		// Resends the last received color index with code 5 on press and code 0 on release.
		case R.id.color_id:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				vibrator.vibrate(200);
				buttonStatus = 5;
				setColorStatus(currentColorStatus);
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				buttonStatus = 0;
				setColorStatus(currentColorStatus);
			}
			break;
		case R.id.reservation_id:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				vibrator.vibrate(200);
				buttonStatus = 15;
				setReservations();
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				buttonStatus = 0;
				setReservations();
			}
			break;
		case R.id.light_in_id:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				vibrator.vibrate(200);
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
				vibrator.vibrate(200);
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
				vibrator.vibrate(200);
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
		case R.id.temp_id:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				vibrator.vibrate(200);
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
		case R.id.min_down_id:
			// The press path matches the min_down click case: clamp at 0, zero-pad, send code 12
			// for hour or 10 for minute, and restart the timer.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				vibrator.vibrate(vibrator_time);
				setNumberBackgroundResource();
				try {
					if (CHECK_CURRENT == CHECK_NULL) {
						Toast.makeText(this.getApplicationContext(),
								"Please first check hour or min",
								Toast.LENGTH_SHORT).show();
					} else if (CHECK_CURRENT == CHECK_HOUR) {
						String time_hour = time_hour_id.getText().toString().trim();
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
			}
			// On release the same clamp runs again and the frame carries code 0.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				setNumberBackgroundResource();
				try {
					if (CHECK_CURRENT == CHECK_NULL) {
						Toast.makeText(this.getApplicationContext(),
								"Please first check hour or min",
								Toast.LENGTH_SHORT).show();
					} else if (CHECK_CURRENT == CHECK_HOUR) {
						String time_hour = time_hour_id.getText().toString().trim();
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
		case R.id.min_up_id:
			// On press, hour is clamped at 99 and sent with code 11, or minute is clamped at 59
			// and sent with code 9. The other field is parsed only so malformed text aborts before
			// sending.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				vibrator.vibrate(200);
				setNumberBackgroundResource();
				try {
					if (CHECK_CURRENT == CHECK_NULL) {
						Toast.makeText(this.getApplicationContext(),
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
						Integer.parseInt(time_min_down);

						if (time_hour_int >= 99) {
							time_hour_int = 99;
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

						if (time_hour_int == 99 && time_min_int_down == 0) {
							time_min_int_down = 0;
						} else if (time_min_int_down >= 59) {
							time_min_int_down = 59;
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
			// The release repeats the clamps and sends code 0 with the same selection.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				setNumberBackgroundResource();
				try {
					if (CHECK_CURRENT == CHECK_NULL) {
						Toast.makeText(this.getApplicationContext(),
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
						Integer.parseInt(time_min_down);

						if (time_hour_int >= 99) {
							time_hour_int = 99;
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

						if (time_hour_int == 99 && time_min_int_down == 0) {
							time_min_int_down = 0;
						} else if (time_min_int_down >= 59) {
							time_min_int_down = 59;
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
		case R.id.temp_down_id:
			// Both edges re-read the label, clamp at 0 and rewrite it in its current unit. The
			// press sends code 7 and the release sends code 0.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				vibrator.vibrate(200);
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
			// Like temp_down_id but without the lower clamp. The press sends code 6.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				vibrator.vibrate(200);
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
		case R.id.power_turn_id:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				vibrator.vibrate(200);
				buttonStatus = 1;
				sendDataToDevice();
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				buttonStatus = 0;
				sendDataToDevice();
			}
			break;
		// Each preset sends code 5 with its own index on press and code 0 with the same index on
		// release. setColorStatus stores the index first, so currentColorIndex follows the last
		// preset touched.
		case R.id.color_id_g:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				vibrator.vibrate(200);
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
				vibrator.vibrate(200);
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
				vibrator.vibrate(200);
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
				vibrator.vibrate(200);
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
				vibrator.vibrate(200);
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
				vibrator.vibrate(200);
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
				vibrator.vibrate(200);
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
				vibrator.vibrate(200);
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
				vibrator.vibrate(200);
				buttonStatus = 5;
				setColorStatus(8);
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				buttonStatus = 0;
				setColorStatus(8);
			}
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Logs a numbered listing of the current scan results on each broadcast it receives. It does
	 * not fill the field list, because the local array shadows it.
	 */
	class WifiReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			StringBuilder sb = new StringBuilder();
			wifiList = mainWifi.getScanResults();

			String[] list = new String[wifiList.size()];
			for (int i = 0; i < wifiList.size(); i++) {
				sb.append(new Integer(i + 1).toString() + ".");
				sb.append((wifiList.get(i)).toString());
				sb.append("\n\n");
				list[i] = ((wifiList.get(i))).toString();
			}
			System.out.println(sb.toString());
		}
	}

	/**
	 * Toggles between two modes. Turning on requires a saved SSID. It then sends the text
	 * "{S,P,I,60000}" built from the saved SSID, password and local IP, where a missing password
	 * or IP is appended as the text null. After either branch the service model flips between 0
	 * and 1, but the early return for a missing SSID leaves it unchanged.
	 */
	private OnClickListener CreateClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (serverRuning) {
				serverRuning = false;
				ap_id.setText("AP模式");
			} else {
				String ssid = SharedPre.SharedExtract(ControlActivity.this,
						"shared_ssid");
				String password = SharedPre.SharedExtract(
						ControlActivity.this, "shared_password");
				String ip = SharedPre.SharedExtract(ControlActivity.this,
						"shared_local_ip");
				if (ssid == null) {
					Toast.makeText(getApplication(), "Please set ssid and password first",
							Toast.LENGTH_SHORT).show();
					return;
				}
				String port = "60000";

				StringBuffer sb = new StringBuffer();
				sb.append("{");
				sb.append(ssid + ",");
				sb.append(password + ",");
				sb.append(ip + ",");
				sb.append(port);
				sb.append("}");
				mBluetoothLeService.sendData(sb.toString());

				serverRuning = true;
				ap_id.setText("Client模式");
			}
			if (mBluetoothLeService.getCurrentModel() == 1) {
				mBluetoothLeService.setCurrentModel(0);
			} else if (mBluetoothLeService.getCurrentModel() == 0) {
				mBluetoothLeService.setCurrentModel(1);
			}
		}
	};

	/**
	 * Toggle state of the ap_id button. It starts false, so the first press sends the saved
	 * credentials.
	 */
	private boolean serverRuning = false;
}
