/*
 * Lists nearby device access points and saved devices in a grid, and walks the phone through a
 * two-stage hookup. First it joins a device's own Wi-Fi network and sends it the saved network
 * credentials over TCP. Then it rejoins the saved network and opens ControlActivity for a chosen
 * device's IP. The static `current` mode decides what getData shows and what a grid tap does.
 * Wi-Fi broadcasts, the MyCount timeout and the two start flags join the asynchronous connect
 * steps, and mCommonHandler carries worker-thread results back to the UI thread.
 */
package com.evbero.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evbero.bean.ApBean;
import com.evbero.bean.Common;
import com.evbero.bean.ConnedDeviceDB;
import com.evbero.bean.DeviceAdapter;
import com.evbero.bean.DeviceBean;
import com.evbero.bean.SettingDeviceDB;
import com.evbero.util.SharedPre;
import com.evbero.util.WakeLocker;
import com.evbero.util.WifiAdmin;
import com.evbero.wifi.R;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

public class DeviceMainClientActivity extends Activity {

	// 显示数据
	public static final int DISPLAY = 0;
	/**
	 * Builds and adds Wi-Fi configurations; used by the grid tap, setDevice and connWIFIThread to
	 * switch networks.
	 */
	private WifiAdmin wifiAdmin;

	/**
	 * Static and overwritten by getLocalIpAddress; sendData, the credentials popup and its save
	 * handler each use their own local ip variable instead of this field.
	 */
	private static String ip = "192.168.1.4";
	private static WifiManager.MulticastLock lock;
	private WifiManager mWifi;

	private GridView gridview;
	private RelativeLayout gridview_lay, scrollView_tips_lay;
	private Button gridview_close, scrollView_tips_close;
	private ScrollView scrollView_tips;
	private Button search_btn, set_device_btn, instructions_btn, set_btn;
	private ProgressDialog progressDialog;
	private PopupWindow popupWindow;
	DeviceAdapter deviceAdapter;
	ConnedDeviceDB deviceDB;
	Context context;
	private ArrayList<DeviceBean> deviceList;

	/**
	 * Mode values: current_setting (0) lists device access points found by getWifiInfo, and
	 * current_connect (1) lists devices from ConnedDeviceDB. Being static, the mode outlives this
	 * activity instance. Its initial value 0 equals current_setting until onCreate switches it.
	 */
	public static int current = 0, current_setting = 0, current_connect = 1;

	private ImageView image_id;

	private String WifiMac;

	/**
	 * Last tapped grid entry. setDevice, the network receiver and handler case 5 all read it, so
	 * they only make sense after a tap has set it.
	 */
	private DeviceBean OnItemClickDeviceBean;

	private TextView tips;
	/**
	 * One reusable timeout shared by both connect paths. It is created lazily by whichever path
	 * runs first and then cancelled and restarted on every later attempt.
	 */
	private MyCount mc;// 20秒自动挂断
	/**
	 * Parallel arrays for the SSID spinner. Index 0 is the "Please Select" placeholder, and each
	 * listtype entry is the security type string for the SSID at the same index.
	 */
	private String[] list, listtype;
	private List<ScanResult> wifiList;// wifi设置
	private String btMac;
	SettingDeviceDB settingDeviceDB;
	String area = "1";

	private volatile boolean isRuning = false;
	MulticastSocket ms_r = null;
	/**
	 * Device access points found by the last getWifiInfo scan; getData shows them in setting mode.
	 */
	private ArrayList<DeviceBean> settingDeviceBeans = new ArrayList<DeviceBean>();

	/**
	 * Builds the screen, wires the buttons, fills ConnedDeviceDB from UdpService.localIps, starts
	 * and binds UdpService, and prepares the network receiver that onResume registers.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.device_client_main);

		tips = (TextView) findViewById(R.id.tips);
		// The instructions are HTML, rendered by Html.fromHtml into the tips view, which the
		// movement method below makes scrollable.
		String html = "<html>" + "<head>" + "<title></title>" + "</head>"
				+ "<body>"
				+ "<p>To control your sauna through the <font color=\"#AA671E\"><i>Warmhaven Remote</i></font>, please follow the steps below:</p>"
				+ "<p>  Initial Setup:  This step is performed once to connect your Tablet or Smartphone to the sauna:</p>"
				+ "<p>1)  Click \"Step One: Wi-Fi Setup\" below and select your Wi-Fi SSID and enter "
				+ " your Wi-Fi password.  ** After setting up your Wi-Fi, please wait one minute before continuing on to Step Two **</p>"
				+ "<p>2)  Next, click \"Step Two: Setup My Saunas\" to show your available saunas.  It may take up to one minute to for your available saunas to appear.  A sauna icon will appear on the screen for each available sauna.  Press the icon for the sauna you would like to setup.  Wait for the \"Setup Successful\" message to appear before configuring additional saunas. ** This may take up to two minutes ** </p>"
				+ "<p>3)  Once your saunas are configured, press \"Access My Saunas\".  You will see your available saunas with a green dot in the upper right corner of the sauna icon.  It may take up to two minutes for the green dot to appear.  Press the icon of the sauna you would like to connect to. </p>"
				+ "<p>4)  On the main sauna control screen, the \"Setup\" icon will turn green when your sauna is connected.</p>"
				+ "<p>5)  To select another sauna to control, press \"Access My Saunas\" from the Setup screen.</p>"
				+ "</body>" + "</html>";

		tips.setMovementMethod(ScrollingMovementMethod.getInstance());
		tips.setText(Html.fromHtml(html));

		// Start in connect mode, so the first DISPLAY message lists saved devices.
		current = current_connect;

		mWifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// Scanning and joining need Wi-Fi on. setWifiEnabled returns before the radio is up, so
		// the first scans after enabling may be empty.
		if (!mWifi.isWifiEnabled()) {
			mWifi.setWifiEnabled(true);

		}

		// The lock is only created here, from the WifiManager obtained above.
		lock = mWifi.createMulticastLock("UDPwifi");

		wifiAdmin = new WifiAdmin(this);

		gridview = (GridView) findViewById(R.id.gridview);
		gridview_lay = (RelativeLayout) findViewById(R.id.gridview_lay);
		scrollView_tips_lay = (RelativeLayout) findViewById(R.id.scrollView_tips_lay);
		gridview_close = (Button) findViewById(R.id.gridview_close);
		scrollView_tips_close = (Button) findViewById(R.id.scrollView_tips_close);
		scrollView_tips = (ScrollView) findViewById(R.id.scrollView_tips);
		search_btn = (Button) findViewById(R.id.search_btn);

		set_device_btn = (Button) findViewById(R.id.set_device_btn);

		instructions_btn = (Button) findViewById(R.id.instructions_btn);

		set_btn = (Button) findViewById(R.id.set_btn);

		gridview_close.setOnClickListener(new TextView.OnClickListener() {
			public void onClick(View arg0) {
				gridview_lay.setVisibility(View.GONE);
			}
		});

		instructions_btn.setOnClickListener(new TextView.OnClickListener() {
			public void onClick(View arg0) {
				scrollView_tips_lay.setVisibility(View.VISIBLE);
			}
		});

		scrollView_tips_close
				.setOnClickListener(new TextView.OnClickListener() {
					public void onClick(View arg0) {
						scrollView_tips_lay.setVisibility(View.GONE);
					}
				});

		set_device_btn.setOnClickListener(new TextView.OnClickListener() {
			public void onClick(View arg0) {

				// The search dialog does not wait for scan results. A plain thread below cancels
				// it after a fixed 3 seconds.
				progressDialog = ProgressDialog.show(
						DeviceMainClientActivity.this, "Waiting",
						"Please wait, searching ...");
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.show();
				final ProgressDialog searching = progressDialog;
				new Thread() {
					public void run() {
						try {
							sleep(3 * 1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						searching.cancel();
					}
				}.start();

				// The mode must switch before getWifiInfo, because the DISPLAY message it posts
				// makes getData build the setting-mode adapter.
				current = current_setting;

				if (isRuning) {
					isRuning = false;
				}

				gridview.setVisibility(View.VISIBLE);
				gridview_lay.setVisibility(View.VISIBLE);
				// getWifiInfo reads whatever results the system already holds. The scan it starts
				// finishes later, so pressing again can show more devices.
				getWifiInfo();

			}
		});

		search_btn.setOnClickListener(new TextView.OnClickListener() {
			public void onClick(View arg0) {

				// Copies every device UdpService currently knows into ConnedDeviceDB, refreshes
				// the grid, then tries to rejoin the saved network in the background.
				current = current_connect;

				for (Map.Entry<String, DeviceBean> entry : UdpService.localIps
						.entrySet()) {
					DeviceBean bean = entry.getValue();

					deviceDB.insert(bean);

				}

				mCommonHandler.sendEmptyMessage(DISPLAY);
				new connWIFIThread().start();

				gridview.setVisibility(View.VISIBLE);
				gridview_lay.setVisibility(View.VISIBLE);
			}
		});

		set_btn.setOnClickListener(new TextView.OnClickListener() {
			public void onClick(View arg0) {
				openSetSSIDPopupwin();
			}
		});

		// Both database singletons must exist before the localIps loop below and before the posted
		// DISPLAY message runs getData. That message is handled only after onCreate returns.
		deviceDB = ConnedDeviceDB.getInstance(this);
		settingDeviceDB = SettingDeviceDB.getInstance(this);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("client.update");
		// "client.update" broadcasts only trigger a grid refresh. This receiver stays registered
		// until onDestroy.
		registerReceiver(receiver, intentFilter);

		for (Map.Entry<String, DeviceBean> entry : UdpService.localIps
				.entrySet()) {
			DeviceBean bean = entry.getValue();

			deviceDB.insert(bean);

		}

		mCommonHandler.sendEmptyMessage(DISPLAY);

		// The service is both started and bound. mBluetoothLeService stays null until
		// onServiceConnected runs, and grid taps that call into it depend on that having happened.
		Intent gattServiceIntent = new Intent(this, UdpService.class);
		gattServiceIntent.putExtra("check", "b");
		startService(gattServiceIntent);
		final boolean bll = bindService(gattServiceIntent, mServiceConnection,
				BIND_AUTO_CREATE);
		if (bll) {
			// The prints only record whether bindService accepted the request.
			System.out.println("---------------");
		} else {
			System.out.println("===============");
		}

		// Created here but registered in onResume and unregistered in onPause, so connect-progress
		// events are seen only while the activity is in the foreground.
		networkConnectChangedReceiver = new NetworkConnectChangedReceiver();
		filter = new IntentFilter();
		// These are the raw strings of WifiManager.NETWORK_STATE_CHANGED_ACTION,
		// WifiManager.WIFI_STATE_CHANGED_ACTION and ConnectivityManager.CONNECTIVITY_ACTION.
		filter.addAction("android.net.wifi.STATE_CHANGE");
		filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");

		// Paired with WakeLocker.release in onDestroy.
		WakeLocker.acquire(this);

	}

	@Override
	protected void onPause() {
		System.out.println("-d--onPause---");

		// Unregistering a receiver that is not registered throws IllegalArgumentException. Both
		// handlers swallow it, so a repeated onPause does not crash.
		try {
			if (networkConnectChangedReceiver != null) {
				unregisterReceiver(networkConnectChangedReceiver);
			}
		} catch (IllegalArgumentException e) {
			if (e.getMessage().contains("Receiver not registered")) {
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onPause();
	}

	@Override
	protected void onResume() {
		System.out.println("--d-onResume---");
		// NETWORK_STATE_CHANGED_ACTION is a sticky broadcast, so registering delivers the current
		// network state at once. A connect step still pending when the activity comes back can
		// finish immediately.
		registerReceiver(networkConnectChangedReceiver, filter);
		super.onResume();
	}

	/**
	 * Builds the popup for the saved network's SSID, password and security type. popupWindow is
	 * shared with openOpDevicePopupwin, so any popup already open is dismissed first.
	 */
	public void openSetSSIDPopupwin() {
		if (null != popupWindow) {
			popupWindow.dismiss();
			popupWindow = null;
		}
		LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup menuView = (ViewGroup) mLayoutInflater.inflate(
				R.layout.addsuggestions, null, true);
		final EditText et_ssid = (EditText) menuView.findViewById(R.id.et_ssid);
		Spinner select_ssid = (Spinner) menuView
				.findViewById(R.id.select_ssid);
		final EditText et_password = (EditText) menuView
				.findViewById(R.id.et_password);
		final EditText et_ip = (EditText) menuView.findViewById(R.id.et_ip);

		Button save_btn = (Button) menuView.findViewById(R.id.save_btn);
		Button cancel_btn = (Button) menuView.findViewById(R.id.cancel_btn);

		// Scan index i maps to spinner index i + 1. Two results give arrays of length 3, with the
		// placeholder at 0.
		wifiList = mWifi.getScanResults();
		list = new String[wifiList.size() + 1];
		listtype = new String[wifiList.size() + 1];
		listtype[0] = "3";
		list[0] = "Please Select";
		for (int i = 0; i < wifiList.size(); i++) {
			list[i + 1] = wifiList.get(i).SSID;
			// Any capabilities string containing "WPA", including WPA2, gives type "3"; everything
			// else gives "2". The grid tap and connWIFIThread later parse this string to an int
			// for CreateWifiInfo.
			if (wifiList.get(i).capabilities.contains("WPA")) {
				listtype[i + 1] = "3";
			} else {
				listtype[i + 1] = "2";
			}
			System.out.println(listtype[i + 1]);
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		select_ssid.setAdapter(adapter);

		select_ssid.setSelection(0, true);
		select_ssid
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// Choosing the placeholder leaves the typed SSID alone but still sets
						// passwd_type to the placeholder's "3".
						if (arg2 != 0) {
							et_ssid.setText(list[arg2]);
						}
						passwd_type = listtype[arg2];
					}

					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});

		// Prefills from saved values. With no saved SSID, the first scanned SSID is used if there
		// is one.
		String ssid = SharedPre.SharedExtract(DeviceMainClientActivity.this,
				"shared_ssid");
		String password = SharedPre.SharedExtract(
				DeviceMainClientActivity.this, "shared_password");
		String ip = SharedPre.SharedExtract(DeviceMainClientActivity.this,
				"shared_local_ip");

		if (null != ssid && 0 < ssid.length()) {
			et_ssid.setText(ssid);
		} else if (null != list && list.length > 1) {
			et_ssid.setText(list[1]);
		}

		et_password.setText(password);
		et_ip.setText(ip);

		// 创建PopupWindow对象
		popupWindow = new PopupWindow(menuView, ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT, true);

		// Full-screen and focusable, centred over all_rl, so it captures input until dismissed.
		popupWindow.showAtLocation((View) findViewById(R.id.all_rl), Gravity.CENTER,
				0, 0);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);

		save_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// ip is fixed here, so its check always passes and only SSID and password must be
				// non-empty. passwd_type comes from the last spinner selection, so a typed-in SSID
				// keeps whatever type was last selected (default "3").
				popupWindow.dismiss();

				String ssid = et_ssid.getText().toString();
				String password = et_password.getText().toString();
				String ip = "192.168.1.100";

				if (null != ssid && 0 < ssid.length() && null != password
						&& 0 < password.length() && null != ip
						&& 0 < ip.length()) {

					SharedPre.Sharedsave(DeviceMainClientActivity.this,
							"shared_ssid", ssid.trim());
					SharedPre.Sharedsave(DeviceMainClientActivity.this,
							"shared_password", password.trim());
					SharedPre.Sharedsave(DeviceMainClientActivity.this,
							"shared_local_ip", ip.trim());
					SharedPre.Sharedsave(DeviceMainClientActivity.this,
							"shared_passwd_type", passwd_type);

					Toast.makeText(getApplication(), "Set Successful",
							Toast.LENGTH_SHORT).show();

				} else {
					Toast.makeText(getApplication(), "input error",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		cancel_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				popupWindow.dismiss();
			}
		});
	}

	/**
	 * Security type of the SSID chosen in the spinner; saved as shared_passwd_type.
	 */
	private String passwd_type = "3";

	/**
	 * Rebuilds the grid adapter from scratch on every DISPLAY message. In setting mode it copies
	 * settingDeviceBeans into deviceList and passes false to DeviceAdapter. In connect mode it
	 * reloads deviceList from ConnedDeviceDB and passes true. The listeners are re-attached each
	 * time and read the deviceList field when tapped.
	 */
	public void getData() {
		if (current != current_connect) {
			deviceList.clear();
			for (int i = 0; i < settingDeviceBeans.size(); i++) {
				deviceList.add(settingDeviceBeans.get(i));
			}

			if (null == deviceList || deviceList.size() == 0) {
				deviceList = new ArrayList<DeviceBean>();
			}
			deviceAdapter = new DeviceAdapter(
					DeviceMainClientActivity.this, R.layout.device_item,
					deviceList, false);
		} else {
			// 实例化一个adapter
			deviceList = deviceDB.queryAllData();
			// A null or empty query result becomes a fresh empty list, so the adapter always gets
			// a list.
			if (null == deviceList || deviceList.size() == 0) {
				deviceList = new ArrayList<DeviceBean>();
			}
			deviceAdapter = new DeviceAdapter(
					DeviceMainClientActivity.this, R.layout.device_item,
					deviceList, true);
		}

		// 绑定适配器
		gridview.setAdapter(deviceAdapter);
		// 添加监听器
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long id) {
				// The position indexes deviceList, which is the same list the current adapter was
				// built on.
				OnItemClickDeviceBean = deviceList.get(position);

				String ssid = SharedPre.SharedExtract(
						DeviceMainClientActivity.this, "shared_ssid");
				String password = SharedPre.SharedExtract(
						DeviceMainClientActivity.this, "shared_password");
				String pass_type = SharedPre.SharedExtract(
						DeviceMainClientActivity.this, "shared_passwd_type");

				// Both modes need a saved SSID; without one the tap only shows a toast.
				if (null != ssid && ssid.trim().length() != 0) {

					if (current == current_setting) {
						setDevice();

					} else if (current == current_connect) {

						// /判断是否wifi已经连接上
						WifiInfo winfo = mWifi.getConnectionInfo();

						// getSSID wraps UTF-8 names in quotes, so they are stripped before
						// comparing. If the phone is already on the saved network, it goes
						// straight to ControlActivity with the device IP and closes this screen.
						if (winfo != null && ssid.equals(winfo.getSSID().replace("\"", ""))) {
							mBluetoothLeService
									.setCurrentIp(OnItemClickDeviceBean
											.getDeviceIp());

							Intent intent = new Intent(
									DeviceMainClientActivity.this,
									ControlActivity.class);
							intent.putExtra("ip",
									OnItemClickDeviceBean.getDeviceIp());
							startActivity(intent);
							DeviceMainClientActivity.this.finish();

						} else {

							// Otherwise it joins the saved network and leaves the hand-off to
							// NetworkConnectChangedReceiver, which acts on a CONNECTED event while
							// startConnFlag is set. If the 20-second timer finishes first, the
							// flag is cleared and a later connection does nothing here.
							startConnFlag = true;
							if (mc != null) {
								mc.cancel();
							} else {
								mc = new MyCount(20000, 20000);
							}
							mc.start();

							progressDialog = ProgressDialog
									.show(DeviceMainClientActivity.this,
											"Waiting",
											"Please Wait, connecting " + ssid
													+ "...");
							progressDialog.setCanceledOnTouchOutside(false);
							progressDialog.show();

							// Cleared by the network receiver when the connection succeeds.
							MyApplication.isConningWifi = true;

							// Defaults to 3 when the saved type is missing or not a number.
							int passwd_type_m = 3;

							if (null != pass_type) {
								try {
									passwd_type_m = Integer.parseInt(pass_type);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							wifiAdmin
									.addNetwork(wifiAdmin.CreateWifiInfo(
											ssid.trim(), password.trim(),
											passwd_type_m));
						}

						if (isRuning) {
							isRuning = false;
						}

					}

				} else {
					Toast.makeText(DeviceMainClientActivity.this,
							"Please set ssid and password first",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Editing and deleting are only offered for saved devices. Returning false does not
		// consume the long press.
		gridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (current == current_connect) {
					openOpDevicePopupwin(deviceList.get(position));
				}
				return false;
			}
		});
	}

	/** 网络状态监听广播 **/
	private NetworkConnectChangedReceiver networkConnectChangedReceiver;

	private IntentFilter filter;
	/**
	 * Tell the network receiver which step a CONNECTED event completes: sending setup data
	 * (startSetFlag) or opening ControlActivity (startConnFlag). Each is set just before
	 * addNetwork.
	 */
	private boolean startSetFlag = false, startConnFlag = false;

	/**
	 * If the phone is already on the device's own access point (SSID equal to the device name), it
	 * sends the setup data at once and puts the service in client mode. Otherwise it joins that
	 * access point with security type 1 and leaves the rest to the network receiver.
	 */
	public void setDevice() {
		// /判断是否wifi已经连接上
		WifiInfo winfo = mWifi.getConnectionInfo();

		if (winfo != null
				&& winfo.getSSID().replace("\"", "").trim()
						.equals(OnItemClickDeviceBean.getDeviceName().trim())) {

			new settingThread().start();
			mBluetoothLeService.startClientModel();
		} else {

			// wifi连接
			startSetFlag = true;
			if (mc != null) {
				mc.cancel();
			} else {
				// Used as a 20-second timeout; onTick does nothing, so the interval has no effect.
				mc = new MyCount(20000, 60000);
			}
			mc.start();

			progressDialog = ProgressDialog.show(DeviceMainClientActivity.this,
					"Waiting", "Please wait, connecting "
							+ OnItemClickDeviceBean.getDeviceName() + "...");
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();

			// The access point password depends only on whether the device name contains "EGEAN".
			String ssidPsw = "<DEVICE_AP_PASSWORD>";

			if (OnItemClickDeviceBean.getDeviceName().trim().contains("EGEAN")) {
				ssidPsw = "<EGEAN_AP_PASSWORD>";
			}

			MyApplication.isConningWifi = true;
			wifiAdmin
					.addNetwork(wifiAdmin.CreateWifiInfo(OnItemClickDeviceBean
							.getDeviceName().trim(), ssidPsw,
							1));

		}
	}

	class NetworkConnectChangedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Wi-Fi on/off changes are only logged; both switch cases do nothing.
			if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
				// 这个监听wifi的打开与关闭，与wifi的连接无关

				int wifiState = intent.getIntExtra(
						WifiManager.EXTRA_WIFI_STATE, 0);
				Log.e("wifi ", "wifiState" + wifiState);
				switch (wifiState) {
				case WifiManager.WIFI_STATE_DISABLED:

					break;
				case WifiManager.WIFI_STATE_DISABLING:
					break;
				}
			}
			// 这个监听wifi的连接状态
			if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent
					.getAction())) {

				Parcelable parcelableExtra = intent
						.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				if (null != parcelableExtra) {
					NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
					NetworkInfo.State networkstate = networkInfo.getState();
					boolean isConnected = false;
					// Only CONNECTED counts; CONNECTING and other states leave isConnected false.
					// The SSID of the new connection is not checked.
					if (networkstate == NetworkInfo.State.CONNECTED) {
						// 网络连接成功
						isConnected = true;
					}
					Log.e("wifi ", "isConnected" + isConnected + ", "
							+ networkInfo.getExtraInfo());

					// startSetFlag is tested first and stays set until handler case 5 or the timer
					// clears it, so each CONNECTED broadcast before then starts another
					// settingThread.
					if (isConnected && startSetFlag) {
						new settingThread().start();
						mBluetoothLeService.startClientModel();
					} else if (isConnected && startConnFlag) {
						// The connect step ends here: the dialog closes, the flag is cleared so
						// repeated broadcasts do nothing, and ControlActivity opens for the tapped
						// device's IP.
						MyApplication.isConningWifi = false;
						if (progressDialog != null) {
							progressDialog.cancel();
						}
						startConnFlag = false;
						mBluetoothLeService
								.setCurrentIp(OnItemClickDeviceBean
										.getDeviceIp());

						Intent myintent = new Intent(
								DeviceMainClientActivity.this,
								ControlActivity.class);
						myintent.putExtra("ip",
								OnItemClickDeviceBean.getDeviceIp());
						startActivity(myintent);

						DeviceMainClientActivity.this.finish();
					}
				}
			}

		}
	}

	/**
	 * 设置数据输出
	 */
	public String sendData() {

		String ssid = SharedPre.SharedExtract(DeviceMainClientActivity.this,
				"shared_ssid");
		String password = SharedPre.SharedExtract(
				DeviceMainClientActivity.this, "shared_password");
		String ip = SharedPre.SharedExtract(DeviceMainClientActivity.this,
				"shared_local_ip");
		String port = "50000";
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		sb.append(ssid + ",");
		sb.append(password + ",");
		sb.append(ip + ",");
		sb.append(port);
		sb.append("}");
		return sb.toString();
	}

	@Override
	protected void onDestroy() {
		// Stops UdpService, unregisters both receivers, unbinds and releases the wake lock. The
		// service keeps running until it is also unbound.
		super.onDestroy();
		try {
			Intent gattServiceIntent = new Intent(this, UdpService.class);
			stopService(gattServiceIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// receiver is unregistered first, so if networkConnectChangedReceiver was already
			// removed in onPause, the exception caught below skips nothing else.
			if (receiver != null) {
				unregisterReceiver(receiver);
			}
			if (networkConnectChangedReceiver != null) {
				unregisterReceiver(networkConnectChangedReceiver);
			}
		} catch (IllegalArgumentException e) {
			if (e.getMessage().contains("Receiver not registered")) {

			}
		}

		if (mServiceConnection != null) {
			unbindService(mServiceConnection);
		}

		WakeLocker.release();

	}

	/**
	 * Popup for one saved device. Save renames it through updateOneData, delete removes it by MAC,
	 * and both post DISPLAY so the grid is rebuilt.
	 */
	public void openOpDevicePopupwin(final DeviceBean selectedDeviceBean) {
		if (null != popupWindow) {
			popupWindow.dismiss();
			popupWindow = null;
		}
		LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup menuView = (ViewGroup) mLayoutInflater.inflate(
				R.layout.device_add, null, true);
		final EditText et_name = (EditText) menuView.findViewById(R.id.et_name);
		final EditText et_ip = (EditText) menuView.findViewById(R.id.et_ip);
		Button save_btn = (Button) menuView.findViewById(R.id.save_btn);
		Button delete_btn = (Button) menuView.findViewById(R.id.delete_btn);
		Button cancel_btn = (Button) menuView.findViewById(R.id.cancel_btn);

		// 创建PopupWindow对象
		popupWindow = new PopupWindow(menuView, ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT, true);

		popupWindow.showAtLocation((View) findViewById(R.id.all_rl), Gravity.CENTER,
				0, 0);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);

		save_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String name = et_name.getEditableText().toString();
				// ip is a constant, so only an empty nickname fails the check. The IP field is
				// shown but never read back.
				String ip = "xxxx";
				if (null != name && 0 < name.length() && null != ip
						&& 0 < ip.length()) {

					selectedDeviceBean.setDeviceName(name.trim());
					deviceDB.updateOneData(selectedDeviceBean);
					popupWindow.dismiss();

					mCommonHandler.sendEmptyMessage(DISPLAY);
				} else {
					Toast.makeText(getApplication(),
							"please input device nickname", Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

		cancel_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				popupWindow.dismiss();
			}
		});

		delete_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// 删除设备
				popupWindow.dismiss();
				deviceDB.deleteOneDataForMac(selectedDeviceBean.getDeviceMac());
				mCommonHandler.sendEmptyMessage(DISPLAY);
			}
		});

		// Fields are filled after the listeners are attached; the listeners read them only when
		// clicked.
		et_name.setText(selectedDeviceBean.getDeviceName());
		et_ip.setText(selectedDeviceBean.getDeviceIp());

	}

	/**
	 * Rebuilds settingDeviceBeans from the cached scan results. It keeps SSIDs that start with
	 * Common.ssid, are not "wifi-socket", and were not set up in the last 30 seconds. It always
	 * posts DISPLAY, even when no results are available.
	 */
	private void getWifiInfo() {
		settingDeviceBeans.clear();

		ArrayList<DeviceBean> settingDevices = settingDeviceDB.queryAllData();

		mWifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = mWifi.getConnectionInfo();
		// getMacAddress can return null; a fixed label is used so the replace call below has a
		// value.
		WifiMac = wifiInfo.getMacAddress();
		if (WifiMac == null)
			WifiMac = "No Wifi Device";

		mWifi.startScan();
		wifiList = mWifi.getScanResults();

		StringBuilder mWifisb = new StringBuilder();
		mWifisb.append("附近AP:\n");

		wifiList = mWifi.getScanResults();
		if (wifiList == null || wifiList.size() == 0)
			{ mCommonHandler.sendEmptyMessage(DISPLAY); return; }

		// Timestamp in milliseconds; it hides the static current field inside this method.
		long current = System.currentTimeMillis();

		for (int i = 0; i < wifiList.size(); i++) {
			mWifisb.append(new Integer(i + 1).toString() + ".");
			mWifisb.append(wifiList.get(i).toString());
			mWifisb.append("\n");
			String[] str = wifiList.get(i).toString().split(",");

			String localSSID = wifiList.get(i).SSID.trim();

			// 路由器的BSSID
			String router_mac = wifiList.get(i).BSSID.replace(":", "").trim();
			ApBean apBeanSearch;

			boolean isExit = true;

			// Only the first saved entry with the same name is checked. Its getOfflineNumber holds
			// the time handler case 5 stored. For example, set up 10000 ms ago gives 10000 ≤
			// 30000, so isExit is false and the access point is hidden. After 30000 ms it
			// reappears.
			if (settingDevices != null && settingDevices.size() > 0) {
				for (int j = 0; j < settingDevices.size(); j++) {
					if (settingDevices.get(j).getDeviceName()
							.equals(localSSID)) {
						System.out
								.println("---time--"
										+ (current - settingDevices.get(j)
												.getOfflineNumber()));
						if (current - settingDevices.get(j).getOfflineNumber() > 30000) {
							isExit = true;
							break;
						} else {
							isExit = false;
							break;
						}
					}
				}
			}

			if (localSSID.startsWith(Common.ssid)
					&& !localSSID.equals("wifi-socket") && isExit) {
				apBeanSearch = new ApBean();
				apBeanSearch.routerMac = router_mac;
				apBeanSearch.phoneMac = WifiMac.replace(":", "");
				apBeanSearch.phoneRssi = wifiList.get(i).frequency + "";
				apBeanSearch.ssid = wifiList.get(i).SSID.trim();
				apBeanSearch.connectioned = "0";

				DeviceBean deviceBean = new DeviceBean();
				deviceBean.setDeviceName(apBeanSearch.ssid);
				// The device IP field holds the access point BSSID without colons, not an IP
				// address.
				deviceBean.setDeviceIp(apBeanSearch.routerMac);

				settingDeviceBeans.add(deviceBean);

			}

		}
		mCommonHandler.sendEmptyMessage(DISPLAY);
		String info2 = mWifisb.toString();
		System.out.println(info2);
	}

	/**
	 * Walks every interface and address. Each site-local address (10.x, 172.16–31.x, 192.168.x)
	 * overwrites the static ip field, so the last one found wins.
	 */
	public String getLocalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (inetAddress.isSiteLocalAddress()) {
						ip = inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Background rejoin of the saved network, used after a device is set up and when listing saved
	 * devices. It only acts when Wi-Fi is not connected or the current SSID differs.
	 */
	class connWIFIThread extends Thread {

		public void run() {

			String ssid = SharedPre.SharedExtract(
					DeviceMainClientActivity.this, "shared_ssid");
			String password = SharedPre.SharedExtract(
					DeviceMainClientActivity.this, "shared_password");
			String pass_type = SharedPre.SharedExtract(
					DeviceMainClientActivity.this, "shared_passwd_type");

			///判断是否wifi已经连接上
			WifiManager wifi = mWifi;
			WifiInfo winfo = wifi.getConnectionInfo();
			String ssidinfo = "";
			if (winfo != null) {
				ssidinfo = winfo.getSSID().replace("\"", "");
			}

			if (!UdpService.isWifiConnected(DeviceMainClientActivity.this)
					|| !ssidinfo.equals(ssid)) {
				// Both SSID and password must be non-empty, so a saved network with an empty
				// password is never joined here.
				if (null != ssid && 0 < ssid.length() && null != password
						&& 0 < password.length()) {

					int passwd_type_m = 3;

					if (null != pass_type) {
						try {
							passwd_type_m = Integer.parseInt(pass_type);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					wifiAdmin.addNetwork(wifiAdmin.CreateWifiInfo(ssid,
							password, passwd_type_m));
				}
			}
		}
	}

	/**
	 * Sends the setup payload to the device over TCP and reports the outcome to mCommonHandler as
	 * message 5.
	 */
	class settingThread extends Thread {

		String data;

		public settingThread(String data) {
			this.data = data;
		}

		public settingThread() {
		}

		public void run() {

			boolean isConn = false;

			Socket s = null;
			OutputStream os = null;
			byte[] heart;
			// run always sends sendData(), read fresh from preferences.
			heart = sendData().getBytes();

			try {
				s = new Socket();
				SocketAddress socketAddress = new InetSocketAddress(
						Common.remoteIp, 50000);
				// Waits at most 5 seconds for the TCP connect. A timeout or refusal throws
				// IOException and the result is reported as "false".
				s.connect(socketAddress, 5000);

				os = s.getOutputStream();

				if (s != null && s.isConnected()) {
					if (!s.isOutputShutdown()) {
						try {
							os.write(heart);
							os.flush();

						} catch (Exception m) {
							m.printStackTrace();
						}
					}
				}
				// Reached once the connect succeeds, even if the write inside failed, because the
				// inner catch swallows write errors.
				isConn = true;

			} catch (UnknownHostException a) {
				a.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {

				try {
					if (os != null) os.close();
					s.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			Message msg = new Message();
			msg.what = 5;
			if (isConn) {
				msg.obj = "true";
			} else {
				msg.obj = "false";
			}
			mCommonHandler.sendMessage(msg);
		}
	}

	/**
	 * Created on the UI thread, so every case runs there. Message 5 comes from settingThread, and
	 * DISPLAY is posted from many places.
	 */
	private Handler mCommonHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DISPLAY:
				// 显示数据
				getData();
				break;
			case 5:

				// This ends the setting step, so CONNECTED broadcasts stop starting new
				// settingThreads.
				startSetFlag = false;

				String conn = msg.obj.toString().trim();
				if ("true".equals(conn)) {

					DeviceBean bean = new DeviceBean();

					bean.setDeviceName(OnItemClickDeviceBean.getDeviceName()
							.trim());

					// The stored timestamp is what getWifiInfo compares against to hide this
					// access point for 30 seconds.
					settingDeviceDB.insert(bean, System.currentTimeMillis());

					new AlertDialog.Builder(DeviceMainClientActivity.this)
							.setTitle("Configured").setMessage("Setup Successful")
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0,
										int arg1) {
									if (progressDialog != null) {
										progressDialog.cancel();
									}
								}
							}).show();

					// After a successful setup it switches to connect mode, lists known devices
					// and rejoins the saved network, the same as pressing search_btn.
					current = current_connect;
					for (Map.Entry<String, DeviceBean> entry : UdpService.localIps
							.entrySet()) {
						DeviceBean bean1 = entry.getValue();

						deviceDB.insert(bean1);

					}

					mCommonHandler.sendEmptyMessage(DISPLAY);
					new connWIFIThread().start();

					gridview.setVisibility(View.VISIBLE);
					gridview_lay.setVisibility(View.VISIBLE);

					if (progressDialog != null) {
						progressDialog.cancel();
					}
				} else {

					new AlertDialog.Builder(DeviceMainClientActivity.this)
							.setTitle("Configured").setMessage("Setup fail")
							.setPositiveButton("OK", null).show();

					if (progressDialog != null) {
						progressDialog.dismiss();
					}
				}

				if (progressDialog != null) {
					progressDialog.dismiss();
				}

				break;

			case 2:
				try {
					// obj is a dotted IP string. A string with fewer than three parts throws out
					// of bounds, which the catch below absorbs.
					String[] ipss = msg.obj.toString().trim().split("\\.");
					if (area.equals(ipss[2].trim())) {

						Toast.makeText(getApplication(),
								msg.obj.toString(),
								Toast.LENGTH_SHORT).show();

						DeviceBean bean = new DeviceBean();
						bean.setDeviceName("");
						bean.setDeviceIp(msg.obj.toString().trim());

						deviceDB.insert(bean);

						mCommonHandler.sendEmptyMessage(DISPLAY);
					}
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				break;
			}
			// Any message other than DISPLAY also closes the progress dialog.
			if (msg.what != DISPLAY && progressDialog != null) {
				progressDialog.dismiss();
			}
			super.handleMessage(msg);
		}

	};

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (action.equals("client.update")) {
				mCommonHandler.sendEmptyMessage(DISPLAY);

			}

		}
	};

	private UdpService mBluetoothLeService;
	/**
	 * On connect it caches the service and puts it in client mode; on disconnect it clears the
	 * field, so later calls through it would fail.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			mBluetoothLeService = ((UdpService.LocalBinder) service)
					.getService();
			mBluetoothLeService.startClientModel();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};

	/**
	 * Connect timeout: when it runs out it clears both start flags and dismisses the dialog.
	 * MyApplication.isConningWifi is not reset here.
	 */
	class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			startSetFlag = false;
			startConnFlag = false;
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

		}

		@Override
		public void onTick(long millisUntilFinished) {

		}
	}

}
