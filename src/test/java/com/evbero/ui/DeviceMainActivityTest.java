/*
 * Exercises the access-point list screen against Robolectric's Wi-Fi shadows. setUp empties the
 * device table and installs a scan, and open builds the screen. Each test reads the grid through
 * names, or the next started activity through opened. connected plays the system broadcast for a
 * joined Wi-Fi network and idles the main looper so the screen's receiver runs before the asserts.
 * Timeouts are driven by moving the main looper forward rather than by waiting.
 */
package com.evbero.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;

import com.evbero.Host;
import com.evbero.bean.Common;
import com.evbero.bean.DeviceBean;
import com.evbero.bean.DeviceDB;
import com.evbero.wifi.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceMainActivityTest {
	private Application app;
	private WifiManager wifi;
	private DeviceMainActivity screen;
	private GridView grid;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// The device table persists across tests, so it is emptied first.
		DeviceDB.getInstance(app).deleteAll();
		// Of these three, only wifi-sauna1 is listed by the screen as a controller's AP.
		scan("wifi-sauna1", "wifi-socket", "home");
	}

	private void scan(String... ssids) {
		List<ScanResult> results = new ArrayList<>();
		for (String ssid : ssids) {
			ScanResult result = new ScanResult();
			result.SSID = ssid;
			// BSSIDs differ by position in the list, so each result is a separate AP.
			result.BSSID = "AA:BB:CC:00:00:0" + results.size();
			result.capabilities = "[ESS]";
			result.frequency = 2412;
			results.add(result);
		}
		shadowOf(wifi).setScanResults(results);
	}

	private void open() {
		screen = Robolectric.buildActivity(DeviceMainActivity.class).setup().get();
		grid = screen.findViewById(R.id.gridview);
	}

	private String names() {
		List<String> names = new ArrayList<>();
		ListAdapter adapter = grid.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(((DeviceBean) adapter.getItem(i)).getDeviceName());
		}
		return names.toString();
	}

	private String opened() {
		Intent next = shadowOf(screen).getNextStartedActivity();
		// Returns null when nothing was started, so a test can assert that no screen opened.
		return next == null ? null : next.getComponent().getClassName() + " " + next.getStringExtra("ip");
	}

	private void connected() {
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
						true, NetworkInfo.State.CONNECTED)));
		// Runs the broadcast's receiver on the main looper before returning.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Controllers' APs seen in the scan are listed; stored ones not seen are not; one row per AP. */
	@Test
	public void listsControllerApsAndSearchRescans() {
		DeviceBean gone = new DeviceBean();
		gone.setDeviceName("wifi-gone");
		gone.setDeviceMac("wifi-gone");
		// Stored but absent from the scan, so it must not be listed; it stays in the table, which
		// makes the three rows counted below.
		DeviceDB.getInstance(app).insert(gone);
		open();
		assertEquals("[wifi-sauna1]", names());
		scan("wifi-sauna1", "wifi-sauna2");
		screen.findViewById(R.id.search_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The newly seen AP is listed first.
		assertEquals("[wifi-sauna2, wifi-sauna1]", names());
		assertEquals(3, DeviceDB.getInstance(app).queryAllData().size());
		// The search dialog closes itself after 3 s; a tap meanwhile keeps its connecting dialog.
		Dialog searching = ShadowProgressDialog.getLatestDialog();
		grid.performItemClick(null, 0, 0);
		Dialog connecting = ShadowProgressDialog.getLatestDialog();
		// Waiting until the search dialog closes shows that its 3 s close leaves the connecting
		// dialog from the tap showing.
		Host.waitFor(() -> !searching.isShowing());
		assertTrue(connecting.isShowing());
	}

	@Test
	public void tapOnTheConnectedApOpensControl() {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("wifi-sauna1");
		shadowOf(wifi).setConnectionInfo(info);
		open();
		grid.performItemClick(null, 0, 0);
		// Already on that AP, the tap opens control at once, with Common.ip as the ip extra.
		assertEquals(ControlActivity.class.getName() + " " + Common.ip, opened());
	}

	/** Elsewhere, a tap joins the AP and opens control on its connection, only within 20 s, and once. */
	@Test
	public void tapJoinsTheApThenOpensControlOrTimesOut() {
		open();
		grid.performItemClick(null, 0, 0);
		// The tap adds a configuration for the AP, with its SSID in quotes as WifiManager
		// configurations hold it, and enables it with the boolean argument true.
		assertEquals("\"wifi-sauna1\"", wifi.getConfiguredNetworks().get(0).SSID);
		assertTrue(shadowOf(wifi).getLastEnabledNetwork().second);
		// Advancing 20 s with no connection gives the timeout toast.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertEquals(" connect wifi time out", ShadowToast.getTextOfLatestToast());
		// A connection after the timeout must not open control.
		connected();
		assertNull(opened());
		grid.performItemClick(null, 0, 0);
		// A second tap followed by a connection opens control.
		connected();
		assertEquals(ControlActivity.class.getName() + " " + Common.ip, opened());
		ShadowToast.reset();
		// Once control has opened, the 20 s timer gives no toast, and a later connection opens
		// nothing more.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertNull(ShadowToast.getTextOfLatestToast());
		connected();
		assertNull(opened());
	}

	@Test
	public void longPressRenames() {
		open();
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		EditText name = popup.getContentView().findViewById(R.id.et_name);
		assertEquals("wifi-sauna1", name.getText().toString());
		// An empty nickname is refused with a toast, and the same popup is used again below.
		name.setText("");
		popup.getContentView().findViewById(R.id.save_btn).performClick();
		assertEquals("please input device nickname", ShadowToast.getTextOfLatestToast());
		// The trailing space is trimmed, so the list shows Sauna.
		name.setText("Sauna ");
		popup.getContentView().findViewById(R.id.save_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(popup.isShowing());
		assertEquals("[Sauna]", names());
	}
}
