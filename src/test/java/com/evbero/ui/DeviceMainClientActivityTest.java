package com.evbero.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evbero.Host;
import com.evbero.bean.Common;
import com.evbero.bean.ConnedDeviceDB;
import com.evbero.bean.DeviceBean;
import com.evbero.bean.SettingDeviceDB;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

/** The set-up and access screen with UdpService; controllers are the test's sockets. */
@RunWith(RobolectricTestRunner.class)
public class DeviceMainClientActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	private ActivityController<DeviceMainClientActivity> screen;
	private DeviceMainClientActivity a;
	private GridView grid;

	@Before
	public void open() {
		// Set-up and access connections go to this address, where the test's sockets listen.
		Common.remoteIp = "127.0.0.1";
		// localIps is static and filled by announcements, so controllers left by a previous test
		// are dropped here.
		UdpService.localIps.clear();
		ConnedDeviceDB.getInstance(app).deleteAll();
		SettingDeviceDB.getInstance(app).deleteAll();
		Host.bindServices();
	}

	@After
	public void stop() {
		if (screen != null) {
			screen.destroy();
		}
		Host.stopServices();
	}

	private void start(ScanResult... scan) {
		shadowOf(wifi).setScanResults(Arrays.asList(scan));
		screen = Robolectric.buildActivity(DeviceMainClientActivity.class).setup();
		a = screen.get();
		grid = a.findViewById(R.id.gridview);
	}

	private static ScanResult ap(String ssid, String capabilities) {
		ScanResult r = new ScanResult();
		r.SSID = ssid;
		// Every AP gets the same BSSID; tests tell them apart by SSID.
		r.BSSID = "a0:b1:c2:d3:e4:f5";
		r.capabilities = capabilities;
		return r;
	}

	private void click(int id) {
		a.findViewById(id).performClick();
		Host.waitFor(() -> true);
	}

	private void savedWifi() {
		SharedPre.Sharedsave(app, SharedPre.shared_ssid, "Home");
		SharedPre.Sharedsave(app, SharedPre.shared_password, "secret");
		// The local ip saved here appears in the set-up text the sauna receives.
		SharedPre.Sharedsave(app, SharedPre.shared_local_ip, "192.168.1.100");
	}

	private static NetworkInfo connectedWifi() {
		return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, NetworkInfo.State.CONNECTED);
	}

	/** Android's broadcast once the phone has joined the network the screen asked for. */
	private void wifiConnected() {
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NETWORK_INFO, connectedWifi()));
		Host.waitFor(() -> true);
	}

	private void onWifi(String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		// Sets both the joined SSID and a connected Wi-Fi state, so the screen sees the phone
		// already on that network without any broadcast.
		shadowOf(wifi).setConnectionInfo(info);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_WIFI, connectedWifi());
	}

	private static void announced(String mac, String ip) {
		DeviceBean bean = new DeviceBean();
		bean.setDeviceMac(mac);
		bean.setDeviceName(mac);
		bean.setDeviceIp(ip);
		// Stands in for a heard UDP announcement; the screen lists what is in this map, keyed by
		// MAC.
		UdpService.localIps.put(mac, bean);
	}

	private static String dialog() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private String name(int position) {
		// Builds the row view from the adapter, so the asserts read the text actually shown.
		View item = grid.getAdapter().getView(position, null, grid);
		return ((TextView) item.findViewById(R.id.ItemName)).getText().toString();
	}

	private View popup() {
		return shadowOf(app).getLatestPopupWindow().getContentView();
	}

	/** The instructions panel opens and closes. */
	@Test
	public void instructionsOpenAndClose() {
		start();
		View panel = a.findViewById(R.id.scrollView_tips_lay);
		click(R.id.instructions_btn);
		assertEquals(View.VISIBLE, panel.getVisibility());
		click(R.id.scrollView_tips_close);
		assertEquals(View.GONE, panel.getVisibility());
	}

	/** Wi-Fi set-up: an empty field is refused; the scan's pick is saved with its type (non-WPA: 2). */
	@Test
	public void wifiSetupSavesTheNetworkPickedFromTheScan() {
		start(ap("Home", "[WEP][ESS]"));
		click(R.id.set_btn);
		Spinner pick = popup().findViewById(R.id.select_ssid);
		ArrayAdapter<?> list = (ArrayAdapter<?>) pick.getAdapter();
		// The spinner starts with a Please Select entry, followed by the scanned SSIDs.
		assertEquals(Arrays.asList("Please Select", "Home"), Arrays.asList(list.getItem(0), list.getItem(1)));
		// Position 1 picks Home.
		pick.getOnItemSelectedListener().onItemSelected(pick, null, 1, 1);
		popup().findViewById(R.id.save_btn).performClick();
		// Saving with no password is refused, and nothing is stored.
		assertEquals("input error", ShadowToast.getTextOfLatestToast());
		assertNull(SharedPre.SharedExtract(app, SharedPre.shared_ssid));

		// The popup is opened afresh, so its views are looked up again.
		click(R.id.set_btn);
		((TextView) popup().findViewById(R.id.et_password)).setText("secret");
		pick = popup().findViewById(R.id.select_ssid);
		pick.getOnItemSelectedListener().onItemSelected(pick, null, 1, 1);
		popup().findViewById(R.id.save_btn).performClick();
		assertEquals("Home", SharedPre.SharedExtract(app, SharedPre.shared_ssid));
		assertEquals("secret", SharedPre.SharedExtract(app, SharedPre.shared_password));
		// Home's capabilities have no WPA, so the saved type is 2.
		assertEquals("2", SharedPre.SharedExtract(app, SharedPre.shared_passwd_type));
	}

	/** Setting up a sauna: only controllers' APs; joins one, sends the set-up text, then hides it for 30 s. */
	@Test
	public void setsUpASaunaOverTcpAndHidesItFor30Seconds() throws Exception {
		start(ap("wifi-A1", "[ESS]"), ap("wifi-socket", "[ESS]"), ap("Home", "[WPA2-PSK-CCMP][ESS]"));
		click(R.id.set_device_btn);
		// wifi-socket and the WPA network Home are left out, so only wifi-A1 is listed.
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("wifi-A1", name(0));
		grid.performItemClick(null, 0, 0);
		// Without saved Wi-Fi details, the tap is refused.
		assertEquals("Please set ssid and password first", ShadowToast.getTextOfLatestToast());

		savedWifi();
		// The sauna's set-up port is 50000, on the address in Common.remoteIp.
		try (ServerSocket sauna = new ServerSocket(50000, 1, InetAddress.getByName("127.0.0.1"))) {
			sauna.setSoTimeout(5000);
			grid.performItemClick(null, 0, 0);
			// The tap joins the AP first; the text is sent only after the connected broadcast.
			assertEquals("\"wifi-A1\"", wifi.getConfiguredNetworks().get(0).SSID);
			wifiConnected();
			try (Socket s = sauna.accept(); InputStream in = s.getInputStream()) {
				// readAllBytes returns once the app closes its side, so the text is exactly the
				// saved ssid, password and local ip plus port 50000.
				assertEquals("{Home,secret,192.168.1.100,50000}", new String(in.readAllBytes()));
			}
			Host.waitFor(() -> "Setup Successful".equals(dialog()));
		}
		// A successful set-up records the AP in SettingDeviceDB.
		assertEquals("wifi-A1", SettingDeviceDB.getInstance(app).queryAllData().get(0).getDeviceName());

		click(R.id.set_device_btn);
		// Listed again right after, the AP that was just set up is left out.
		assertEquals(0, grid.getAdapter().getCount());
	}

	/** Setting up a sauna with no controller to take the set-up text fails and records nothing. */
	@Test
	public void setUpWithNoControllerAnsweringFails() {
		savedWifi();
		// Already on wifi-A1, the tap sends at once; nothing listens on 50000, so the connection
		// fails.
		onWifi("wifi-A1");
		start(ap("wifi-A1", "[ESS]"));
		click(R.id.set_device_btn);
		grid.performItemClick(null, 0, 0);
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "Setup fail".equals(dialog()));
		// The table returns null when empty, so nothing was recorded.
		assertNull(SettingDeviceDB.getInstance(app).queryAllData());
	}

	/** Access: an announcement fills the open list once per MAC; a tap joins, gives the ip, opens control. */
	@Test
	public void accessShowsAnnouncedControllersAndOpensControl() throws Exception {
		start();
		click(R.id.search_btn);
		// Searching with no announcement shows an empty list.
		assertEquals(0, grid.getAdapter().getCount());
		try (DatagramSocket sauna = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			byte[] mac = "A0:B1:C2:D3:E4:F5".getBytes();
			// The same MAC is announced twice to check that it yields one row.
			for (int i = 0; i < 2; i++) {
				sauna.send(new DatagramPacket(mac, mac.length, InetAddress.getByName("127.0.0.1"),
						UdpService.LOCAL_PORT));
			}
			Host.waitFor(() -> grid.getAdapter().getCount() == 1);
			View item = grid.getAdapter().getView(0, null, grid);
			assertEquals(R.drawable.online, shadowOf(((ImageView) item.findViewById(R.id.StatusImage))
					.getDrawable()).getCreatedFromResId());
			// The row's ip is the packet's source address, 127.0.0.1.
			assertEquals("127.0.0.1", ((TextView) item.findViewById(R.id.ItemIP)).getText().toString());

			savedWifi();
			// Host.udp sends to this port, so setting it to the test socket's port lets the test
			// receive what is sent below.
			SharedPre.Sharedsave(app, SharedPre.shared_port, String.valueOf(sauna.getLocalPort()));
			grid.performItemClick(null, 0, 0);
			// client.update arrives before the join, to check that it leaves the connecting dialog
			// up.
			app.sendBroadcast(new Intent("client.update"));
			Host.waitFor(() -> true);
			assertTrue(ShadowDialog.getLatestDialog().isShowing()); // an update keeps "connecting" up
			// Once joined, the screen opens control with the controller's ip and finishes.
			wifiConnected();
			Intent control = shadowOf(a).getNextStartedActivity();
			assertEquals(ControlActivity.class.getName(), control.getComponent().getClassName());
			assertEquals("127.0.0.1", control.getStringExtra("ip"));
			assertTrue(a.isFinishing());
			Host.udp.sendData("ip given");
			// The 5 s timeout fails the test if nothing arrives from Host.udp.
			sauna.setSoTimeout(5000);
			DatagramPacket p = new DatagramPacket(new byte[64], 64);
			sauna.receive(p);
			assertEquals("ip given", new String(p.getData(), 0, p.getLength()));
		}
	}

	/** Rename and delete: the nickname outlives the next access; delete removes the row. */
	@Test
	public void longPressRenamesAndDeletes() {
		announced("A0:B1:C2:D3:E4:F5", "127.0.0.1");
		start();
		click(R.id.search_btn);
		// A long press on the only row opens the rename popup.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
		TextView nick = popup().findViewById(R.id.et_name);
		nick.setText("");
		popup().findViewById(R.id.save_btn).performClick();
		assertEquals("please input device nickname", ShadowToast.getTextOfLatestToast());
		// The trailing space is trimmed in the saved nickname.
		nick.setText("Garden sauna ");
		popup().findViewById(R.id.save_btn).performClick();
		Host.waitFor(() -> true);
		assertEquals("Garden sauna", name(0));

		// A new search still shows the nickname rather than the announced MAC.
		click(R.id.search_btn);
		assertEquals("Garden sauna", name(0));
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
		popup().findViewById(R.id.delete_btn).performClick();
		Host.waitFor(() -> true);
		assertEquals(0, grid.getAdapter().getCount());
		// Null means the accessed-device table is empty after delete.
		assertNull(ConnedDeviceDB.getInstance(app).queryAllData());
	}

	/** Step two lists access points only: with none in the scan, not the saunas already accessed. */
	@Test
	public void stepTwoWithNoAccessPointListsNone() {
		announced("A0:B1:C2:D3:E4:F5", "127.0.0.1");
		start();
		// Announced controllers are listed as soon as the screen opens.
		assertEquals(1, grid.getAdapter().getCount());
		click(R.id.set_device_btn);
		// Step two lists only scanned APs, and the scan is empty.
		assertEquals(0, grid.getAdapter().getCount());
	}

	/** Android reports the joined SSID in quotes; on the wanted network access and a tap act at once. */
	@Test
	public void alreadyOnTheNetworkActsAtOnce() throws Exception {
		announced("A0:B1:C2:D3:E4:F5", "127.0.0.1");
		start(ap("wifi-B2", "[ESS]"));
		savedWifi();
		// The phone reports being on wifi-B2, the AP to set up.
		onWifi("wifi-B2");
		click(R.id.set_device_btn);
		try (ServerSocket sauna = new ServerSocket(50000, 1, InetAddress.getByName("127.0.0.1"))) {
			sauna.setSoTimeout(5000);
			grid.performItemClick(null, 0, 0);
			sauna.accept().close(); // the set-up text comes with no join to wait for
		}

		// Now on the saved network Home, so the access tap needs no join.
		onWifi("Home");
		click(R.id.search_btn);
		// Waits for any connection thread the search started, so the check that nothing was
		// configured does not race it.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof DeviceMainClientActivity.connWIFIThread) {
				t.join();
			}
		}
		// No network was added, since the phone is already on Home.
		assertTrue(wifi.getConfiguredNetworks().isEmpty());
		grid.performItemClick(null, 0, 0);
		// The tap opens control with the announced ip straight away.
		assertEquals("127.0.0.1", shadowOf(a).getNextStartedActivity().getStringExtra("ip"));
	}
}
