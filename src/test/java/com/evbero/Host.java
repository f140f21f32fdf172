/*
 * Test helper. bindServices creates both network services and registers their binders so that a
 * screen's bindService gets these instances, stopServices closes them, and waitFor drives the main
 * looper while it polls. Tests call bindServices before building a screen and stopServices after
 * destroying it.
 */
package com.evbero;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.evbero.ui.BluetoothLeService;
import com.evbero.ui.UdpService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for Robolectric: the screens bind the app's real services, and the main
 * looper runs while a test waits for the network.
 */
public class Host {
	public static BluetoothLeService tcp;
	public static UdpService udp;

	public static void bindServices() {
		Application app = RuntimeEnvironment.getApplication();
		// setupService also runs the service's onCreate.
		tcp = Robolectric.setupService(BluetoothLeService.class);
		udp = Robolectric.setupService(UdpService.class);
		ShadowApplication shadow = shadowOf(app);
		// With the binders registered, the screens' ServiceConnections receive these exact
		// instances instead of new ones.
		shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BluetoothLeService.class),
				new ComponentName(app, BluetoothLeService.class), tcp.onBind(null));
		shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, UdpService.class),
				new ComponentName(app, UdpService.class), udp.onBind(null));
		// Android answers an empty list, not null, before its first scan.
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<>());
	}

	/** Closes the services' sockets, so the next test can open its ports again. */
	public static void stopServices() {
		if (tcp != null) {
			tcp.onDestroy();
		}
		if (udp != null) {
			udp.onDestroy();
		}
		// Cleared so that a later test cannot reach services that are already destroyed.
		tcp = null;
		udp = null;
	}

	/** Runs the main looper until the condition holds, failing after five seconds. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			// Idling runs posted work, such as broadcast deliveries, which is how the network
			// threads' results reach the screen.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// Checked only after the condition has failed, so a condition that already holds
			// passes even past the deadline.
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				// The pause gives the network threads time to make progress between checks.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
