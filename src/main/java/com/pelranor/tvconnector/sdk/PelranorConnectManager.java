package com.pelranor.tvconnector.sdk;

import com.pelranor.tvconnector.sdk.utils.ConfigUtils;

import java.net.ServerSocket;
import java.net.Socket;

/**
 * Waits for a phone controller on the TCP port in the properties. The listener starts with the
 * first callback; once a phone has connected, hasCnt() is true and the callback is told.
 */
public class PelranorConnectManager {
	public interface ConnectCallback {
		void onConnected();
	}

	private static ConnectCallback callback;
	private static volatile Socket connection;
	private static Thread listener;

	public static synchronized void setConnectCallback(ConnectCallback cb) {
		callback = cb;
		// Only the first call starts a listener. Later calls just replace the callback.
		if (listener == null) {
			listener = new Thread("PelranorConnectManager") {
				@Override
				public void run() {
					try {
						ServerSocket server = new ServerSocket(Integer.parseInt(ConfigUtils.getValue("port")));
						// Accepts one phone, then closes the server so no further connection is
						// taken.
						connection = server.accept();
						server.close();
						notifyConnected();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			// Daemon, so a pending accept does not keep the process alive.
			listener.setDaemon(true);
			listener.start();
		}
	}

	private static synchronized void notifyConnected() {
		if (callback != null) {
			callback.onConnected();
		}
	}

	public static synchronized void removeCallback() {
		callback = null;
	}

	public static boolean hasCnt() {
		return connection != null;
	}
}
