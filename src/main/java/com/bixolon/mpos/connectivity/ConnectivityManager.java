/*
 * Routes a controller's connections and writes over USB, Bluetooth or network, keeping one service
 * per transport and two static 256-entry slot tables shared by every instance. Each connect
 * overload creates or reuses its transport service and registers it with the service manager.
 * disconnect and the write overloads find a slot, ask the parent handler for that slot's interface
 * type, then stop or write through the matching service. Unless bypassed, payloads are framed by
 * makeMPosCommand with the slot's device ID and the selected command mode. Incoming bytes go to
 * read, which hands them to getRealData along with the physical slot table.
 */
package com.bixolon.mpos.connectivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.bixolon.mpos.MPosControllerDevices;
import com.bixolon.mpos.utility.Utility;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

public class ConnectivityManager extends ConnectivityHandler {

	private static final String TAG = "ConnectivityManager";

	private UsbService mUsbService = null;

	// for Bluetooth
	private BluetoothAdapter mBluetoothAdapter = null;

	// member objects for Bluetooth
	private static BluetoothService mBluetoothService = null;

	// member objects for network
	private static NetworkService mNetworkService = null;

	private BroadcastThread mBroadcastThread;
	/**
	 * Set only by the network connect; while it is null getMacAddress returns null without reading
	 * the ARP table.
	 */
	private String mAddress;

	public static int physicallyConnectedListCNT = 0;
	/**
	 * Entry i holds (byte) i once marked and 0 when empty; the count beside it is kept by the add,
	 * delete and count methods rather than recomputed from the array.
	 */
	public static byte[] physicallyConnectedList = new byte[256];

	/**
	 * Its length of 256 also bounds the handler-to-slot searches in disconnect and the write
	 * overloads.
	 */
	public static byte[] connectedDeviceList = new byte[256];

	/* Constructor */
	public ConnectivityManager(Context context, Handler handler) {
		super(context, handler);
	}

	public byte getPhysicallyconnectedList(int i) {
		Log.i(TAG, "++ getPhysicallyconnectedList(" + i + ") ++");
		Log.i(TAG, "physicallyConnectedList[" + i + "]" + physicallyConnectedList[i]);

		return physicallyConnectedList[i];
	}

	/**
	 * Marks only an empty entry, so adding index 3 twice raises the count once; an index outside 0
	 * to 255 throws ArrayIndexOutOfBoundsException.
	 */
	public void addPhysicallyconnectedList(int i) {
		Log.i(TAG, "++ addPhysicallyconnectedList(" + i + ") ++");

		if (physicallyConnectedList[i] == (byte) 0x00) {
			physicallyConnectedList[i] = (byte) i;
			setCntPhysicallyconnectedList();
		}
	}

	/**
	 * The entry is cleared unconditionally, while the count drops only when above zero, so it
	 * never goes negative.
	 */
	public void delPhysicallyconnectedList(int i) {
		Log.i(TAG, "++ deladdPhysicallyconnectedList(" + i + ") ++");

		physicallyConnectedList[i] = (byte) 0x00;
		if (physicallyConnectedListCNT > 0) {
			physicallyConnectedListCNT--;
		}
	}

	public void setCntPhysicallyconnectedList() {
		Log.i(TAG, "++ setCntPhysicallyconnectedList() ++");

		physicallyConnectedListCNT++;

		Log.i(TAG, "physicallyConnectedListCNT : " + physicallyConnectedListCNT);
	}

	public int getCntPhysicallyconnectedList() {
		Log.i(TAG, "++ getCntPhysicallyconnectedList() ++");
		Log.e(TAG, "return : " + physicallyConnectedListCNT);

		return physicallyConnectedListCNT;
	}

	public void initCntPhysicallyconnectedList() {
		Log.i(TAG, "++ initCntPhysicallyconnectedList() ++");
		physicallyConnectedListCNT++;
		Log.i(TAG, "physicallyConnectedListCNT : " + physicallyConnectedListCNT);
	}

	/**
	 * Counts non-zero entries by scanning, independent of physicallyConnectedListCNT.
	 */
	public int getConnectedListCnt() {
		Log.i(TAG, "++ getConnectedList() ++");

		int count = 0;
		for (int i = 0; i < connectedDeviceList.length; i++) {
			if (connectedDeviceList[i] != 0) {
				count++;
			}
		}

		Log.i(TAG, "getConnectedList : " + count);

		return count;
	}

	public void setConnectedList(int i) {
		Log.i(TAG, "++ setConnectedList(" + i + ") ++");

		connectedDeviceList[i] = (byte) i;
	}

	/**
	 * Stores device i at position cnt, e.g. (5, 0) puts 5 in entry 0; values above 127 wrap when
	 * cast, so 200 is stored as -56, which is still non-zero and still counted.
	 */
	public void setConnectedList(int i, int cnt) {
		Log.i(TAG, "++ setConnectedList(" + i + "," + cnt + ") ++");

		connectedDeviceList[cnt] = (byte) i;
	}

	/**
	 * Hands out the static array itself, so changes by the caller change the shared table.
	 */
	public byte[] getConnectedList() {
		Log.i(TAG, "++ getConnectedList() ++");
		Log.d(TAG, "connectedDeviceList: " + Utility.toHexString(connectedDeviceList));

		return connectedDeviceList;
	}

	/**
	 * Returns 0 once a connection attempt is made, 1022 when the adapter is disabled, and 1000
	 * when anything throws; a null adapter makes isEnabled throw, so that case also yields 1000.
	 */
	public long connect(String address, LinkedBlockingQueue queue) throws Exception {
		Log.d(TAG, "++ CONNECT (BLUETOOTH) ++");

		long ret = 1022L;
		try {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

			long result = (mBluetoothAdapter == null) ? 1022L : 0L;

			if (mBluetoothAdapter.isEnabled()) {

				// The service is built once and reused while non-null, so the queue argument only
				// takes effect on the first call after a Bluetooth disconnect.
				if (mBluetoothService == null) {
					mBluetoothService = new BluetoothService(mContext, mHandler, queue);
					MPosControllerDevices.getServiceManager().setBluetoothService(mBluetoothService);
				}

				if (mBluetoothService != null) {
					// API levels below 11 request a secure connection; later levels pass false.
					if (Build.VERSION.SDK_INT < 11) {
						connectDevice(address, true);
					} else {
						connectDevice(address, false);
					}
				}

				ret = result;
			}
		} catch (Exception e) {
			ret = 1000L;
		}

		return ret;
	}

	public void connect(String address, int portNumber, int timeout, LinkedBlockingQueue queue) {
		Log.d(TAG, "++ CONNECT (Network) ++");

		// Unlike the Bluetooth and USB paths, any existing network service is stopped and replaced
		// on every call.
		if (mNetworkService != null) {
			mNetworkService.stop();
			mNetworkService = null;
		}

		mNetworkService = new NetworkService(mContext, mHandler, queue);
		MPosControllerDevices.getServiceManager().setNetworkService(mNetworkService);

		this.mAddress = address;
		mNetworkService.connect(address, portNumber, timeout);
	}

	public void connect(LinkedBlockingQueue queue) {
		Log.d(TAG, "++ CONNECT (UsbDevice) ++");

		// for USB
		if (Build.VERSION.SDK_INT >= 12) {
			if (mUsbService == null) {
				mUsbService = new UsbService(mContext, mHandler, queue);
				MPosControllerDevices.getServiceManager().setUSBService(mUsbService);
			}

			if (mUsbService != null) {
				try {
					mUsbService.connect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void disconnect(Handler handler) {
		// If no slot has this handler, slot stays 0 and slot 0 is the one disconnected.
		int slot = 0;
		for (int i = 0; i < connectedDeviceList.length; i++) {
			if (super.getHandler(i) == handler) {
				slot = i;
				break;
			}
		}

		// Types other than 1, 2, 4 and 16 stop no service; the handler is still cleared below.
		byte type = super.getInterface(slot);

		// interface type: 1 and 2 = network, 4 = Bluetooth, 16 = USB
		switch (type) {
		case 16:
			if (mUsbService != null) {
				mUsbService.stop();
				mUsbService = null;
			}
			break;
		case 4:
			if (mBluetoothService != null) {
				mBluetoothService.stop();
				mBluetoothService = null;
			}
			break;
		case 1:
		case 2:
			if (mNetworkService != null) {
				mNetworkService.stop();
				mNetworkService = null;
			}
			break;
		}
		// Clearing the handler means later searches with it no longer match this slot.
		super.setHandler(null, slot);

		Log.d(TAG, "-- DISCONNECT --");
	}

	public void findBluetooth() {
		Set<BluetoothDevice> pairedDevices;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		if (mBluetoothAdapter == null)
			return;

		if (mBluetoothAdapter.isEnabled() == false) {
			return;
		}

		pairedDevices = mBluetoothAdapter.getBondedDevices();

		HashSet<BluetoothDevice> printerDevices = new HashSet<BluetoothDevice>();

		if (pairedDevices.size() > 0) {
			// Loop through paired devices, keeping only known printer address prefixes
			for (BluetoothDevice device : pairedDevices) {
				String address = device.getAddress();
				// Only bonded devices whose address starts with one of these five prefixes are
				// kept.
				if (address.startsWith("00:06")
						|| address.startsWith("00:19")
						|| address.startsWith("74:F0")
						|| address.startsWith("00:10")
						|| address.startsWith("00:15")) {
					printerDevices.add(device);
				}
			}
		}

		if (printerDevices.size() > 0) {
			@SuppressWarnings("unused")
			String[] trans_result = new String[printerDevices.size()];

			int i = 0;
			for (BluetoothDevice device : printerDevices) {
				trans_result[i++] = device.getName() + " " + device.getAddress();
			}
		}
	}

	/**
	 * A null address connects to every bonded device with a listed prefix in turn, and returns 0
	 * even if none match; otherwise the address is upper-cased before getRemoteDevice. Any
	 * exception gives 1000.
	 */
	private long connectDevice(String address, boolean secure) throws Exception {

		long res = 1000L;

		try {

			if (address == null) {
				Set<BluetoothDevice> pairedDevices;

				pairedDevices = mBluetoothAdapter.getBondedDevices();

				if (pairedDevices.size() > 0) {
					// Loop through paired devices, connecting to those with known printer address prefixes
					for (BluetoothDevice device : pairedDevices) {
						String mac = device.getAddress();
						if (mac.startsWith("00:06")
								|| mac.startsWith("00:19")
								|| mac.startsWith("74:F0")
								|| mac.startsWith("00:10")
								|| mac.startsWith("00:15")) {
							mBluetoothService.connect(device, secure);

						}
					}
				}
			} else {
				BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address.toUpperCase(Locale.getDefault()));
				mBluetoothService.connect(device, secure);
			}

			res = 0L;
		} catch (Exception e) {
			res = 1000L;
		}

		return res;
	}

	public void findNetworkPrinters(int timeout) {
		// The old thread is only flagged to stop and is not joined, so it may run briefly
		// alongside the new one.
		if (mBroadcastThread != null) {
			mBroadcastThread.mStop = true;
			mBroadcastThread = null;
		}

		mBroadcastThread = new BroadcastThread(mContext, mHandler, timeout);
		mBroadcastThread.start();
	}

	public String getMacAddress() {

		if (mAddress == null) {
			return mAddress;
		}

		FileReader reader = null;
		try {
			// Each ARP table line splits on runs of spaces into IP address, hardware type, flags
			// and hardware address, so index 3 is the hardware address taken from the first line
			// containing mAddress.
			reader = new FileReader("/proc/net/arp");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		BufferedReader br = new BufferedReader(reader);
		try {
			String line;
			do {
				line = br.readLine();
				if (line == null) {
					break;
				}
				Log.d(TAG, line);
				if (line.indexOf(mAddress) >= 0) {
					String[] splited = line.split("[ ]+");
					// the fourth column of the ARP table holds the hardware address
					Log.d(TAG, "[" + splited.length + "] " + splited[3]);
					return splited[3];
				}
			} while (line != null);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				br.close();
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Reached when no line matches or reading fails.
		return null;
	}

	public void write(byte[] bytes, boolean bypassMode) {
		if (bytes != null) {
			int slot = 0;
			for (int i = 0; i < connectedDeviceList.length; i++) {
				// The slot is found by this manager's own handler; if none matches, slot 0 is
				// used.
				if (mHandler == super.getHandler(i)) {
					slot = i;
					break;
				}
			}

			byte[] command = bytes;

			// Bypass mode sends the bytes unframed; otherwise they are wrapped for the slot's
			// device ID.
			if (bypassMode == false) {
				command = makeMPosCommand(super.getDeviceID(slot), bytes, getSelectCommandMode());

				Log.d(TAG, "[" + command.length + "] write: (" + Utility.toHexString(command) + ")");
				String hexCommand = Utility.toHexString(command);
				// The hex dump is logged in 1024-character pieces so long frames are printed in
				// full: a 3000-character string gives pieces 0 to 1024, 1024 to 2048 and 2048 to
				// 3000.
				for (int start = 0; start < hexCommand.length(); start += 1024) {
					int end = start + 1024;
					Log.d(TAG, hexCommand.substring(start, (end < hexCommand.length()) ? end : hexCommand.length()));
				}
				Log.d(TAG, ")");
			} else {
				Log.d(TAG, "[" + bytes.length + "] write: (" + Utility.toHexString(bytes) + ")");

				String hexCommand = Utility.toHexString(bytes);
				for (int start = 0; start < hexCommand.length(); start += 1024) {
					int end = start + 1024;
					Log.d(TAG, hexCommand.substring(start, (end < hexCommand.length()) ? end : hexCommand.length()));
				}
				Log.d(TAG, ")");
			}

			byte type = super.getInterface(slot);

			// interface type: 1 and 2 = network, 4 = Bluetooth, 16 = USB
			switch (type) {
			case 16:
				if (mUsbService != null) {
					mUsbService.write(command);
				}
				break;
			case 4:
				if (mBluetoothService != null) {
					mBluetoothService.write(command);
				}
				break;
			case 1:
			case 2:
				if (mNetworkService != null) {
					mNetworkService.write(command);
				}
				break;
			}
		}
	}

	/**
	 * Looks up the slot by the given handler.
	 */
	public void write(byte[] bytes, Handler handler) {
		if (bytes != null) {
			int slot = 0;
			for (int i = 0; i < connectedDeviceList.length; i++) {
				if (handler == super.getHandler(i)) {
					slot = i;
					break;
				}
			}

			// This overload always frames; there is no bypass path.
			byte[] command = makeMPosCommand(super.getDeviceID(slot), bytes, getSelectCommandMode());

			Log.d(TAG, "[" + command.length + "] write: (" + Utility.toHexString(command) + ")");
			String hexCommand = Utility.toHexString(command);
			for (int start = 0; start < hexCommand.length(); start += 1024) {
				int end = start + 1024;
				Log.d(TAG, hexCommand.substring(start, (end < hexCommand.length()) ? end : hexCommand.length()));
			}
			Log.d(TAG, ")");

			byte type = super.getInterface(slot);

			// interface type: 1 and 2 = network, 4 = Bluetooth, 16 = USB
			switch (type) {
			case 16:
				if (mUsbService != null) {
					mUsbService.write(command);
				}
				break;
			case 4:
				if (mBluetoothService != null) {
					mBluetoothService.write(command);
				}
				break;
			case 1:
			case 2:
				if (mNetworkService != null) {
					mNetworkService.write(command);
				}
				break;
			}
		}
	}

	public void write(int productID, byte[] bytes) {
		if (bytes != null) {
			byte[] command;

			// productID serves both as the device ID for framing and as the slot whose interface
			// type is read.
			command = makeMPosCommand(productID, bytes, getSelectCommandMode());

			Log.d(TAG, "[" + command.length + "] write: (" + Utility.toHexString(command) + ")");
			String hexCommand = Utility.toHexString(command);
			for (int start = 0; start < hexCommand.length(); start += 1024) {
				int end = start + 1024;
				Log.d(TAG, hexCommand.substring(start, (end < hexCommand.length()) ? end : hexCommand.length()));
			}
			Log.d(TAG, ")");

			byte type = super.getInterface(productID);

			// interface type: 1 and 2 = network, 4 = Bluetooth, 16 = USB
			switch (type) {
			case 16:
				// Services come from the service manager rather than this instance's fields, so
				// services registered by another instance are used.
				if (MPosControllerDevices.getServiceManager().getUSBService() != null) {
					MPosControllerDevices.getServiceManager().getUSBService().write(command);
				}
				break;
			case 4:
				if (MPosControllerDevices.getServiceManager().getBluetoothService() != null) {
					MPosControllerDevices.getServiceManager().getBluetoothService().write(command);
				}
				break;
			case 1:
			case 2:
				if (MPosControllerDevices.getServiceManager().getNetworkService() != null) {
					MPosControllerDevices.getServiceManager().getNetworkService().write(command);
				}
				break;
			}
		}
	}

	/**
	 * Passes the static physical slot table with the data so getRealData can consult it.
	 */
	public void read(byte[] toRead) {
		// MPOS Manager
		getRealData(toRead, physicallyConnectedList);
	}

}
