/*
 * Opens the hub link over Bluetooth. connect cancels earlier threads and starts a
 * BluetoothConnectThread. That thread creates and connects the RFCOMM socket, then passes it with
 * its streams to connected in ConnectivityService. On an IOException it closes the socket and
 * calls connectionFailed.
 */
package com.bixolon.mpos.connectivity;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The Bluetooth link to the hub: an RFCOMM serial-port socket, connected on a ConnectThread, then
 * read and written on a ConnectedThread.
 */
public class BluetoothService extends ConnectivityService {
	private static final String TAG = "BluetoothService";

	/** The serial port profile's service record. */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public BluetoothService(Context context, Handler handler, LinkedBlockingQueue queue) {
		super(context, handler);
	}

	public synchronized void connect(BluetoothDevice device, boolean secure) {
		Log.i(TAG, "++ connect(" + device + ", " + secure + ") ++");

		// Runs before mConnectThread is overwritten, so an earlier attempt is not left running
		// unreferenced.
		cancelThreads();

		mConnectThread = new BluetoothConnectThread(device, secure);
		mConnectThread.start();
	}

	private class BluetoothConnectThread extends ConnectThread {
		private final BluetoothDevice device;
		private final boolean secure;
		/**
		 * Volatile and null until run creates it, because cancel can be called from another thread
		 * before or during the connect.
		 */
		private volatile BluetoothSocket socket;

		BluetoothConnectThread(BluetoothDevice device, boolean secure) {
			this.device = device;
			this.secure = secure;
		}

		@Override
		public void run() {
			try {
				// secure picks an authenticated, encrypted RFCOMM link; otherwise the link is
				// insecure and needs no pairing key.
				socket = secure ? device.createRfcommSocketToServiceRecord(SPP_UUID)
						: device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
				socket.connect();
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
				if (socket != null) socket.close();
			} catch (IOException e) {
				Log.e(TAG, "close failed: " + e);
			}
		}
	}
}
