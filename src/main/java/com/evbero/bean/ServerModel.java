/*
 * Holds a runnable that opens a TCP server socket on port 60000, walks the device's network
 * interfaces through getLocalIpAddress and then blocks until one client connects. An IOException
 * from opening the socket or from accepting is only printed.
 */
package com.evbero.bean;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.util.Enumeration;

public class ServerModel {
	
	private ServerSocket serverSocket;
	private Runnable mcreateRunnable = new Runnable(){
		
		@Override
		public void run() {
			
			try {
				// Binds to port 60000 on every local address; bind(null, 0) below would pick any
				// free port.
				serverSocket = new ServerSocket(60000);
				if (!serverSocket.isBound()){
					serverSocket.bind(null, 0);
					
				}
				getLocalIpAddress();
				// The thread running this blocks here until a client connects; the accepted socket
				// is not kept, and the server socket stays open.
				serverSocket.accept();//堵塞程序
			} catch (IOException e) {
				
				e.printStackTrace();
			}
		}
	};
	
	
	public String getLocalIpAddress() {
		try {
			// Visits every address of every network interface.
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					inetAddress.isSiteLocalAddress();
				}
			}
		} catch (SocketException ex) {
			return null;
		}
		return null;
	}
}
