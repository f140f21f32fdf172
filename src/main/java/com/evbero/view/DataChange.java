/*
 * Callback that ChannelView and SetImageView use to report a new value as text.
 */
package com.evbero.view;

public interface DataChange {
	void OnDataChange(String ffs);
}
