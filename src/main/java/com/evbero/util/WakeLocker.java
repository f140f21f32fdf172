/*
 * One static partial wake lock: acquire first releases any lock it holds, so repeated acquires
 * never stack, and release may be called when nothing is held.
 */
package com.evbero.util;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the CPU awake while a screen talks to the controllers. One lock for the process.
 */
public class WakeLocker {
	private static PowerManager.WakeLock wakeLock;

	public static void acquire(Context context) {
		release();
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "evbero:control");
		// Taken without a timeout, so it stays held until release.
		wakeLock.acquire();
	}

	public static void release() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		wakeLock = null;
	}
}
