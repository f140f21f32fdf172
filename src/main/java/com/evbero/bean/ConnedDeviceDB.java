/*
 * Keeps a SQLite table of cameras with a unique MAC address, IP, name, online status and an
 * offline counter, behind a lazily created singleton. Each public method opens the shared database
 * handle, runs one query or statement, and closes it again. All of them are synchronized on the
 * one instance, so these open/close pairs do not interleave. insert first looks the MAC up through
 * queryOneDataByMac, then either refreshes the stored IP through updateOneData or adds a new
 * online row. Query results pass through ConvertTodata, which turns a cursor into DeviceBean
 * objects.
 */
package com.evbero.bean;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class ConnedDeviceDB {
	public static final String KEY_ID = "_id";
	public static final String deviceId = "deviceId";//摄像头id
	public static final String deviceName = "deviceName";//摄像头名称
	public static final String deviceIp = "deviceIp";//摄像头IP地址
	public static final String deviceMac = "deviceMac";//摄像头MAC地址
	public static final String deviceStatus = "deviceStatus";//摄像头在线状态
	public static final String offlineNumber = "offlineNumber";//摄像头脱机次数统计
	
	/**
	 * A separate database file from the one DeviceDB uses, even though both name their table
	 * "device".
	 */
	private static final String DB_NAME = "device_conneced.db";
	private static final String DB_TABLE = "device";
	/**
	 * Raising this number makes onUpgrade drop and recreate the table, so every stored camera is
	 * lost on that upgrade.
	 */
	private static final int DB_VERSION= 2;
 
    private ConnedDeviceDB(Context _context) {
    	context=_context;
    	 
	}
 
    private static ConnedDeviceDB deviceDB;
    /**
     * Shared by all methods and set back to null by close, so it is only valid between an open()
     * and the matching close() inside one synchronized method.
     */
    private static SQLiteDatabase db;
    private static DBOpenHelper dbOpenHelper;
    private final Context context;
 
    /**
     * The first caller's Context is the one kept; contexts passed on later calls are ignored once
     * the instance exists.
     */
    public static ConnedDeviceDB getInstance(Context context) {
        if (deviceDB == null) {
            syncInit(context);
        }
        return deviceDB;
    }
 
    private static synchronized void syncInit(Context context) {
        // Second null check inside the lock, so two threads racing past the outer check still
        // create only one instance and one helper.
        if (deviceDB == null) {
        	deviceDB = new ConnedDeviceDB(context);
        	dbOpenHelper=new DBOpenHelper(context,DB_NAME,null,DB_VERSION);
        }
    }
    
    private static class DBOpenHelper extends SQLiteOpenHelper {
        /**
         * deviceMac is unique, so the table holds at most one row per MAC; deviceStatus defaults
         * to 1, the same value as Common.online, and offlineNumber defaults to 0.
         */
        private static final String DB_CREATE = "create table " + DB_TABLE
                + " (" + KEY_ID +" INTEGER PRIMARY KEY autoincrement ,"+ deviceId +" "+" varchar(10), "+ deviceName +"  varchar(30), "+deviceIp +"  varchar(30) ,"
                +  deviceStatus +"  integer default 1,"+
                offlineNumber +"  integer(20) default 0,"+ 
                deviceMac+" varchar(30) unique )";
 
        public DBOpenHelper(Context context, String name,
                SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }
 
        @Override
        public void onCreate(SQLiteDatabase _db) {
            _db.execSQL(DB_CREATE);
        }
 
        @Override
        public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion) {
            // Upgrades keep no data: the old table is dropped and rebuilt empty from DB_CREATE.
            _db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE);
            onCreate(_db);
        }
    }
 
    private synchronized void close() {
 
        if (db != null) {
            db.close();
            db = null;
        }
    }    
 
    private synchronized void open() throws SQLiteException {
        try {
            // Falls back to a readable handle when a writable one cannot be opened.
            db = dbOpenHelper.getWritableDatabase();
        } catch (SQLiteException ex) {
            db = dbOpenHelper.getReadableDatabase();
        }
    }
    
    public synchronized long insert(DeviceBean deviceBean) {
    	
    	// The lookup opens and closes the database itself, so this method opens again only on the
    	// insert branch.
    	ArrayList<DeviceBean> deviceBeans=queryOneDataByMac(deviceBean.getDeviceMac());
    	long l;
    	if((deviceBeans!= null && deviceBeans.size()>0)){
    		// Only the new IP is copied onto the stored record; its name, status and offline count
    		// stay as they were. Example: a stored row with MAC m and IP .5 plus an insert of MAC
    		// m with IP .9 leaves one row with IP .9 and returns 0.
    		DeviceBean temp=deviceBeans.get(0);
    		temp.setDeviceIp(deviceBean.getDeviceIp());
    		updateOneData(temp);
    		l = 0;
    	}else{
    		open();
	        ContentValues newValues = new ContentValues();
	        newValues.put(ConnedDeviceDB.deviceId,     deviceBean.getDeviceId());
	        newValues.put(ConnedDeviceDB.deviceName,     deviceBean.getDeviceName());
	        newValues.put(ConnedDeviceDB.deviceIp,     deviceBean.getDeviceIp());
	        newValues.put(ConnedDeviceDB.deviceMac,  deviceBean.getDeviceMac()); 
	        // New rows always start online with a zero offline count, whatever the bean carries; l
	        // receives the new row id, or -1 if SQLiteDatabase.insert fails.
	        newValues.put(ConnedDeviceDB.deviceStatus, Common.online); 
	        newValues.put(ConnedDeviceDB.offlineNumber, 0); 
	        l=db.insert(DB_TABLE, null, newValues);
	        close();
    	}  
        return l;
    }
    //查询所有数据
    public synchronized ArrayList<DeviceBean> queryAllData() {
        open();
        // Sorting by deviceStatus descending lists online rows (1) before offline rows (0). An
        // empty table gives null, not an empty list.
        Cursor results = db.query(DB_TABLE, new String[] {
        		ConnedDeviceDB.deviceId,ConnedDeviceDB.deviceName,ConnedDeviceDB.deviceIp,deviceMac,deviceStatus,offlineNumber }, 
        		null, null, null, null, " "+ConnedDeviceDB.deviceStatus+" desc");
        ArrayList<DeviceBean> records =  ConvertTodata(results); 
        close();
        return records;
    }
    //根据MAC地址查询某个摄像头条数据
   public synchronized ArrayList<DeviceBean> queryOneDataByMac(String propsId) {
        // String.valueOf turns a null MAC into the text "null", so a null argument matches only a
        // row whose MAC is literally that text.
        String[] args = new String[] { String.valueOf(propsId) };
        open();
        Cursor results = db.query(DB_TABLE, new String[] {
        		ConnedDeviceDB.deviceId,ConnedDeviceDB.deviceName,ConnedDeviceDB.deviceIp,ConnedDeviceDB.deviceMac,deviceStatus,offlineNumber }, 
        		ConnedDeviceDB.deviceMac+"=?", args, null, null, " "+KEY_ID+" desc");
        ArrayList<DeviceBean> ma =  ConvertTodata(results); 
        close();
        return ma;
    }
    public synchronized void updateOneData(DeviceBean deviceBean) {
        open();
        // The row is matched by MAC and its MAC is written back unchanged. offlineNumber and
        // deviceStatus are spliced into the SQL as numbers while name and IP are bound parameters.
        // If no row has that MAC, nothing changes.
        db.execSQL("update "+DB_TABLE+" set deviceName=?, deviceIp=?"
        		+", deviceMac=?"
        		+", offlineNumber="+deviceBean.getOfflineNumber()
        		+            ",deviceStatus="+deviceBean.getDeviceStatus() 
        		+" where " + ConnedDeviceDB.deviceMac + " = ?",
        		new Object[] { deviceBean.getDeviceName(), deviceBean.getDeviceIp(),
        				deviceBean.getDeviceMac(), deviceBean.getDeviceMac() });
        close();
    }
    
	private synchronized ArrayList<DeviceBean> ConvertTodata(Cursor cursor) { 
        try
        {
	    	ArrayList<DeviceBean> deviceBeans = null;
		  	int resultCounts=cursor.getCount();
		  	// Returns null rather than an empty list when there are no rows, so every caller has
		  	// to null-check the result, as insert does.
		  	if (resultCounts==0||!cursor.moveToFirst())
		  	{ 
		    	cursor.close();
		        return null;
		  	}
	     	else
	     	{
	     		deviceBeans = new ArrayList<DeviceBean>(); 
		     	for (int i = 0; i < resultCounts; i++)
		     	{
		     		DeviceBean device=new DeviceBean();  
		     		// Columns are read by name, so each projection passed in must include all six
		     		// columns used here.
		     		device.setDeviceId(cursor.getString(cursor.getColumnIndex(ConnedDeviceDB.deviceId)));
		     		device.setDeviceName(cursor.getString(cursor.getColumnIndex(ConnedDeviceDB.deviceName)));
		     		device.setDeviceIp(cursor.getString(cursor.getColumnIndex(ConnedDeviceDB.deviceIp)));
		     		device.setDeviceMac(cursor.getString(cursor.getColumnIndex(ConnedDeviceDB.deviceMac)));
		     		device.setDeviceStatus(cursor.getInt(cursor.getColumnIndex(ConnedDeviceDB.deviceStatus)));
		     		device.setOfflineNumber(cursor.getLong(cursor.getColumnIndex(ConnedDeviceDB.offlineNumber)));
		     		
		     		deviceBeans.add(device);            
	                cursor.moveToNext();
		     	}
		     	cursor.close();
		     	return deviceBeans;
		    }
        }catch (IllegalStateException e) {
            e.printStackTrace();
            return null;
        }
     }
    public synchronized void deleteOneData(String ip) { 
        open();
        // Removes every row with this IP; several cameras may share one.
        db.execSQL("delete from "+DB_TABLE +" where "+ConnedDeviceDB.deviceIp+" = ?", new Object[] { ip });
        close();
    }
    public synchronized void deleteOneDataForMac(String mac) { 
        open();
        // Because deviceMac is unique, this removes at most one row.
        db.execSQL("delete from "+DB_TABLE +" where "+ConnedDeviceDB.deviceMac+" = ?", new Object[] { mac });
        close();
    }
    
    public synchronized void deleteAll() { 
        open();
        // Empties the table but keeps it.
        db.execSQL("delete from "+DB_TABLE);
        close();
    }

}
