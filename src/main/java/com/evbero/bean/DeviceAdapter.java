/*
 * Array adapter over a caller-supplied list of DeviceBean objects, binding each camera's name, IP,
 * MAC and status icon into one row layout. The same list is passed to the superclass and kept in
 * items. addItem, deleteItem and updateItem therefore edit that list directly and then call
 * notifyDataSetChanged so the list view redraws. Rows are matched by deviceId through findItem.
 */
package com.evbero.bean;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evbero.wifi.R;

import java.util.ArrayList;

public class DeviceAdapter extends ArrayAdapter<DeviceBean> {
	private Context context; 
	private int resourceId;
	private ArrayList<DeviceBean> items;
	private boolean  display;
	
	 
	
	public DeviceAdapter( Context context, int resourceId,
			ArrayList<DeviceBean> items,boolean  display ) {
		super(context, resourceId, items);
		this.resourceId = resourceId;
		this.items = items;
		this.context = context;
		this.display = display; 
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row view is reused; a new one is inflated with no parent only when the list
		// has none to give.
		View view = convertView;
		if (view == null) {
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(resourceId, null);
		}
		DeviceBean user = items.get(position);
		if (user != null) {
			ImageView view2 = (ImageView)view.findViewById(R.id.ItemImage);
			ImageView StatusImage = (ImageView)view.findViewById(R.id.StatusImage);
			TextView ItemName = (TextView) view.findViewById(R.id.ItemName);
			TextView ItemIP = (TextView) view.findViewById(R.id.ItemIP);
			TextView ItemMac = (TextView) view.findViewById(R.id.ItemMac);
			
			if (ItemName != null) { 
				ItemName.setText(user.getDeviceName());
			}
			if (ItemIP != null) {
				ItemIP.setText(user.getDeviceIp());
			}
			if (ItemMac != null) {
				ItemMac.setText(user.getDeviceMac());
			}
			
			//摄像头在线状态图标显示
			if(StatusImage != null){
				// Only a status equal to Common.online (1) shows the online icon; 0 or any other
				// value shows the offline icon.
				if(Common.online==user.getDeviceStatus()){
					StatusImage.setImageResource(R.drawable.online);
				}else{
					StatusImage.setImageResource(R.drawable.offline);
				}
			}
			//是否显示摄像头在线图标
			if(display){
				// The display flag is fixed at construction; INVISIBLE hides the icon but keeps
				// its space in the row.
				StatusImage.setVisibility(View.VISIBLE);
			}else{
				StatusImage.setVisibility(View.INVISIBLE);
			}
		}
		return view;
	}
	 
	public boolean addItem(DeviceBean user) {
		try {
			// New devices go to position 0, so the latest added appears at the top; any exception
			// from the list is reported as false.
			items.add(0,user);
			notifyDataSetChanged();
			return true;
		} catch (Exception e) {
			return false;
		}
	}	

	public void deleteItem(DeviceBean user) {
		// Nothing happens when no entry has the same deviceId.
		int pos = findItem(user);
		if (pos >= 0) {
			deleteItem(pos, true);
		} 
	}  

	public void deleteItem(int pos, boolean updateUI) { 
		// updateUI false lets a caller remove several rows and redraw once at the end.
		items.remove(pos);
		if(updateUI)
			notifyDataSetChanged(); 
	}  

	public void selectItem(int pos) {
		notifyDataSetChanged();
	}
	
	public boolean isSelectItem(int pos){
		return true;
	}	 
	
	public void updateItem(DeviceBean user) {
		int pos = findItem(user);
		if (pos >= 0) {
			// Replaces the first entry with the same deviceId; the view is redrawn even when no
			// match is found.
			items.set(pos, user);
		}
		notifyDataSetChanged();
	}  
	
	public int findItem(DeviceBean user) {
		for (int i = 0; i < items.size(); i++) {
			DeviceBean m = items.get(i);
			// TextUtils.equals treats two null ids as equal, and the first matching index wins.
			if (TextUtils.equals(m.getDeviceId(), user.getDeviceId())) {
				return i;
			}
		}
		return -1;
	}
	 
	 
	
	public void refresh(){ 
		notifyDataSetChanged();
	}
	 
  
	 
}
