/*
 * Holds a single key string through a plain getter and setter, unchecked.
 */
package com.evbero.util;

/**
 * One saved channel, stored by ChannelUtil as an element of a JSON list.
 */
public class ChannelBean {
	private String key;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
}
