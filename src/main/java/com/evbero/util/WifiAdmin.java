/*
 * Wraps the system WifiManager: CreateWifiInfo builds a configuration from an SSID and password,
 * and addNetwork registers that configuration and switches to it.
 */
package com.evbero.util;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

/**
 * Joins Wi-Fi networks for the set-up and device list screens.
 */
public class WifiAdmin {
	private final WifiManager wifiManager;

	public WifiAdmin(Context context) {
		// The application context keeps the manager from holding on to a screen.
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/** Adds the network and switches to it; false when the system refuses either step. */
	public boolean addNetwork(WifiConfiguration config) {
		int netId = wifiManager.addNetwork(config);
		// enableNetwork runs only when addNetwork returned an id; passing true also disables the
		// other saved networks.
		return netId != -1 && wifiManager.enableNetwork(netId, true);
	}

	/**
	 * type 1: open network, 2: WEP, 3: WPA (the values stored as shared_passwd_type).
	 */
	public WifiConfiguration CreateWifiInfo(String ssid, String password, int type) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + ssid + "\"";
		if (type == 1) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else if (type == 2) {
			config.wepKeys[0] = "\"" + password + "\"";
			config.wepTxKeyIndex = 0;
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else {
			config.preSharedKey = "\"" + password + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		}
		return config;
	}
}
