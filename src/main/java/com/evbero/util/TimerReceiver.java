/*
 * Receives broadcasts and reads the Bluetooth adapter state carried in the intent. When the
 * adapter reports STATE_ON, it starts BluetoothLeService with a "check" extra of "scan". It also
 * checks whether the intent's action equals the ACTION string.
 */
package com.evbero.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evbero.ui.BluetoothLeService;

public class TimerReceiver extends BroadcastReceiver{
	private Context context;
	// AlarmManager的ALARM服务ID标签
		public static final int ALARM_SERVICE_TAG = 111;
		// 广播接收器启动的Action
		public static final String ACTION = "cn.myandroid.timer";
		
		
		public static AlarmManager am;
		public static PendingIntent mAlarmSender;

		@Override
		public void onReceive(Context context, Intent intent) {
			this.context=context;
			System.out.println(intent.getAction());
			// An intent without EXTRA_STATE yields -1, which matches neither STATE_ON nor
			// STATE_OFF, so neither branch runs.
			final int blueState =intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
			if(BluetoothAdapter.STATE_ON==blueState){
					System.out.println("BluetoothAdapter.STATE_ON");
				// The service reads the "check" extra to know it was started for a scan.
				final Intent mintent = new Intent(context, BluetoothLeService.class);
		    	   mintent.putExtra("check", "scan");
		    	   context.startService(mintent);
			}else if(BluetoothAdapter.STATE_OFF == blueState){
				System.out.println("BluetoothAdapter.STATE_OFF");
			}
			//判断是否是 定时器触发的广播
			boolean isTimerAction = ACTION.equals(intent.getAction());
			if(isTimerAction)
			{
				
			}
		}
		
		public static void start(Context context)
		{
			
		}
		
		public static void cancel()
		{
		}

}
