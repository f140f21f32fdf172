/*
 * Keeps one row per name, with a time, in a small SQLite table. A single instance owns the open
 * helper. insert writes with replace-on-conflict against the unique name column, queryAllData
 * turns the rows into beans with the time in offlineNumber, and deleteAll empties the table. Every
 * method is synchronized and closes the database when it is done, so one call never closes the
 * handle under another.
 */
package com.evbero.bean;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Saunas set up from this phone: one row per AP name with the time of its last set-up. The time
 * comes back in DeviceBean's offlineNumber, which the set-up screen compares with the clock.
 */
public class SettingDeviceDB {
	public static final String deviceName = "deviceName";
	public static final String settingTime = "settingTime";

	private static final String DB_NAME = "device_setting.db";
	private static final String DB_TABLE = "setting";
	private static final int DB_VERSION = 1;

	private static SettingDeviceDB settingDeviceDB;
	private final DBOpenHelper dbOpenHelper;

	private SettingDeviceDB(Context context) {
		dbOpenHelper = new DBOpenHelper(context);
	}

	/**
	 * The first caller's context builds the helper; contexts passed on later calls are ignored.
	 */
	public static synchronized SettingDeviceDB getInstance(Context context) {
		if (settingDeviceDB == null) {
			settingDeviceDB = new SettingDeviceDB(context);
		}
		return settingDeviceDB;
	}

	private static class DBOpenHelper extends SQLiteOpenHelper {
		DBOpenHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The unique constraint on the name is what lets insert's CONFLICT_REPLACE swap an old
			// row out instead of adding a second one.
			db.execSQL("create table " + DB_TABLE + " (_id INTEGER PRIMARY KEY autoincrement, "
					+ deviceName + " varchar(30) unique, " + settingTime + " integer)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// A version change drops every stored time rather than carrying it over.
			db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE);
			onCreate(db);
		}
	}

	/** Records the set-up time for the bean's name, replacing an earlier time for that name. */
	public synchronized void insert(DeviceBean deviceBean, long time) {
		ContentValues values = new ContentValues();
		values.put(deviceName, deviceBean.getDeviceName());
		values.put(settingTime, time);
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		// When the name is already present, the old row is deleted and a new one inserted: wifi-A1
		// at 1000 and then at 2000 leaves one wifi-A1 row holding 2000.
		db.insertWithOnConflict(DB_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		db.close();
	}

	/** Returns null when nothing has been set up, like the other device stores. */
	public synchronized ArrayList<DeviceBean> queryAllData() {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		Cursor cursor = db.query(DB_TABLE, new String[] { deviceName, settingTime }, null, null,
				null, null, null);
		// Stays null until the first row is read, so an empty table returns null, not an empty
		// list.
		ArrayList<DeviceBean> beans = null;
		while (cursor.moveToNext()) {
			if (beans == null) {
				beans = new ArrayList<DeviceBean>();
			}
			DeviceBean bean = new DeviceBean();
			bean.setDeviceName(cursor.getString(0));
			bean.setOfflineNumber(cursor.getLong(1));
			beans.add(bean);
		}
		cursor.close();
		db.close();
		return beans;
	}

	public synchronized void deleteAll() {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		db.delete(DB_TABLE, null, null);
		db.close();
	}
}
