/*
 * Moves bytes between the control screen and a controller over TCP, in the mode chosen by
 * setCurrentModel. Model 0 dials out and keeps one client socket; model 1 runs an accept loop that
 * keeps each incoming connection in peers, by ip. Every connection gets its own reading thread,
 * while all writes, and the delayed close of the old client, run in order on one writer thread. No
 * link opens until setCurrentModel is called, and until then every send is dropped.
 */
package com.evbero.ui;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.evbero.util.SharedPre;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The control screen's link to a controller over TCP. Model 0: client to HOST:shared_port.
 * Model 1: waits on SERVER_PORT for controllers to connect and writes to the connection from a
 * given ip. Every byte received goes to ControlActivity.lT as two lowercase hex characters;
 * connect and disconnect are broadcast as the GATT_CONNECTED and GATT_DISCONNECTED actions.
 */
public class BluetoothLeService extends Service {
	public static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
	/** The port the mode switch hands the controller in its set-up text. */
	public static final int SERVER_PORT = 60000;
	/**
	 * Read only when model 0 connects, so it must be set before setCurrentModel(0).
	 */
	public static String HOST = "";

	private final IBinder binder = new LocalBinder();
	/**
	 * One thread, so writes go out in call order and a queued close runs after them.
	 */
	private final ExecutorService writer = Executors.newSingleThreadExecutor();
	/**
	 * Keyed by the peer's address: a second connection from the same ip takes over the entry.
	 */
	private final Map<String, Socket> peers = new ConcurrentHashMap<String, Socket>();
	private volatile int currentModel = 0;
	private volatile Socket client;
	private volatile ServerSocket server;
	private String currentIp;

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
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
		stopClientModel();
		writer.shutdown();
		super.onDestroy();
	}

	public void setCurrentIp(String ip) {
		currentIp = ip;
	}

	public int getCurrentModel() {
		return currentModel;
	}

	/** Closes the links of the old model and opens the new one's. */
	public void setCurrentModel(int model) {
		// Always tears down first, so switching models, or choosing the same one again, never
		// leaves two sets of sockets open.
		stopClientModel();
		currentModel = model;
		if (model == 0) {
			new Thread(new Runnable() {
				public void run() {
					// connect blocks for up to five seconds and receive blocks until the link
					// closes, so neither may run on the caller's thread.
					connectClient();
				}
			}).start();
		} else {
			new Thread(new Runnable() {
				public void run() {
					acceptControllers();
				}
			}).start();
		}
	}

	public void stopClientModel() {
		final Socket old = client;
		// Cleared before the close is queued, so sends made from now on are dropped instead of
		// reaching the old socket.
		client = null;
		// Closed after the writes already queued, such as the set-up text the mode switch sends.
		writer.execute(new Runnable() {
			public void run() {
				close(old);
			}
		});
		try {
			if (server != null) {
				// Closing the listener makes the blocked accept throw, which ends the accept loop.
				server.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		server = null;
		for (Socket peer : peers.values()) {
			close(peer);
		}
		peers.clear();
	}

	public void sendData(byte[] data) {
		write(client, data);
	}

	public void sendData(String text) {
		sendData(text.getBytes());
	}

	public void sendData(byte[] data, String ip) {
		write(peers.get(ip), data);
	}

	/** The controller's port, the shared_port setting (50000 until the control screen saves it). */
	static int sharedPort(Context context) {
		String port = SharedPre.SharedExtract(context, SharedPre.shared_port);
		// A stored value that is not a whole number makes parseInt throw NumberFormatException
		// here.
		return Integer.parseInt(port == null ? "50000" : port.trim());
	}

	private void connectClient() {
		Socket socket = new Socket();
		try {
			// Published before connecting, so a mode switch during the five-second connect can
			// close the socket and abort the attempt.
			client = socket;
			socket.connect(new InetSocketAddress(HOST, sharedPort(this)), 5000);
			receive(socket);
		} catch (Exception e) {
			e.printStackTrace();
			close(socket);
		}
	}

	private void acceptControllers() {
		try {
			ServerSocket serverSocket = new ServerSocket();
			// Set before bind, so the port can be bound again while connections from an earlier
			// listener still linger.
			serverSocket.setReuseAddress(true);
			serverSocket.bind(new InetSocketAddress(SERVER_PORT));
			server = serverSocket;
			while (!serverSocket.isClosed()) {
				final Socket peer = serverSocket.accept();
				final String ip = peer.getInetAddress().getHostAddress();
				peers.put(ip, peer);
				new Thread(new Runnable() {
					public void run() {
						receive(peer);
						// Removes the entry only if it still maps to this socket, so a newer
						// connection from the same ip stays.
						peers.remove(ip, peer);
					}
				}).start();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Reads until the link closes, between the connected and disconnected broadcasts. */
	private void receive(Socket socket) {
		sendBroadcast(new Intent(ACTION_GATT_CONNECTED));
		try {
			InputStream in = socket.getInputStream();
			int b;
			while ((b = in.read()) != -1) {
				// read gives 0 to 255, so each byte becomes exactly two characters: 11 is offered
				// as "0b".
				ControlActivity.lT.offer(String.format("%02x", b));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		close(socket);
		sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED));
	}

	private void write(final Socket socket, final byte[] data) {
		if (socket == null) {
			return;
		}
		writer.execute(new Runnable() {
			public void run() {
				try {
					// Runs on the writer thread because Android refuses network I/O on the main
					// thread; a failed write is only logged.
					socket.getOutputStream().write(data);
					socket.getOutputStream().flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private static void close(Socket socket) {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
