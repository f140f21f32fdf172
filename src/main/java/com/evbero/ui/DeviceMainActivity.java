/*
 * Lists nearby access points whose SSID starts with Common.ssid as devices in a grid, and joins
 * the phone to a chosen one before opening ControlActivity. getWifiInfo scans, stores each
 * matching AP in DeviceDB and fills ssidList, then posts DISPLAY so the handler runs getData,
 * which keeps only stored devices seen in that scan and rebinds the grid. Tapping a device opens
 * ControlActivity at once if the phone is already on that SSID. Otherwise it asks WifiAdmin to
 * join, sets startSetFlag and starts a 20-second MyCount. NetworkConnectChangedReceiver then opens
 * ControlActivity on the next CONNECTED broadcast, and MyCount.onFinish clears the flag if none
 * arrives.
 */
package com.evbero.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.evbero.bean.ApBean;
import com.evbero.bean.Common;
import com.evbero.bean.DeviceAdapter;
import com.evbero.bean.DeviceBean;
import com.evbero.bean.DeviceDB;
import com.evbero.util.WakeLocker;
import com.evbero.util.WifiAdmin;
import com.evbero.wifi.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceMainActivity extends Activity {
	private GridView gridview;
	private List<ScanResult> wifiList;
	private PopupWindow popupWindow;
	private Button search_btn;
	private ImageView image_id;
	private String WifiMac; // 本机MAC
	private String btMac;

	private ProgressDialog progressDialog;
	private WifiManager mWifi;
	public static final int DISPLAY = 0;
	DeviceAdapter deviceAdapter;
	Context context;
	DeviceDB deviceDB;
	/**
	 * SSIDs of matching APs from the latest getWifiInfo call; getData filters stored devices
	 * against it, so it must be non-null before any getData call.
	 */
	private ArrayList<String> ssidList;
	/**
	 * The list bound to the grid; click and popup handlers index into it by position, so getData
	 * replaces it only together with the adapter.
	 */
	private ArrayList<DeviceBean> deviceList;
	private NetworkConnectChangedReceiver networkConnectChangedReceiver;
	/**
	 * Created on the first connect attempt and reused afterwards; the receiver relies on it being
	 * non-null whenever startSetFlag is true.
	 */
	private MyCount mc;
	private boolean startSetFlag = false;
	private WifiAdmin wifiAdmin;

	/**
	 * Runs getData on the main thread for DISPLAY messages; getWifiInfo and the popup's save use
	 * sendEmptyMessage(0), which equals DISPLAY.
	 */
	private Handler mCommonHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DISPLAY:
				getData();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_main);

		// getData at the end of onCreate iterates ssidList, so it has to exist before that call.
		ssidList = new ArrayList<String>();
		mWifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if (!mWifi.isWifiEnabled()) {
			mWifi.setWifiEnabled(true);
		}
		wifiAdmin = new WifiAdmin(this);
		gridview = (GridView) findViewById(R.id.gridview);
		search_btn = (Button) findViewById(R.id.search_btn);
		search_btn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				progressDialog = ProgressDialog.show(DeviceMainActivity.this,
						"Waiting", "Please wait, searching ...");
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.show();
				// Kept in a local so the thread cancels this search dialog, not a later connecting
				// dialog stored in progressDialog within the 3 seconds.
				final ProgressDialog searching = progressDialog;
				new Thread() {
					public void run() {
						try {
							sleep(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						searching.cancel();
					}
				}.start();
				// Runs the scan on the UI thread right away; the dialog is closed by the 3-second
				// timer, not by the scan finishing.
				getWifiInfo();
			}
		});
		// Both getData and getWifiInfo write to deviceDB, so it must be set before either runs.
		deviceDB = DeviceDB.getInstance(this);
		// ssidList is still empty here, so this first pass binds an empty grid; the DISPLAY
		// message posted by getWifiInfo fills it.
		getData();
		getWifiInfo();
		networkConnectChangedReceiver = new NetworkConnectChangedReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Stays registered until onDestroy unregisters it.
		registerReceiver(networkConnectChangedReceiver, filter);
	}

	@SuppressWarnings("unchecked")
	public void getData() {
		deviceList = deviceDB.queryAllData();

		// A null result from queryAllData becomes an empty list, so the code below never sees
		// null.
		if (deviceList == null || deviceList.size() == 0) {
			deviceList = new ArrayList<DeviceBean>();
		}
		// keep only stored devices whose SSID was seen in the last scan
		ArrayList<DeviceBean> tempdeviceList = new ArrayList<DeviceBean>();
		if (deviceList != null && deviceList.size() > 0) {
			for (int i = 0; i < deviceList.size(); i++) {
				for (int j = 0; j < ssidList.size(); j++) {
					// getDeviceMac holds the SSID, because getWifiInfo stores the SSID in the mac
					// field. Example: stored ABC-1 and ABC-2 with ssidList [ABC-2] leaves only
					// ABC-2; the break stops a duplicate SSID from adding a device twice.
					if (ssidList.get(j).equals(deviceList.get(i).getDeviceMac())) {
						tempdeviceList.add(deviceList.get(i));
						break;
					}
				}
			}
			deviceList = tempdeviceList;
		}
		deviceAdapter = new DeviceAdapter(DeviceMainActivity.this,
				R.layout.device_item, (ArrayList<DeviceBean>) deviceList,
				false);
		gridview.setAdapter(deviceAdapter);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long id) {
				DeviceBean selectedDeviceBean = deviceList.get(position);

				WifiInfo wifiInfo = mWifi.getConnectionInfo();
				// getSSID can return the name wrapped in double quotes, so quotes are stripped
				// before comparing: "ABC-1" with quotes matches a stored ABC-1.
				if (wifiInfo != null
						&& wifiInfo.getSSID() != null
						&& selectedDeviceBean != null
						&& wifiInfo.getSSID().replace("\"", "").trim()
								.equals(selectedDeviceBean.getDeviceMac().trim())) {
					Intent intent = new Intent(DeviceMainActivity.this,
							ControlActivity.class);
					intent.putExtra("ip", Common.ip);
					startActivity(intent);
				} else {
					// Only this flag lets the receiver open ControlActivity on the next CONNECTED
					// broadcast. That connect, or MyCount.onFinish on a time-out, clears it.
					startSetFlag = true;
					// Cancelling a running timer and starting it again gives each new tap a full
					// 20-second window.
					if (mc != null) {
						mc.cancel();
					} else {
						mc = new MyCount(20000, 20000);
					}
					mc.start();
					progressDialog = ProgressDialog.show(
							DeviceMainActivity.this,
							"Waiting",
							"Please wait, connecting "
									+ selectedDeviceBean.getDeviceMac()
									+ "...");
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.show();
					// Builds a configuration for the device SSID with an empty password and adds
					// it; the outcome arrives through the receiver or the time-out.
					wifiAdmin.addNetwork(wifiAdmin.CreateWifiInfo(
							selectedDeviceBean.getDeviceMac().trim(), "", 1));
				}
			}
		});

		gridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				openOpDevicePopupwin(position);
				return false;
			}
		});

	}

	/**
	 * Scans for access points, stores each one whose SSID starts with Common.ssid as a DeviceBean,
	 * rebuilds ssidList, then asks the handler to refresh the grid.
	 */
	private void getWifiInfo() {
		// A fresh list per scan, so SSIDs that have gone out of range drop out of the grid on the
		// next refresh.
		ssidList = new ArrayList<String>();
		mWifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		WifiInfo wifiInfo = mWifi.getConnectionInfo();
		WifiMac = wifiInfo.getMacAddress();
		// getMacAddress can return null; a placeholder keeps the replace call at the ApBean step
		// from failing.
		if (WifiMac == null) {
			WifiMac = "No Wifi Device";
		}

		// startScan only requests a scan; getScanResults returns the most recent completed
		// results, which may predate this request.
		mWifi.startScan();
		wifiList = mWifi.getScanResults();
		StringBuilder mWifisb = new StringBuilder();
		mWifisb.append("附近AP" + ":\n");
		wifiList = mWifi.getScanResults();
		for (int i = 0; i < wifiList.size(); i++) {
			mWifisb.append(new Integer(i + 1).toString() + ".");
			mWifisb.append((wifiList.get(i)).toString());
			mWifisb.append("\n");
			wifiList.get(i).toString().split(",");
			String localSSID = wifiList.get(i).SSID.trim();
			String router_mac = wifiList.get(i).BSSID.replace(":", "").trim();
			// Keeps SSIDs with the Common.ssid prefix except the exact name wifi-socket.
			if (localSSID.startsWith(Common.ssid)
					&& !localSSID.equals("wifi-socket")) {
				ApBean apBeanSearch = new ApBean();
				apBeanSearch.routerMac = router_mac;
				apBeanSearch.phoneMac = WifiMac.replace(":", "");
				apBeanSearch.phoneRssi = wifiList.get(i).frequency + "";
				apBeanSearch.ssid = wifiList.get(i).SSID.trim();

				apBeanSearch.connectioned = "0";

				// Name and mac both take the SSID, and ip takes the BSSID without colons, e.g.
				// 12:34:56:78:9a:bc becomes 123456789abc.
				DeviceBean deviceBean = new DeviceBean();
				deviceBean.setDeviceName(apBeanSearch.ssid + "");
				deviceBean.setDeviceMac(apBeanSearch.ssid);
				deviceBean.setDeviceIp(apBeanSearch.routerMac);
				deviceDB.insert(deviceBean);
				ssidList.add(apBeanSearch.ssid);
			}
		}
		// Posted rather than called directly, so getData runs after this method returns, on the
		// main looper.
		mCommonHandler.sendEmptyMessage(0);
		System.out.println(mWifisb.toString());

	}

	/**
	 * Opens a full-screen popup showing the name and IP of the device at position, where save
	 * replaces that device's name in DeviceDB and refreshes the grid.
	 */
	public void openOpDevicePopupwin(int position) {
		final DeviceBean selectedDeviceBean = deviceList.get(position);
		// Dismisses any earlier popup so only one is open at a time.
		if (popupWindow != null) {
			popupWindow.dismiss();
			popupWindow = null;
		}
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		ViewGroup menuView = (ViewGroup) inflater.inflate(R.layout.device_add,
				null, true);
		final EditText et_name = (EditText) menuView.findViewById(R.id.et_name);
		final EditText et_ip = (EditText) menuView.findViewById(R.id.et_ip);
		final Button save_btn = (Button) menuView.findViewById(R.id.save_btn);
		Button delete_btn = (Button) menuView.findViewById(R.id.delete_btn);
		Button cancel_btn = (Button) menuView.findViewById(R.id.cancel_btn);

		popupWindow = new PopupWindow(menuView, ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT, true);
		popupWindow.showAtLocation((View) findViewById(R.id.all_rl), Gravity.CENTER,
				0, 0);
		popupWindow.setOutsideTouchable(true);
		// 设置点击Menu以外其他地方以及返回键退出
		popupWindow.setFocusable(true);

		save_btn.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String name = et_name.getEditableText().toString();
				// Reads deviceList at click time, so the same position points into whatever list
				// getData last bound.
				DeviceBean selectedDeviceBean = deviceList.get(position);
				String connfigPassword = "xxxx";
				// connfigPassword is a fixed non-empty value, so only an empty nickname shows the
				// toast.
				if (name == null || name.length() <= 0 || connfigPassword == null
						|| connfigPassword.length() <= 0) {
					Toast.makeText(getApplication(),
							"please input device nickname", Toast.LENGTH_SHORT)
							.show();
				} else {

					// Copies IP and mac from the selected device, so only the name changes in the
					// stored record.
					DeviceBean deviceBean = new DeviceBean();
					deviceBean.setDeviceName(name.trim());
					deviceBean.setDeviceIp(selectedDeviceBean.getDeviceIp());
					deviceBean.setDeviceMac(selectedDeviceBean.getDeviceMac());
					deviceDB.updateOneData(deviceBean);
					popupWindow.dismiss();
					mCommonHandler.sendEmptyMessage(0);
				}
			}
		});

		cancel_btn.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});

		delete_btn.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				DeviceBean selectedDeviceBean = deviceList.get(position);
				deviceDB.deleteOneData(selectedDeviceBean
						.getDeviceIp());
				mCommonHandler.sendEmptyMessage(0);
			}
		});
		delete_btn.setVisibility(View.GONE);
		et_name.setText(selectedDeviceBean.getDeviceName());
		et_ip.setText(selectedDeviceBean.getDeviceIp());
	}

	class NetworkConnectChangedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean isConnected = false;
			if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {

				int wifiState = intent.getIntExtra(
						WifiManager.EXTRA_WIFI_STATE, 0);
				Log.e("wifi ", "wifiState" + wifiState);
				switch (wifiState) {
				case WifiManager.WIFI_STATE_DISABLED:
					break;
				}
			}
			if (WifiManager.NETWORK_STATE_CHANGED_ACTION
					.equals(intent.getAction())) {
				Parcelable parcelableExtra = intent
						.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				if (null != parcelableExtra) {
					NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
					NetworkInfo.State state = networkInfo.getState();
					isConnected = state == NetworkInfo.State.CONNECTED;
					Log.e("wifi ",
							"isConnected" + isConnected + ", "
									+ networkInfo.getExtraInfo());
					// Any CONNECTED broadcast counts; the SSID of the new connection is not
					// compared with the tapped device.
					if (isConnected && startSetFlag) {

						// The wait is over: no time-out, and no second control screen.
						startSetFlag = false;
						// Safe to dereference: startSetFlag is set only in the tap branch that
						// also creates mc.
						mc.cancel();
						if (progressDialog != null) {
							progressDialog.cancel();
						}
						Intent myintent = new Intent(DeviceMainActivity.this,
								ControlActivity.class);
						myintent.putExtra("ip", Common.ip);
						startActivity(myintent);
					}
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (networkConnectChangedReceiver != null) {
			unregisterReceiver(networkConnectChangedReceiver);
		}
		WakeLocker.release();
	}

	/**
	 * Twenty-second connect time-out; the tick interval equals the duration and onTick does
	 * nothing, so only onFinish matters.
	 */
	class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Clears the flag so a later, unrelated connect does not open ControlActivity.
			startSetFlag = false;
			// 如果任务超时需要进行的处理
			if (progressDialog != null) {
				progressDialog.dismiss();
				Toast.makeText(DeviceMainActivity.this, " connect wifi time out", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}
	}

}
