package com.bixolon.mpos.connectivity;

import android.content.Context;
import android.os.Handler;

public class BroadcastThread extends Thread {
	public volatile boolean mStop;

	public BroadcastThread(Context context, Handler handler, int timeout) {
	}

	@Override
	public void run() {
		throw new UnsupportedOperationException("Finding network printers: NetworkSearcher, BroadcastThread and the lookup lists");
	}
}
