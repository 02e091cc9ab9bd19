/*
 * Opens the hub link over TCP. connect starts a NetworkConnectThread, whose run connects the
 * socket with a timeout and hands it with its streams to connected in ConnectivityService. On an
 * IOException it closes the socket and calls connectionFailed instead.
 */
package com.bixolon.mpos.connectivity;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The TCP link to the hub: connects on a ConnectThread, then reads and writes on a
 * ConnectedThread.
 */
public class NetworkService extends ConnectivityService {
	private static final String TAG = "NetworkService";

	/** Connect timeout in ms when the caller gives 0. */
	private static final int DEFAULT_TIMEOUT = 5000;

	public NetworkService(Context context, Handler handler, LinkedBlockingQueue queue) {
		super(context, handler);
	}

	public synchronized void connect(String host, int port, int timeout) {
		Log.i(TAG, "++ connect(" + host + ", " + port + ", " + timeout + ") ++");

		// A timeout of 0 becomes DEFAULT_TIMEOUT, so connect(host, port, 0) waits up to 5000 ms
		// rather than without limit, as Socket.connect would for 0.
		mConnectThread = new NetworkConnectThread(host, port, timeout == 0 ? DEFAULT_TIMEOUT : timeout);
		mConnectThread.start();
	}

	private class NetworkConnectThread extends ConnectThread {
		private final String host;
		private final int port;
		private final int timeout;
		/**
		 * Made with the thread, so cancel can close it at any time; a close during connect makes
		 * connect throw, and run then reports failure.
		 */
		private final Socket socket = new Socket();

		NetworkConnectThread(String host, int port, int timeout) {
			this.host = host;
			this.port = port;
			this.timeout = timeout;
		}

		@Override
		public void run() {
			try {
				socket.connect(new InetSocketAddress(host, port), timeout);
				connected(socket, socket.getInputStream(), socket.getOutputStream());
			} catch (IOException e) {
				Log.e(TAG, "connect failed: " + e);
				cancel();
				connectionFailed();
			}
		}

		@Override
		void cancel() {
			try {
				socket.close();
			} catch (IOException e) {
				Log.e(TAG, "close failed: " + e);
			}
		}
	}
}
