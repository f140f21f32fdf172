/*
 * Plain data holder for one access-point scan result: router and phone MAC, phone signal strength,
 * SSID and a connection flag, all kept as strings in public fields with matching getters and
 * setters.
 */
package com.evbero.bean;

public class ApBean {
public String routerMac;
public String connectioned ;
public String phoneMac;
public String phoneRssi;
public String ssid;

public String getConnectioned() {
	return connectioned;
}

public String getRouterMac() {
	return routerMac;
}

public void setRouterMac(String routerMac) {
	this.routerMac = routerMac;
}

public String getPhoneMac() {
	return phoneMac;
}

public void setPhoneMac(String phoneMac) {
	this.phoneMac = phoneMac;
}

public String getPhoneRssi() {
	return phoneRssi;
}

public void setPhoneRssi(String phoneRssi) {
	this.phoneRssi = phoneRssi;
}

public String getSsid() {
	return ssid;
}

public void setSsid(String ssid) {
	this.ssid = ssid;
}

public void setConnectioned(String connectioned) {
	this.connectioned = connectioned;
}


}
