/*
 * Shared static settings for camera connection: address defaults, mode flags, and the
 * online/offline codes compared against device status.
 */
package com.evbero.bean;

public class Common {
	
	//摄像头AP模式远程IP地址
	public static String remoteIp="192.168.1.100";
	//摄像头AP模式SSID
	public static String ssid="wifi-";
	//摄像头IP地址
	public static String ip="192.168.1.100";
	//摄像头是否正常模式
	public static boolean Nomarl=false;
	//是否是AP模式菜单选中选择的
	public static boolean AP=false;
	
	public static int online=1;
	public static int offline=0;

}
