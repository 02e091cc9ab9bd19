package com.bixolon.mpos.connectivity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bixolon.mpos.MPosControllerDevices;
import com.bixolon.mpos.service.ServiceManager;
import com.bixolon.mpos.utility.Command;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Shared base for the transport services. It holds the connection state and the connect and
 * connected threads.
 */
public class ConnectivityService {
	private static final String TAG = "ConnectivityService";
	
	protected ConnectThread mConnectThread;
	protected ConnectedThread mConnectedThread;
	protected Handler mHandler;
	// 1000: no connection, 1002: connected
	protected int mState = 1000;
	protected Context mContext;
	
	ConnectivityService(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}
	
	/**
	 * Set the current state of the connection
	 * @param state  An integer defining the current connection state
	 */
	protected synchronized void setState(int state) {
		Log.d(TAG, "setState() " + mState + " -> " + state);
		// Acts only on a real change. It updates the global connected flag and posts message 1
		// with the new state as arg1, so repeating the current state posts nothing.
		if(mState != state) {
			mState = state;
			
			if(state == 1002) {
				MPosControllerDevices.mIsConnected = true;
			} else {
				MPosControllerDevices.mIsConnected = false;
			}
			
			Log.e(TAG, "------------->MPosControllerDevices.mIsConnected : " + MPosControllerDevices.mIsConnected);

			// Give the new state to the Handler so the UI Activity can update
			mHandler.obtainMessage(1, state, -1).sendToTarget();
		}
	}
	
	/**
	 * Return the current connection state.
	 */
	synchronized int getState() {
		return mState;
	}
	
	/**
	 * Stop all threads
	 */
	synchronized void stop() {
		Log.d(TAG, "stop");
		
		cancelThreads();
		
		// 현재상태가 디스커넥트로 변경
		setState(1000);		
	}
	
	/**
	 * Cancel the connect and connected threads, leaving the state as it is.
	 */
	protected synchronized void cancelThreads() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}
	
	/**
	 * The link is up: read and write it on a StreamConnectedThread from now on.
	 */
	protected synchronized void connected(Closeable link, InputStream in, OutputStream out) {
		mConnectThread = null;
		mConnectedThread = new StreamConnectedThread(link, in, out);
		mConnectedThread.start();
		setState(1002);
	}
	
	/**
	 * Write to the ConnectedThread in an unsynchronized manner
	 * @param out The bytes to write
	 * @see ConnectedThread#write(byte[])
	 */
	void write(byte[] out) {
		// Create temporary object
		ConnectedThread r;
		// Synchronize a copy of the ConnectedThread
		synchronized (this) {
			// Writes are dropped silently unless connected. The thread is copied under the lock so
			// stop() clearing the field can't affect this call, and the write runs outside the
			// lock so a slow write doesn't block state changes.
			if (mState != 1002) return;
			r = mConnectedThread;
		}
		// Perform the write unsynchronized
		r.write(out);
	}
	
	/**
	 * Indicate that the  connection attempt failed and notify the UI Activity.
	 */
	protected void connectionFailed() {
		// Send a failure message back to the Activity
		Message msg = mHandler.obtainMessage(5);
		Bundle bundle = new Bundle();
		bundle.putString("toast", "Unable to connect device");
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		
		// 모든 스레드를 중지하고 상태를 변경한다.
		stop();
	}
	
	/**
	 * Indicate that the connection was lost and notify the UI Activity.
	 */
	protected void connectionLost() {
		// Send a failure message back to the Activity
		Message msg = mHandler.obtainMessage(5);
		Bundle bundle = new Bundle();
		bundle.putString("toast", "Device connection was lost");
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		
		// 모든 스레드를 중지하고 상태를 변경한다.
		stop();
	}
	
	/** Bytes received in command mode 0 that don't make a whole frame yet. */
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

	/**
	 * Hands received bytes to ConnectivityManager.read: in command mode 0 one whole frame (HEADER,
	 * id, two-byte length, payload) per call, bytes before a header dropped; in other modes each
	 * chunk as it came.
	 */
	protected void received(byte[] buffer, int length) {
		ServiceManager serviceManager = MPosControllerDevices.getServiceManager();
		if (serviceManager == null || serviceManager.getConnectivityManager() == null) return;
		if (ConnectivityHandler.commandMode != 0) {
			serviceManager.getConnectivityManager().read(Arrays.copyOf(buffer, length));
			return;
		}
		pending.write(buffer, 0, length);
		byte[] data = pending.toByteArray();
		int pos = 0;
		int headerLength = Command.HEADER.length + 1 + 2;
		while (data.length - pos >= headerLength) {
			if (data[pos] != Command.HEADER[0] || data[pos + 1] != Command.HEADER[1] || data[pos + 2] != Command.HEADER[2]) {
				pos++;
				continue;
			}
			int frameLength = headerLength + (data[pos + 4] & 0xff) * 256 + (data[pos + 5] & 0xff);
			if (data.length - pos < frameLength) break;
			serviceManager.getConnectivityManager().read(Arrays.copyOfRange(data, pos, pos + frameLength));
			pos += frameLength;
		}
		pending.reset();
		pending.write(data, pos, data.length - pos);
	}

	/**
	 * This thread runs during an attempt to make an outgoing connection
	 * with a device. It runs straight through; the connection either
	 * succeeds or fails.
	 */
	protected abstract class ConnectThread extends Thread {
		/**
		 * Cancel the connection attempt.
		 */
		abstract void cancel();
	}
	
	/**
	 * This thread runs during a connection with a remote device.
	 * It handles all incoming and outgoing transmissions.
	 */
	protected abstract class ConnectedThread extends Thread {
		/**
		 * Write to the connected OutStream.
		 * @param buffer  The bytes to write
		 */
		abstract void write(byte[] buffer);
		
		/**
		 * Cancel the connection.
		 */
		abstract void cancel();
	}

	/**
	 * A ConnectedThread over a link's pair of streams (a socket's): hands what it reads to
	 * received() until the link ends, then reports the loss unless it was cancelled.
	 */
	protected class StreamConnectedThread extends ConnectedThread {
		private final Closeable link;
		private final InputStream in;
		private final OutputStream out;
		private volatile boolean canceled;

		protected StreamConnectedThread(Closeable link, InputStream in, OutputStream out) {
			this.link = link;
			this.in = in;
			this.out = out;
		}

		@Override
		public void run() {
			byte[] buffer = new byte[4096];
			try {
				int length;
				while ((length = in.read(buffer)) > 0) {
					received(buffer, length);
				}
			} catch (IOException e) {
				Log.e(TAG, "read failed: " + e);
			}
			if (!canceled) {
				connectionLost();
			}
		}

		@Override
		void write(byte[] buffer) {
			try {
				out.write(buffer);
				out.flush();
			} catch (IOException e) {
				Log.e(TAG, "write failed: " + e);
			}
		}

		@Override
		void cancel() {
			canceled = true;
			try {
				link.close();
			} catch (IOException e) {
				Log.e(TAG, "close failed: " + e);
			}
		}
	}
}
