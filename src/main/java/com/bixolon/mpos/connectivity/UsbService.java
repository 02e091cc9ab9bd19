/*
 * Opens the hub link over USB. connect cancels earlier threads and starts a UsbConnectThread,
 * which scans the attached devices once and calls connected on the first usable interface.
 * connected starts a UsbConnectedThread and sets state 1002. That thread keeps one UsbRequest
 * queued on the in endpoint and passes each completed packet to received. It writes with a
 * blocking bulk transfer on the out endpoint, and on cancel it releases and closes the connection.
 */
package com.bixolon.mpos.connectivity;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Handler;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The USB link to the hub: the first attached device this app may open that has an interface with
 * a bulk endpoint in and out. Opened on a ConnectThread, then read (one request of a packet at a
 * time) and written on a ConnectedThread.
 */
public class UsbService extends ConnectivityService {
	private static final String TAG = "UsbService";

	/** Timeout of one bulk write in ms. */
	private static final int WRITE_TIMEOUT = 5000;

	public UsbService(Context context, Handler handler, LinkedBlockingQueue queue) {
		super(context, handler);
	}

	public synchronized void connect() {
		Log.i(TAG, "++ connect() ++");

		cancelThreads();

		mConnectThread = new UsbConnectThread();
		mConnectThread.start();
	}

	/**
	 * Synchronized on the service like connect, so the two thread fields change together;
	 * mConnectThread is cleared because the scan has finished.
	 */
	private synchronized void connected(UsbDeviceConnection connection, UsbInterface usbInterface, UsbEndpoint in, UsbEndpoint out) {
		mConnectThread = null;
		mConnectedThread = new UsbConnectedThread(connection, usbInterface, in, out);
		mConnectedThread.start();
		setState(1002);
	}

	private class UsbConnectThread extends ConnectThread {
		@Override
		public void run() {
			UsbManager manager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
			for (UsbDevice device : manager.getDeviceList().values()) {
				// Devices are tried in the iteration order of getDeviceList; a device without
				// permission is skipped, and no permission is asked for here.
				if (!manager.hasPermission(device)) continue;
				for (int i = 0; i < device.getInterfaceCount(); i++) {
					UsbInterface usbInterface = device.getInterface(i);
					UsbEndpoint in = null;
					UsbEndpoint out = null;
					for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
						UsbEndpoint endpoint = usbInterface.getEndpoint(j);
						if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
						// The last bulk endpoint of each direction wins, and any bulk endpoint
						// that is not IN is taken as out.
						if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint;
						else out = endpoint;
					}
					if (in == null || out == null) continue;

					UsbDeviceConnection connection = manager.openDevice(device);
					if (connection == null) continue;
					// force true lets the claim detach a kernel driver; a failed claim closes the
					// connection before the next interface is tried.
					if (!connection.claimInterface(usbInterface, true)) {
						connection.close();
						continue;
					}
					Log.i(TAG, "opened " + device.getDeviceName() + " interface " + usbInterface.getId());
					connected(connection, usbInterface, in, out);
					return;
				}
			}
			Log.e(TAG, "connect failed: no USB device to open");
			connectionFailed();
		}

		@Override
		void cancel() {
		}
	}

	private class UsbConnectedThread extends ConnectedThread {
		private final UsbDeviceConnection connection;
		private final UsbInterface usbInterface;
		private final UsbEndpoint out;
		private final UsbRequest request = new UsbRequest();
		private final ByteBuffer buffer;
		private volatile boolean canceled;

		UsbConnectedThread(UsbDeviceConnection connection, UsbInterface usbInterface, UsbEndpoint in, UsbEndpoint out) {
			this.connection = connection;
			this.usbInterface = usbInterface;
			this.out = out;
			// The request is set up before the link is reported, so the device can answer at once.
			request.initialize(connection, in);
			// Sized to one packet of the in endpoint, so each completed request holds at most one
			// packet.
			buffer = ByteBuffer.allocate(in.getMaxPacketSize());
		}

		@Override
		public void run() {
			try {
				while (!canceled) {
					buffer.clear();
					// The loop also stops when queuing fails or requestWait returns some other
					// request.
					if (!request.queue(buffer) || connection.requestWait() != request) break;
					// After completion the buffer position is the count of bytes read, so only
					// that many bytes of the array are passed on.
					received(buffer.array(), buffer.position());
				}
			} catch (IllegalStateException e) {
				// the connection was closed under the request
				Log.e(TAG, "read failed: " + e);
			}
			request.close();
			// cancel sets canceled before closing, so the exit the close causes is not reported as
			// a lost link.
			if (!canceled) {
				connectionLost();
			}
		}

		@Override
		void write(byte[] buffer) {
			if (connection.bulkTransfer(out, buffer, buffer.length, WRITE_TIMEOUT) < 0) {
				Log.e(TAG, "write failed");
			}
		}

		@Override
		void cancel() {
			canceled = true;
			connection.releaseInterface(usbInterface);
			connection.close();
		}
	}
}
