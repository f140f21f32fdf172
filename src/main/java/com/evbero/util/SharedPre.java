/*
 * Wraps one private SharedPreferences file, named by shared_name, to store, read and wipe string
 * values by key. The other constants are the keys callers pass in. Every method reopens the same
 * file through the given Context, so a value written by Sharedsave is seen by SharedExtract and
 * removed by SharedClear.
 */
package com.evbero.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPre {

	public static final String shared_name = "shared";
	public static final String shared_ip = "shared_ip";
	public static final String shared_port = "shared_port";
	public static final String shared_passwd_type = "shared_passwd_type";
	public static final String shared_password = "shared_password";
	public static final String last_ip = "last_ip";
	public static final String shared_ssid = "shared_ssid";
	public static final String shared_local_ip = "shared_local_ip";
	public static final String shared_channel = "shared_channel";

	/**
	 * 存储数据
	 *
	 * @param mContext
	 *            上下文对象
	 * @param m_key
	 *            键
	 * @param m_value
	 *            值
	 */
	public static void Sharedsave(Context mContext, String m_key, String m_value) {
		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences sp = mContext.getSharedPreferences(shared_name, 0);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(m_key, m_value);
		// commit writes synchronously before returning; its boolean result is ignored here.
		editor.commit();
	}

	/**
	 * 读取数据
	 *
	 * @param mContext
	 *            上下文对象
	 * @param m_name
	 *            键
	 * @return 值. m_name不存在时，返回值为NULL
	 */
	public static String SharedExtract(Context mContext, String m_name) {
		SharedPreferences sp = mContext.getSharedPreferences(shared_name, 0);
		// A missing key yields null, which callers such as ChannelUtil.getChannel test for.
		String m_key = sp.getString(m_name, null);
		return m_key;
	}

	/**
	 * 清除SharedPre文件
	 *
	 * @param mContext
	 *            上下文对象
	 */
	public static void SharedClear(Context mContext) {
		SharedPreferences emp = mContext.getSharedPreferences(shared_name, 0);
		SharedPreferences.Editor editor = emp.edit();
		// clear removes every key in this file at once, including all the keys listed above.
		editor.clear();
		editor.commit();
	}

}
