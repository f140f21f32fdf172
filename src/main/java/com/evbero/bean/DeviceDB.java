/*
 * Singleton store for cameras in a SQLite table holding id, name, IP, MAC and status. Every public
 * method opens the shared static handle, runs one statement or query and closes it, and each is
 * synchronized on the single instance. insert adds a row only when queryOneDataByMac finds no row
 * with that MAC. Reads go through ConvertTodata, which maps each cursor row to a DeviceBean.
 * Unlike ConnedDeviceDB it keeps no offline counter and never rewrites an existing row from
 * insert.
 */
package com.evbero.bean;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * 设备数据管理db类，有设备id，名称，在线状态，IP地址，mac地址
 *
 */
public class DeviceDB {
	//设备id，设备名称,设备IP,设备MAC地址
	public static final String KEY_ID = "_id";
	public static final String deviceId = "deviceId";//摄像头id
	public static final String deviceName = "deviceName";//摄像头名称
	public static final String deviceIp = "deviceIp";//摄像头IP地址
	public static final String deviceMac = "deviceMac";//摄像头MAC地址
	public static final String deviceStatus = "deviceStatus";//摄像头在线状态
	
	/**
	 * A different database file from ConnedDeviceDB's, though the table name is the same.
	 */
	private static final String DB_NAME = "device.db";
	private static final String DB_TABLE = "device";
	/**
	 * Changing this value triggers onUpgrade, which discards all stored rows.
	 */
	private static final int DB_VERSION= 2;
	//私有构造函数
	private DeviceDB(Context _context) {
		context=_context;

	}
	//默认变量
	private static DeviceDB deviceDB;
	/**
	 * Valid only between open() and close() inside one synchronized call; null otherwise.
	 */
	private static SQLiteDatabase db;
	private static DBOpenHelper dbOpenHelper;
	private final Context context;
	/**
	 * @Discription: 单例模式获取DB实例
	 * @param context 上下文
	 * @return 设备db对象
	 */  
	public static DeviceDB getInstance(Context context) {
		// The Context of the first caller is kept for the life of the process; later arguments are
		// ignored.
		if (deviceDB == null) {
			syncInit(context);
		}
		return deviceDB;
	}
	/**
	 * @Discription: 初始化db对象
	 * @param context
	 */  
	private static synchronized void syncInit(Context context) {
		// Rechecked under the lock so concurrent first calls still create a single instance and
		// helper.
		if (deviceDB == null) {
			deviceDB = new DeviceDB(context);
			dbOpenHelper=new DBOpenHelper(context,DB_NAME,null,DB_VERSION);
		}
	}

	/**
	 * The MAC column here has no unique constraint, so one row per MAC holds only through insert's
	 * lookup. Status is declared as text.
	 */
	private static class DBOpenHelper extends SQLiteOpenHelper {
		//表结构定义
		private static final String DB_CREATE = "create table " + DB_TABLE
				+ " (" + KEY_ID +" INTEGER PRIMARY KEY autoincrement ,"+ deviceId +" "+" varchar(10), "+ deviceName +"  varchar(30), "+deviceIp +"  varchar(30),"
				+  deviceStatus +"  varchar(40),"+
				deviceMac+" varchar(30) )";
		public DBOpenHelper(Context context, String name,SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}
		
		@Override
		public void onCreate(SQLiteDatabase _db) {
			_db.execSQL(DB_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion) {
			// Upgrade keeps no data: the table is dropped and recreated empty.
			_db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE);
			onCreate(_db);
		}
	}
	//关闭数据库
	private synchronized void close() {

		if (db != null) {
			db.close();
			db = null;
		}
	}    
	//打开数据库
	private synchronized void open() throws SQLiteException {
		try {
			// Falls back to a readable handle when a writable one cannot be opened.
			db = dbOpenHelper.getWritableDatabase();
		} catch (SQLiteException ex) {
			db = dbOpenHelper.getReadableDatabase();
		}
	}
	/**
	 * 根据设备MAC地址查询某个设备的记录
	 * @param propsId MAC地址
	 * @return 查询到的结果集
	 */
	public synchronized ArrayList<DeviceBean> queryOneDataByMac(String propsId) {
		// A null MAC becomes the text "null" through String.valueOf. Rows come newest first, by
		// _id descending.
		String[] args = new String[] { String.valueOf(propsId) };
		open();
		Cursor results = db.query(DB_TABLE, new String[] {
				DeviceDB.deviceId,DeviceDB.deviceName,DeviceDB.deviceIp,DeviceDB.deviceMac,deviceStatus }, 
				DeviceDB.deviceMac+"=?", args, null, null, " "+KEY_ID+" desc");
		ArrayList<DeviceBean> ma =  ConvertTodata(results); 
		close();
		return ma;
	}
	/**
	 * 插入设备信息
	 * @param deviceBean 设备信息
	 * @return 新记录的行id，设备已存在时为0
	 */
	public synchronized long insert(DeviceBean deviceBean) {
		// The lookup opens and closes on its own; the second open happens only when no row has
		// this MAC. On a failed write l becomes -1 from SQLiteDatabase.insert.
		ArrayList<DeviceBean> deviceBeans=queryOneDataByMac(deviceBean.getDeviceMac());

		long l;
		if((deviceBeans!= null && deviceBeans.size()>0)){
			l = 0;
		}else{
			open();
			ContentValues newValues = new ContentValues();
			newValues.put(DeviceDB.deviceId,     deviceBean.getDeviceId());
			newValues.put(DeviceDB.deviceName,     deviceBean.getDeviceName());
			newValues.put(DeviceDB.deviceIp,     deviceBean.getDeviceIp());
			newValues.put(DeviceDB.deviceMac,  deviceBean.getDeviceMac()); 
			newValues.put(DeviceDB.deviceStatus, deviceBean.getDeviceStatus()); 
			l=db.insert(DB_TABLE, null, newValues);
			close();
		}  
		return l;
	}

	/**
	 * 更新设备信息，这里根据MAC标识更新，IP和设备名称
	 * @param deviceBean 设备信息
	 */
	public synchronized void updateOneData(DeviceBean deviceBean) {
		open();
		// Status is concatenated into the SQL as a number while name, IP and MAC are bound. Every
		// row with the given MAC is updated, and none changes if the MAC is absent.
		db.execSQL("update "+DB_TABLE+" set deviceName=?, deviceIp=?"
				+", deviceMac=?" 
				+            ", deviceStatus="+deviceBean.getDeviceStatus() 
				+" where " + DeviceDB.deviceMac + " = ?",
				new Object[] { deviceBean.getDeviceName(), deviceBean.getDeviceIp(),
						deviceBean.getDeviceMac(), deviceBean.getDeviceMac() });
		close();
	}
	/**
	 * 获取所有数据库里面存储设备信息
	 * @return 记录结果集
	 */
	public synchronized ArrayList<DeviceBean> queryAllData() {
		open();
		// Newest rows first by _id; an empty table gives null, not an empty list.
		Cursor results = db.query(DB_TABLE, new String[] {
				DeviceDB.deviceId,DeviceDB.deviceName,DeviceDB.deviceIp,deviceMac,deviceStatus }, 
				null, null, null, null, " _id desc");
		ArrayList<DeviceBean> records =  ConvertTodata(results); 
		close();
		return records;
	}

	private synchronized ArrayList<DeviceBean> ConvertTodata(Cursor cursor) { 
		// Zero rows yields null, so callers such as insert must null-check. Columns are looked up
		// by name, so each projection must contain all five read below.
		int resultCounts=cursor.getCount();
		if (resultCounts==0||!cursor.moveToFirst())
		{ 
			cursor.close();
			return null;
		}
		else
		{
			ArrayList<DeviceBean> deviceBeans = new ArrayList<DeviceBean>(); 
			for (int i = 0; i < resultCounts; i++)
			{
				DeviceBean device=new DeviceBean();  
				device.setDeviceId(cursor.getString(cursor.getColumnIndex(DeviceDB.deviceId)));
				device.setDeviceName(cursor.getString(cursor.getColumnIndex(DeviceDB.deviceName)));
				device.setDeviceIp(cursor.getString(cursor.getColumnIndex(DeviceDB.deviceIp)));
				device.setDeviceMac(cursor.getString(cursor.getColumnIndex(DeviceDB.deviceMac)));
				// The status is stored in a text column; getInt converts it back to a number.
				device.setDeviceStatus(cursor.getInt(cursor.getColumnIndex(DeviceDB.deviceStatus)));

				deviceBeans.add(device);            
				cursor.moveToNext();
			}
			cursor.close();
			return deviceBeans;
		}
	}
	
	/**
	 * 根据设备IP删除某条设备信息
	 * @param ip 设备IP
	 */
	public synchronized void deleteOneData(String ip) { 
		open();
		// Deletes every row that has this IP, not just one.
		db.execSQL("delete from "+DB_TABLE +" where "+DeviceDB.deviceIp+" = ?", new Object[] { ip });
		close();
	}
	/**
	 * 删除数据库里面全部记录
	 */
	public synchronized void deleteAll() { 
		open();
		// Removes all rows but keeps the table.
		db.execSQL("delete from "+DB_TABLE);
		close();
	}

}
