/*
 * Forms a File path under the external storage root; constructing it creates nothing on disk.
 */
package com.evbero.util;

import android.os.Environment;

import java.io.File;

/**
 * Log file on external storage; MyApplication makes it when storage is mounted.
 */
public class LogUtil {
	private final File file;

	public LogUtil(String fileName) {
		file = new File(Environment.getExternalStorageDirectory(), fileName);
	}
}
