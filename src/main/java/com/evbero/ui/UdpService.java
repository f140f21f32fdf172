/*
 * Holds one UDP socket on LOCAL_PORT for both sending and receiving: startClientModel opens it and
 * starts the receive thread, and sendData queues datagrams on a single writer thread. The receive
 * loop sorts each datagram into a control frame or an announcement, so the control screens and the
 * device list are both fed from this one thread. Sends are dropped until startClientModel has
 * opened the socket.
 */
package com.evbero.ui;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;

import com.evbero.bean.Common;
import com.evbero.bean.ConnedDeviceDB;
import com.evbero.bean.DeviceBean;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Talks to controllers on the home network over UDP: frames go as datagrams to ip:shared_port, and
 * it listens on LOCAL_PORT. A received frame goes byte by byte (two lowercase hex characters) to
 * the front control screen's lT and is broadcast as GATT_CONNECTED; any other datagram is a
 * controller announcing its MAC, recorded in localIps and ConnedDeviceDB (one row per MAC, its ip
 * refreshed) and broadcast as "client.update", on which the device list reloads.
 */
public class UdpService extends Service {
	public static final int LOCAL_PORT = 50001;
	/**
	 * Checked for each frame: true sends frames to ControlActivity's queue, false to
	 * UdpControlActivity's.
	 */
	public static boolean controlIsFront = false;
	/** Controllers heard on the network, by MAC. */
	public static final Map<String, DeviceBean> localIps = new ConcurrentHashMap<String, DeviceBean>();
	/** Frames received since the service started. */
	public volatile int receivedFrames = 0;

	private final IBinder binder = new LocalBinder();
	private final ExecutorService writer = Executors.newSingleThreadExecutor();
	private volatile DatagramSocket socket;
	private String currentIp;

	public class LocalBinder extends Binder {
		public UdpService getService() {
			return UdpService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Closing the socket makes the blocked receive throw, which ends the receive loop.
		if (socket != null) {
			socket.close();
		}
		// shutdownNow drops any sends still queued rather than waiting for them.
		writer.shutdownNow();
		super.onDestroy();
	}

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected();
	}

	public void setCurrentIp(String ip) {
		currentIp = ip;
	}

	/** Opens the listening socket once; later calls keep it. */
	public synchronized void startClientModel() {
		if (socket != null) {
			return;
		}
		try {
			// If the port is taken, socket stays null: no receive thread starts, every send is
			// dropped, and a later call tries again.
			socket = new DatagramSocket(LOCAL_PORT);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				receive(socket);
			}
		}).start();
	}

	public void sendData(String text) {
		sendData(text.getBytes(), currentIp);
	}

	public void sendData(final byte[] data, final String ip) {
		final DatagramSocket out = socket;
		// Read from the settings on every send, so a port change takes effect with the next
		// datagram.
		final int port = BluetoothLeService.sharedPort(this);
		if (out == null || ip == null) {
			return;
		}
		writer.execute(new Runnable() {
			public void run() {
				try {
					out.send(new DatagramPacket(data, data.length, InetAddress.getByName(ip), port));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void receive(DatagramSocket in) {
		// One buffer is reused for every datagram; anything past 1024 bytes is cut off.
		byte[] buffer = new byte[1024];
		while (!in.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				in.receive(packet);
			} catch (IOException e) {
				return;
			}
			int length = packet.getLength();
			// A frame needs a start byte of 0x55, 0x56 or 0x57 and a second byte equal to the
			// datagram's length: an 11-byte datagram beginning 55 0b passes, while one beginning
			// 55 0c does not and is taken as an announcement.
			int start = buffer[0] & 0xff;
			if (length > 2 && (start == 0x55 || start == 0x56 || start == 0x57)
					&& (buffer[1] & 0xff) == length) {
				receivedFrames++;
				LinkedBlockingQueue<String> queue = controlIsFront ? ControlActivity.lT
						: UdpControlActivity.lT;
				for (int i = 0; i < length; i++) {
					queue.offer(String.format("%02x", buffer[i] & 0xff));
				}
				sendBroadcast(new Intent(BluetoothLeService.ACTION_GATT_CONNECTED));
			} else {
				// Only the received length is decoded, since the reused buffer may still hold part
				// of a longer earlier datagram past it.
				String mac = new String(buffer, 0, length).trim();
				DeviceBean bean = new DeviceBean();
				bean.setDeviceName(mac);
				bean.setDeviceMac(mac);
				bean.setDeviceIp(packet.getAddress().getHostAddress());
				bean.setDeviceStatus(Common.online);
				localIps.put(mac, bean);
				ConnedDeviceDB.getInstance(this).insert(bean);
				sendBroadcast(new Intent("client.update"));
			}
		}
	}
}
