package com.bixolon.mpos.connectivity;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.bixolon.mpos.config.util.NetworkSearcher;

import java.net.SocketException;

/**
 * Runs the network search (NetworkSearcher) for timeout ms on its own thread; its result goes to
 * MPosNetwork.setSearchedAddress. Setting mStop ends it early without storing.
 */
public class BroadcastThread extends Thread {
	private static final String TAG = "BroadcastThread";

	public volatile boolean mStop;
	private final int mTimeout;

	public BroadcastThread(Context context, Handler handler, int timeout) {
		mTimeout = timeout;
	}

	@Override
	public void run() {
		Log.i(TAG, "++ run() ++");
		try {
			new NetworkSearcher() {
				@Override
				protected boolean stopped() {
					return mStop;
				}
			}.search(mTimeout, (byte) 3);
		} catch (SocketException e) {
			Log.w(TAG, e.getMessage());
		} catch (InterruptedException e) {
			Log.w(TAG, e.getMessage());
		}
	}
}
