/*
 * Plain holder for one controller's id, name, ip, MAC, status and a long counter. The stores and
 * the network services fill it through the setters and read it back through the getters; nothing
 * is checked or copied, so nulls and any number pass straight through.
 */
package com.evbero.bean;

/**
 * One controller as the lists and databases keep it. deviceStatus holds Common.online or
 * Common.offline; offlineNumber counts missed answers, and SettingDeviceDB keeps the set-up time
 * in it.
 */
public class DeviceBean {
	private String deviceId;
	private String deviceName;
	private String deviceIp;
	private String deviceMac;
	private int deviceStatus;
	/**
	 * A long, so the set-up time SettingDeviceDB reads back with getLong fits without narrowing.
	 */
	private long offlineNumber;

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceIp() {
		return deviceIp;
	}

	public void setDeviceIp(String deviceIp) {
		this.deviceIp = deviceIp;
	}

	public String getDeviceMac() {
		return deviceMac;
	}

	public void setDeviceMac(String deviceMac) {
		this.deviceMac = deviceMac;
	}

	public int getDeviceStatus() {
		return deviceStatus;
	}

	public void setDeviceStatus(int deviceStatus) {
		this.deviceStatus = deviceStatus;
	}

	public long getOfflineNumber() {
		return offlineNumber;
	}

	public void setOfflineNumber(long offlineNumber) {
		this.offlineNumber = offlineNumber;
	}
}
