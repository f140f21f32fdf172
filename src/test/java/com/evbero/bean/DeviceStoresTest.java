/*
 * Runs the device stores against Robolectric's SQLite. The stores are per-process singletons
 * shared by every test, so clear empties both before each test and no test depends on another's
 * rows.
 */
package com.evbero.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The stores the set-up and access screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class DeviceStoresTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ConnedDeviceDB accessed = ConnedDeviceDB.getInstance(app);
	private final SettingDeviceDB setUp = SettingDeviceDB.getInstance(app);

	@Before
	public void clear() {
		accessed.deleteAll();
		setUp.deleteAll();
	}

	private static DeviceBean device(String name, String mac, String ip) {
		DeviceBean bean = new DeviceBean();
		bean.setDeviceName(name);
		bean.setDeviceMac(mac);
		bean.setDeviceIp(ip);
		return bean;
	}

	/** A controller heard again (new ip) keeps its one row, its nickname and its online state. */
	@Test
	public void accessedControllersAreOneRowPerMacWithTheIpRefreshed() {
		// Two controllers, then a nickname given to the first through updateOneData.
		accessed.insert(device("A0:B1", "A0:B1", "10.0.0.5"));
		accessed.insert(device("C2:D3", "C2:D3", "10.0.0.6"));
		DeviceBean renamed = accessed.queryOneDataByMac("A0:B1").get(0);
		renamed.setDeviceName("Garden");
		accessed.updateOneData(renamed);

		// Hearing the same MAC again returns 0 from insert, and the row must keep the nickname
		// while taking the new ip.
		assertEquals(0, accessed.insert(device("A0:B1", "A0:B1", "10.0.0.9")));
		ArrayList<DeviceBean> rows = accessed.queryOneDataByMac("A0:B1");
		assertEquals(1, rows.size());
		assertEquals("Garden", rows.get(0).getDeviceName());
		assertEquals("10.0.0.9", rows.get(0).getDeviceIp());
		// Online, although the beans built here never set a status.
		assertEquals(Common.online, rows.get(0).getDeviceStatus());
		// Still two rows: the repeated MAC added none.
		assertEquals(2, accessed.queryAllData().size());
	}

	/** A delete on one thread and queries on another: neither closes the handle under the other. */
	@Test
	public void deletesAndQueriesOnTwoThreads() throws InterruptedException {
		DeviceDB listed = DeviceDB.getInstance(app);
		// An array, so the lambda can hand a failure back to the test thread.
		Throwable[] failed = new Throwable[1];
		Thread deletes = new Thread(() -> {
			try {
				// 300 rounds on each side give the two threads time to overlap.
				for (int i = 0; i < 300; i++) {
					accessed.deleteOneData("10.0.0.5");
					listed.deleteAll();
				}
			} catch (Throwable e) {
				failed[0] = e;
			}
		});
		deletes.start();
		for (int i = 0; i < 300; i++) {
			accessed.queryAllData();
			listed.queryAllData();
		}
		// Joined before the check, so a failure written by the deleting thread is visible here.
		deletes.join();
		assertNull(failed[0]);
	}

	/** One set-up time per sauna name, the latest set-up replacing the earlier one. */
	@Test
	public void setUpTimeIsKeptPerName() {
		// An empty store answers null, not an empty list.
		assertNull(setUp.queryAllData());
		setUp.insert(device("wifi-A1", null, null), 1000);
		setUp.insert(device("wifi-B2", null, null), 1500);
		setUp.insert(device("wifi-A1", null, null), 2000);
		ArrayList<DeviceBean> rows = setUp.queryAllData();
		assertEquals(2, rows.size());
		for (DeviceBean row : rows) {
			// wifi-A1's second set-up at 2000 replaced its 1000, while wifi-B2 keeps 1500.
			assertEquals(row.getDeviceName().equals("wifi-A1") ? 2000 : 1500, row.getOfflineNumber());
		}
	}
}
