package com.bixolon.mpos.connectivity;

import android.content.Context;
import android.os.Handler;

import java.util.concurrent.LinkedBlockingQueue;

public class UsbService extends ConnectivityService {
	public UsbService(Context context, Handler handler, LinkedBlockingQueue queue) {
		super(context, handler);
	}

	public void connect() {
		throw new UnsupportedOperationException("Bluetooth and USB links, and the Bluetooth lookup and pairing calls");
	}
}
