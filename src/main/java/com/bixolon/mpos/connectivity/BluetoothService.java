package com.bixolon.mpos.connectivity;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import java.util.concurrent.LinkedBlockingQueue;

public class BluetoothService extends ConnectivityService {
	public BluetoothService(Context context, Handler handler, LinkedBlockingQueue queue) {
		super(context, handler);
	}

	public void connect(BluetoothDevice device, boolean secure) {
		throw new UnsupportedOperationException("Bluetooth and USB links, and the Bluetooth lookup and pairing calls");
	}
}
