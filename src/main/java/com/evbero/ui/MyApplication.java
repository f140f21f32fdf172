/*
 * Keeps the running Application in a static instance and, only when external storage is mounted,
 * creates one shared LogUtil writing log.txt; the other fields are public values shared across the
 * process.
 */
package com.evbero.ui;

import android.app.Application;
import android.os.Environment;
import android.os.Vibrator;

import com.evbero.util.LogUtil;

import java.util.HashMap;

public class MyApplication extends Application {
	private static MyApplication mInstance = null;
	public boolean m_bKeyRight = true;
	public static LogUtil logUtil;
	public Vibrator mVibrator01;
	public static boolean isConningWifi = false;

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
		if (Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED)) {
			if (logUtil == null) {
				logUtil = new LogUtil("log.txt");
			}

		}
	}

	/**
	 * Returns null until onCreate has run.
	 */
	public static MyApplication getInstance() {

		return mInstance;
	}

	public static final String USER_ONLINE = "1";
	public static final String USER_OFFLINE = "2";

	public static HashMap<String, String> roasterStatus;

	private String mData;
	public String mTv;
	public static int type;
	public static String ssid = "";
	public static String password = "";

}
