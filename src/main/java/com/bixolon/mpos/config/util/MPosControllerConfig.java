/*
 * Sets up a controller configuration object that registers a message handler with the shared
 * connectivity handler, starts an event task on a shared thread pool, and offers device queries
 * and firmware download. Most query methods follow one pattern: set the service manager's process
 * code to 1016, write a command on channel 0, poll the service manager's reader queue for up to 3
 * seconds, then clear the queue and restore code 1000. Firmware download reads a file, checks the
 * version the device reports and the file's leading bytes, streams the file, and posts message 31
 * to the handler. The handler then queues status event 2000 on the shared event queue given to the
 * pool's EventRunnable, and MPosControllerConfigCallbacks forwards status events to registered
 * listeners. The static methods write through the static connectivity manager, so an instance must
 * be constructed before they are called.
 */
package com.bixolon.mpos.config.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bixolon.mpos.MPosControllerDevices;
import com.bixolon.mpos.connectivity.ConnectivityHandler;
import com.bixolon.mpos.connectivity.ConnectivityManager;
import com.bixolon.mpos.event.DataEvent;
import com.bixolon.mpos.event.DirectIOEvent;
import com.bixolon.mpos.event.ErrorEvent;
import com.bixolon.mpos.event.EventCallbacks;
import com.bixolon.mpos.event.MPosEvent;
import com.bixolon.mpos.event.OutputCompleteEvent;
import com.bixolon.mpos.event.StatusUpdateEvent;
import com.bixolon.mpos.event.StatusUpdateListener;
import com.bixolon.mpos.service.ServiceManager;
import com.bixolon.mpos.services.runnable.EventRunnable;
import com.bixolon.mpos.utility.Command;
import com.bixolon.mpos.utility.CommandPrinter;
import com.bixolon.mpos.utility.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/***
 * MPos Device에 대한 System 설정을 위한 Class
 * <ul>
 * <li>Connection Status</li>
 * <li>Callbacks</li>
 * </ul>
 */

public class MPosControllerConfig {

	public static String TAG = MPosControllerConfig.class.getName();
	/**
	 * Set only by getMPosControllerConfig on this same instance; the constructor leaves it null.
	 */
	public MPosControllerConfig mPosControllerConfig;
	public ConnectivityHandler mConnectivityHandler;
	/**
	 * Static so the static query methods can write through it; every construction overwrites it
	 * with the manager the service manager currently returns.
	 */
	public static ConnectivityManager mConnectivityManager;
	public ServiceManager mServiceManager;

	/**
	 * Private and never assigned in this class, so shutdownThreadPool always waits in 100 ms
	 * steps.
	 */
	private int timeout = 0;
	
	/**
	 * Shared by all instances: the handler puts events here and each EventRunnable submitted by
	 * executeRunnbles is given this same queue.
	 */
	protected static final LinkedBlockingQueue<MPosEvent> eventQueue = new LinkedBlockingQueue<MPosEvent>();
	/**
	 * Unbounded backing queue of the shared pool; once all core threads are busy, further
	 * submitted tasks wait here instead of being rejected.
	 */
	protected static final LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
	/**
	 * Used as both the core and the maximum thread count, so the pool keeps a fixed number of
	 * threads.
	 */
	protected static final int MAXIMUN_POOL_SIZE = 4;

	private static ThreadPoolExecutor threadPoolExecutor;
	/**
	 * Raw Vector of StatusUpdateListener; add, remove and fire all lock on it, so delivery and
	 * changes to the list never interleave.
	 */
	protected Vector statusUpdateListeners;
	/**
	 * Created lazily in executeRunnbles through the overridable createEventCallbacks.
	 */
	private EventCallbacks eventCallbacks;

	/**
	 * Field initializers run after super() and before the rest of this body, so mConfigHandler
	 * already exists when it is registered below.
	 */
	public MPosControllerConfig() {
		super();
		mServiceManager = MPosControllerDevices.getServiceManager();
		mConnectivityHandler = mServiceManager.getConnectivityHandler();
		mConnectivityManager = mServiceManager.getConnectivityManager();

		// The same interface type, address and handler are registered for two indices, 0 and 255,
		// so messages from either are handled by mConfigHandler.
		mConnectivityHandler.setInterface(MPosControllerDevices.mInterfaceType, 0);
		mConnectivityHandler.setInterfaceAddress(MPosControllerDevices.mAddress, 0);
		mConnectivityHandler.setHandler(mConfigHandler, 0);

		mConnectivityHandler.setInterface(MPosControllerDevices.mInterfaceType, 255);
		mConnectivityHandler.setInterfaceAddress(MPosControllerDevices.mAddress, 255);
		mConnectivityHandler.setHandler(mConfigHandler, 255);
		
		// Each construction submits another EventRunnable on the shared event queue; with the
		// fixed pool, more than four such tasks make the extra ones wait in workQueue.
		executeRunnbles();
		statusUpdateListeners = new Vector();
	}

	/**
	 * Caches on this instance's own field: the first call builds a new, separate
	 * MPosControllerConfig (which registers its own handler and pool task) and later calls return
	 * that one.
	 */
	public MPosControllerConfig getMPosControllerConfig() {
		if (mPosControllerConfig == null)  {
			mPosControllerConfig=new MPosControllerConfig();
		}

		return mPosControllerConfig;

	}

	/**
	 * Built with only a callback, so on Android it attaches to the Looper of the thread that
	 * constructs this object; that thread must have a Looper or construction fails.
	 */
	private final Handler mConfigHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			Log.d(TAG, "mConfigHandler.handleMessage(" + msg + ")");

			// What 1 handles is a state report (arg1 1002 is only logged), what 2 handles is
			// received bytes, and 31 is posted by the firmware download methods of this class.
			switch (msg.what) {
				case 1:
					Log.d(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
					switch (msg.arg1) {
						case 1002:
							Log.e(TAG, "BixolonConst.STATE_CONNECTED");

							break;
					}
					break;

				case 2:
					// Only the first arg1 bytes of the buffer are valid; the text form uses the
					// platform default charset and is only logged.
					byte[] readBuf = (byte[]) msg.obj;
					String readMessage = new String(readBuf, 0, msg.arg1);
					Log.d(TAG, "[" + msg.arg1 + "] MESSAGE_READ: " + Utility.toHexString(Arrays.copyOfRange(readBuf, 0, msg.arg1)) + "\nreadMessage: " + readMessage);

					break;
				case 31:
					// firmware download finished
					try {
						// put on the unbounded event queue does not block for space; status code
						// 2000 is what listeners receive once a download method has finished
						// sending.
						eventQueue.put(new StatusUpdateEvent(MPosControllerConfig.this, 2000));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					break;
			}
			return true;
		}

	});

	/**
	 * 연결된 MSR/IC Reader에 대해 검색 수행
	 * 
	 * @return int[] - 검색된 Reader ID 목록
	 */
	public static int[] searchDevices() {
		Log.i(TAG, "++ getSearchDevice() ++");

		// Stays null when the interface type is 0 or no reply arrives within the poll timeout.
		int[] deviceIdArr = null;
		if (MPosControllerDevices.mInterfaceType != 0) {
			MPosControllerDevices.getServiceManager().setProcess(1016);
			try {
				// Waits 3 seconds after switching the process code and before writing; with the
				// 3-second poll below, the calling thread can block about 6 seconds.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mConnectivityManager.write(0, Command.PNP_DISABLE);

			byte[] data = null;
			try {
				// Returns null if nothing arrives within 3 seconds; an interrupt is only printed
				// and also leaves data null.
				data = MPosControllerDevices.getServiceManager().getReaderQueue().poll(3000, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (data != null) {
				deviceIdArr = new int[data.length];
				for (int i = 0; i < data.length; i++) {
					// Masking with 0xff turns each signed byte into 0..255, so a reply byte 0x9A
					// gives ID 154 instead of -102.
					deviceIdArr[i] = data[i] & 0xff;
				}
				Log.d(TAG, "data [ " + data.length + "] : " + Utility.toHexString(data));
			}
			// Runs whether or not a reply arrived, so leftover data cannot be mistaken for the
			// reply to the next request.
			MPosControllerDevices.getServiceManager().getReaderQueue().clear();
			MPosControllerDevices.getServiceManager().setProcess(1000);
		}
		return deviceIdArr;
	}

	/**
	 * USB를 통해 연결된 지정된 디바이스에 대하여 검색을 통해 Custom Device 목록 획득
	 * @param cmdSet Command Set 종류
	 * @return String[] Customer Device List(Vid & Pid)
	 */
	public static String[] getCustomDevices(int cmdSet) {
		Log.i(TAG, "++ getCustomDeviceList(" + cmdSet + ") ++");
		String[] devices = null;
		// Command bytes followed by one byte, the index convertCmd gives for the command set, for
		// example 30 becomes 2.
		ByteBuffer bf_cmd = ByteBuffer.allocate(Command.GET_CUSTOM_DEVICE.length + 1);
		bf_cmd.put(Command.GET_CUSTOM_DEVICE);
		bf_cmd.put((byte) convertCmd(cmdSet));
		MPosControllerDevices.getServiceManager().setProcess(1016);
		mConnectivityManager.write(0, bf_cmd.array());
		try {
			// Sleeps after writing and before polling, so the call can block up to about 6
			// seconds.
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		byte[] data = null;
		try {
			data = MPosControllerDevices.getServiceManager().getReaderQueue().poll(3000, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		MPosControllerDevices.getServiceManager().getReaderQueue().clear();
		MPosControllerDevices.getServiceManager().setProcess(1000);
		if (data != null) {
			// The reply is read as a 2-byte prefix then 4 bytes per entry (2 VID, 2 PID); a
			// 10-byte reply gives (10 - 2) / 4 = 2 entries.
			devices = new String[(data.length - 2) / 4];
			String custom = Utility.toHexStringNoSpace(data);
			final int indexNumLength = 4;
			final int VIDNumLength = 4;
			final int PIDNumLength = 4;
			int count = 0;
			// Walks the hex text as two characters per byte, skipping the 4 characters of the
			// prefix, then taking 4 for VID and 4 for PID per entry; with 10 bytes the entries sit
			// at characters 4 to 12 and 12 to 20.
			for (int i = indexNumLength; i < custom.length();) {
				int numVID = Integer.parseInt(custom.substring(i, i + VIDNumLength), 16);
				i += VIDNumLength;
				int numPID = Integer.parseInt(custom.substring(i, i + PIDNumLength), 16);
				i += PIDNumLength;
				Log.d(TAG, "numVID : " + numVID);
				Log.d(TAG, "numPID : " + numPID);
				// %04X prints the hex digits that addCustomDevice and delCustomDevice take, so VID
				// 0x0419 appears as "0419".
				devices[count++] = String.format("%04X", numVID) + "&" + String.format("%04X", numPID);
			}

		}
		return devices;
	}

	/**
	 * USB를 통해 연결된 지정된 디바이스에 대하여 Custom Device 추가
	 * @param cmdSet Command Set 종류
	 * @param VID Vendor ID
	 * @param PID Product ID
	 * @return 0 on success, 1004 if VID or PID is not 4 characters long
	 */
	public static long addCustomDevice(int cmdSet, String VID, String PID) {
		Log.i(TAG, "++ addCustomDevice( " + cmdSet + "," + VID + "," + PID + ")");

		final int VIDNumLength = 4;
		final int PIDNumLength = 4;
		// Both IDs must be exactly 4 hex characters; a wrong length returns 1004 before anything
		// is written, while non-hex characters make Integer.parseInt throw NumberFormatException.
		if (VID.length() != VIDNumLength) {
			return 1004L;
		}
		if (PID.length() != PIDNumLength) {
			return 1004L;
		}

		// Room for the command, the command set index, and 2 bytes each for VID and PID.
		ByteBuffer bf_cmd = ByteBuffer.allocate(Command.ADD_CUSTOM_DEVICE.length + 1 + VIDNumLength / 2 + PIDNumLength / 2);
		bf_cmd.put(Command.ADD_CUSTOM_DEVICE);
		bf_cmd.put((byte) convertCmd(cmdSet));
		int i = 0;
		// i is advanced to 2 inside the first substring call, so the next line reads characters 2
		// to 4; "0419" is sent as bytes 0x04 then 0x19, high byte first.
		bf_cmd.put((byte) Integer.parseInt(VID.substring(i, i += VIDNumLength / 2), 16));
		bf_cmd.put((byte) Integer.parseInt(VID.substring(i, i + VIDNumLength / 2), 16));
		i = 0;
		// Reset so the PID is split into two bytes the same way as the VID.
		bf_cmd.put((byte) Integer.parseInt(PID.substring(i, i += PIDNumLength / 2), 16));
		bf_cmd.put((byte) Integer.parseInt(PID.substring(i, i + PIDNumLength / 2), 16));
		mConnectivityManager.write(0, bf_cmd.array());
		return 0L;
	}

	/**
	 * USB를 통해 연결된 지정된 디바이스에 대하여 Custom Device 삭제
	 * @param cmdSet Command Set 종류
	 * @param VID Vendor ID
	 * @param PID Product ID
	 * @return 0 on success, 1004 if VID or PID is not 4 characters long
	 */
	public static long delCustomDevice(int cmdSet, String VID, String PID) {
		Log.i(TAG, "++ delCustomDevice( " + cmdSet + "," + VID + "," + PID + ")");

		final int VIDNumLength = 4;
		final int PIDNumLength = 4;
		if (VID.length() != VIDNumLength) {
			return 1004L;
		}
		if (PID.length() != PIDNumLength) {
			return 1004L;
		}
		// Same layout as addCustomDevice, only with the delete command at the front.
		int i = 0;
		ByteBuffer bf_cmd = ByteBuffer.allocate(Command.DEL_CUSTOM_DEVICE.length + 1 + VIDNumLength / 2 + PIDNumLength / 2);
		bf_cmd.put(Command.DEL_CUSTOM_DEVICE);
		bf_cmd.put((byte) convertCmd(cmdSet));
		bf_cmd.put((byte) Integer.parseInt(VID.substring(i, i += VIDNumLength / 2), 16));
		bf_cmd.put((byte) Integer.parseInt(VID.substring(i, i + VIDNumLength / 2), 16));
		i = 0;
		bf_cmd.put((byte) Integer.parseInt(PID.substring(i, i += PIDNumLength / 2), 16));
		bf_cmd.put((byte) Integer.parseInt(PID.substring(i, i + PIDNumLength / 2), 16));

		// Fire and forget: no reply is read, so 0 only means the command was written.
		mConnectivityManager.write(0, bf_cmd.array());
		return 0L;
	}

	/**
	 * USB를 통해 연결된 지정된 디바이스에 대하여 Custom Device 초기화
	 * @return 0
	 */
	public static long reInitCustomDeviceType() {
		Log.i(TAG, "++ reInitCustomDeviceType( ) ++");
		// No reply is read; the return value is always 0.
		mConnectivityManager.write(0, Command.RE_INIT_CUSTOM_DEVICE);
		return 0L;
	}

	/**
	 * USB를 통해 연결된 지정된 디바이스에 대하여 모든 USB Device 목록 획득
	 * @return String[] Customer Device List(Vid & Pid)
	 */
	public static String[] getUSBDevices() {
		Log.i(TAG, "++ getUSBDevices( ) ++");
		// Unlike getCustomDevices there is no sleep before polling, so the reply must arrive
		// within the 3-second poll.
		MPosControllerDevices.getServiceManager().setProcess(1016);
		mConnectivityManager.write(0, Command.LIST_USB_ID);
		String[] devices = null;
		byte[] data = null;
		try {
			data = MPosControllerDevices.getServiceManager().getReaderQueue().poll(3000, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		MPosControllerDevices.getServiceManager().getReaderQueue().clear();
		MPosControllerDevices.getServiceManager().setProcess(1000);

		if (data != null) {
			// Same layout as getCustomDevices: a 2-byte prefix then 4 bytes per VID and PID pair.
			devices = new String[(data.length - 2) / 4];
			String custom = Utility.toHexStringNoSpace(data);
			final int indexNumLength = 4;
			final int VIDNumLength = 4;
			final int PIDNumLength = 4;
			int count = 0;
			for (int i = indexNumLength; i < custom.length();) {
				int numVID = Integer.parseInt(custom.substring(i, i + VIDNumLength), 16);
				i += VIDNumLength;
				int numPID = Integer.parseInt(custom.substring(i, i + PIDNumLength), 16);
				i += PIDNumLength;
				Log.d(TAG, "numVID : " + numVID);
				Log.d(TAG, "numPID : " + numPID);
				devices[count++] = String.format("%04X", numVID) + "&" + String.format("%04X", numPID);
			}

		}
		return devices;
	}

	/**
	* USB를 통해 연결된 디바이스에 대해 VID & PID 획득
	* @param pcToIdx device index
	* @return String value VID & PID, or null if there is no response
	*/
	public static String getUSBDevice(int pcToIdx) {
		Log.i(TAG, "++ getUSBDevice(" + pcToIdx + ") ++");
		// The device index is sent as one byte, so only its low 8 bits reach the device.
		ByteBuffer bf_cmd = ByteBuffer.allocate(Command.FIND_DEVICE_MATCH_USB_VID_PID.length + 1);
		bf_cmd.put(Command.FIND_DEVICE_MATCH_USB_VID_PID);
		bf_cmd.put((byte) pcToIdx);
		MPosControllerDevices.getServiceManager().setProcess(1016);
		mConnectivityManager.write(0, bf_cmd.array());
		byte[] data = null;
		try {
			data = MPosControllerDevices.getServiceManager().getReaderQueue().poll(3000, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		MPosControllerDevices.getServiceManager().getReaderQueue().clear();
		MPosControllerDevices.getServiceManager().setProcess(1000);
		String strVIDnPID = null;
		if (data != null) {
			// Unlike the list methods there is no prefix here: the first 4 hex characters are the
			// VID and the next 4 the PID.
			String custom = Utility.toHexStringNoSpace(data);
			final int VIDNumLength = 4;
			final int PIDNumLength = 4;
			int i = 0;
			int numVID = Integer.parseInt(custom.substring(i, i + VIDNumLength), 16);
			i += VIDNumLength;
			int numPID = Integer.parseInt(custom.substring(i, i + PIDNumLength), 16);
			Log.d(TAG, "numVID : " + numVID);
			Log.d(TAG, "numPID : " + numPID);
			strVIDnPID = String.format("%04X", numVID) + "&" + String.format("%04X", numPID);
		}

		return strVIDnPID;
	}

	/**
	 * 지정된 Path의 Firmware File을 읽어 장치에 전송
	 * @param strFWPath Full Path of Firmware File
	 * @param isMSR True for MSR, False for Printer
	 * @param runApplication device ID sent with the printer bypass command
	 * @return long 0 on success or Error Code
	 */
	public long downloadFirmware(String strFWPath, boolean isMSR, int runApplication) {
		Log.i(TAG, "++ updateFirmware(" + strFWPath + " ," + isMSR + ") ++");
		// A missing file gives an empty array, so it ends in the length check below with 1008.
		byte[] fwData = getFWData(strFWPath);
		// At least 6 bytes are needed, because the header checks that follow read fwData[0]
		// through fwData[5] without checking bounds.
		if (fwData.length < 6) {
			return 1008L;
		}
		final int MSRVersionNumLength = 8;
		// Asked for printer downloads too, so a printer that does not answer with at least 9
		// characters also gets 1005.
		String fwVersion = getFWVersion(isMSR);
		if (fwVersion == null || fwVersion.length() < MSRVersionNumLength + 1) {
			return 1005L;
		}

		long ret = 0;
		if (isMSR) {
			final int deviceIDIndex = 3;
			final int deviceIDLength = 2;
			final int versionIndex = 6;
			final int versionLength = 2;
			final int suffixIndex = 9;
			final int suffixLength = 3;

			// Characters 3 to 4 and 6 to 7 of the version text are joined and parsed as decimal;
			// for example "01" and "02" give "0102", which becomes 102 and steers checkFWHeader.
			String deviceID = fwVersion.substring(deviceIDIndex, deviceIDIndex + deviceIDLength);
			deviceID += fwVersion.substring(versionIndex, versionIndex + versionLength);
			int intDeviceID = Integer.parseInt(deviceID);
			// The three characters from index 9 are compared with "BRI" in checkFWHeader.
			String suffix = fwVersion.substring(suffixIndex, suffixIndex + suffixLength);
			ret = checkFWHeader(fwData, intDeviceID, suffix);
		}
		else {
			// The printer path ignores the version text and passes runApplication as the device ID
			// byte after the bypass-on command.
			ret = downloadPrinterFirmware(fwData, runApplication);
		}
		return ret;
	}

	private String getFWVersion(boolean isMSR) {
		Log.i(TAG, "++ getFWVersion(" + isMSR + ") ++");
		String strVer = null;

		// Cleared before the request, unlike the other queries, so a stale reply cannot be read as
		// the version; it is not cleared afterwards.
		MPosControllerDevices.getServiceManager().getReaderQueue().clear();
		MPosControllerDevices.getServiceManager().setProcess(1016);

		if (isMSR) {
			mConnectivityManager.write(0, Command.MPOS_ID_FIRMWARE_VERSION);
		}
		else {
			// The printer version command goes out on channel 10 instead of channel 0.
			mConnectivityManager.write(10, CommandPrinter.PRINTER_ID_FIRMWARE_VERSION);
		}

		byte[] data = null;
		try {
			data = MPosControllerDevices.getServiceManager().getReaderQueue().poll(3000, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		MPosControllerDevices.getServiceManager().setProcess(1000);

		if (data != null && data.length > 0) {
			Log.d(TAG, "data [ " + data.length + "] : " + Utility.toHexString(data));
			if (isMSR) {
				// An MSR reply is kept only if its first byte equals the first byte of the version
				// command; otherwise null is returned and the caller reports 1005.
				if (data[0] == Command.MPOS_ID_FIRMWARE_VERSION[0]) {
					strVer = new String(data);
				}
			}
			else {
				strVer = new String(data);
			}
		}

		Log.i(TAG, "strVer : " + strVer);
		return strVer;
	}

	/**
	 * Reads the whole file into memory; size comes from available() and one read() call fills the
	 * array.
	 */
	private byte[] getFWData(String strFWPath) {
		Log.i(TAG, "++ getFWData(" + strFWPath + ") ++");
		File fwFile = new File(strFWPath);
		InputStream fis = null;

		try {
			fis = new FileInputStream(fwFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// A missing file gives an empty array instead of null, so callers can check length
			// without a null test.
			return new byte[0];
		}
		int fwLength = 0;
		try {
			fwLength = fis.available();
		} catch (IOException e) {
			e.printStackTrace();
			try {
				fis.close();
			} catch (IOException e1) {
			}
		}
		Log.d(TAG, "file length : " + fwLength);
		byte[] dataFW = new byte[fwLength];
		try {
			fis.read(dataFW);
		} catch (IOException e) {
			e.printStackTrace();
			try {
				fis.close();
			} catch (IOException e1) {
			}
		}

		return dataFW;
	}

	private long checkFWHeader(byte[] fwData, int deviceID, String postFix) {
		long ret = 0;
		// Only models whose name contains "BGT" look at device ID and suffix; any other model
		// accepts only a BFS header.
		if (mServiceManager.getModelName().indexOf("BGT") >= 0) {
			// Routing for BGT models: ID 101 with suffix "BRI" takes BFS and rejects FLS with
			// 1023; ID 101 with another suffix needs FLS, else 1024; ID 102 or above takes BFS and
			// gives 1025 for FLS; below 101 takes FLS and gives 1025 for BFS; any unknown header
			// gives 1026.
			if (deviceID == 101) {
				if (postFix.equals("BRI")) {
					// HEADER_FW marks an FLS file and HEADER_FW_BFS a BFS file; only their first
					// five bytes are compared.
					if (fwData[0] == Command.HEADER_FW[0]
							&& fwData[1] == Command.HEADER_FW[1]
							&& fwData[2] == Command.HEADER_FW[2]
							&& fwData[3] == Command.HEADER_FW[3]
							&& fwData[4] == Command.HEADER_FW[4]) {
						Log.d("ServiceManager", "The file extension format you selected cannot be download. Please select .BFS extension format file for F/W downloading");
						return 1023L;
					}
					else if (fwData[0] == Command.HEADER_FW_BFS[0]
							&& fwData[1] == Command.HEADER_FW_BFS[1]
							&& fwData[2] == Command.HEADER_FW_BFS[2]
							&& fwData[3] == Command.HEADER_FW_BFS[3]
							&& fwData[4] == Command.HEADER_FW_BFS[4]) {
						return downloadFirmwareforBGT100PBFS(fwData);
					}
				}
				else {
					if (fwData[0] == Command.HEADER_FW[0]
							&& fwData[1] == Command.HEADER_FW[1]
							&& fwData[2] == Command.HEADER_FW[2]
							&& fwData[3] == Command.HEADER_FW[3]
							&& fwData[4] == Command.HEADER_FW[4]) {
						return downloadFirmwareforBGT100PFLS(fwData);
					}
					else {
						Log.d("ServiceManager", "Bridge F/W must first be downloaded in order to download F/W (*.BFS) file.");
						return 1024L;
					}

				}
			}
			else if (deviceID >= 102) {
				if (fwData[0] == Command.HEADER_FW[0]
						&& fwData[1] == Command.HEADER_FW[1]
						&& fwData[2] == Command.HEADER_FW[2]
						&& fwData[3] == Command.HEADER_FW[3]
						&& fwData[4] == Command.HEADER_FW[4]) {
					Log.d("ServiceManager", "Select BFS Firmware.");
					ret = 1025L;
				}
				else if (fwData[0] == Command.HEADER_FW_BFS[0]
						&& fwData[1] == Command.HEADER_FW_BFS[1]
						&& fwData[2] == Command.HEADER_FW_BFS[2]
						&& fwData[3] == Command.HEADER_FW_BFS[3]
						&& fwData[4] == Command.HEADER_FW_BFS[4]) {
					return downloadFirmwareforBGT100PBFS(fwData);
				}
				else {
					Log.d("ServiceManager", "Handler Message : Fail download firmware \nNot matched download command");
					ret = 1026L;
				}
			}
			else {
				// deviceID below 101
				if (fwData[0] == Command.HEADER_FW[0]
						&& fwData[1] == Command.HEADER_FW[1]
						&& fwData[2] == Command.HEADER_FW[2]
						&& fwData[3] == Command.HEADER_FW[3]
						&& fwData[4] == Command.HEADER_FW[4]) {
					return downloadFirmwareforBGT100PFLS(fwData);
				}
				else if (fwData[0] == Command.HEADER_FW_BFS[0]
						&& fwData[1] == Command.HEADER_FW_BFS[1]
						&& fwData[2] == Command.HEADER_FW_BFS[2]
						&& fwData[3] == Command.HEADER_FW_BFS[3]
						&& fwData[4] == Command.HEADER_FW_BFS[4]) {
					Log.d("ServiceManager", "Select BFS Firmware.");
					ret = 1025L;
				}
				else {
					Log.d("ServiceManager", "Handler Message : Fail download firmware \nNot matched download command");
					ret = 1026L;
				}
			}

		}
		else {
			// Non-BGT models send BFS files and reject everything else with 1026.
			if (fwData[0] == Command.HEADER_FW_BFS[0]
					&& fwData[1] == Command.HEADER_FW_BFS[1]
					&& fwData[2] == Command.HEADER_FW_BFS[2]
					&& fwData[3] == Command.HEADER_FW_BFS[3]
					&& fwData[4] == Command.HEADER_FW_BFS[4]) {
				return downloadFirmwareforBGT100PBFS(fwData);
			}
			else {
				Log.d("ServiceManager", "Handler Message : Fail download firmware \nNot matched download command");
				ret = 1026L;
			}
		}
		return ret;
	}

	/**
	 * After HEADER_FW the file holds blocks, each with an 11-byte block header whose first four
	 * bytes give the payload length; byte 10 of the first block header gives the block count.
	 */
	private long downloadFirmwareforBGT100PFLS(byte[] fwFull) {
		Log.d(TAG, "check the F/W Download Header -> ok");
		int cntHeader = Command.HEADER_FW.length;

		int sIdx = cntHeader;
		// At least one full 11-byte block header must follow the file header, or the block count
		// at sIdx + 10 could not be read.
		if (fwFull.length - sIdx < 11) {
			Log.d("ServiceManager", "Handler Message : Fail download firmware \nNot matched download command");
			return 1026L;
		}
		// Read once from the first block only; a count of 0 sends nothing but still reports
		// success and posts message 31.
		int blockCount = fwFull[sIdx + 10] & 0xFF;
		// Each block is followed by a 60-second wait, so three blocks keep the calling thread busy
		// for at least 3 minutes.
		long delay = 60000;
		int dataSize = 0;
		for (int i = 0; i < blockCount; i++) {
			if (fwFull.length - sIdx < 11) {
				Log.d("ServiceManager", "Handler Message : Fail download firmware \nNot matched download command");
				return 1026L;
			}
			// data size
			dataSize = (fwFull[sIdx] & 0xFF) * 0x1000000 + (fwFull[sIdx + 1] & 0xFF) * 0x10000 + (fwFull[sIdx + 2] & 0xFF) * 0x100 + (fwFull[sIdx + 3] & 0xFF);
			// The int arithmetic overflows when the top byte is 0x80 or more (0x80 * 0x1000000
			// exceeds Integer.MAX_VALUE), which is why a negative size is rejected; the upper
			// bound keeps the copy inside the file.
			if (dataSize < 0 || dataSize > fwFull.length - sIdx - 11) {
				Log.d("ServiceManager", "Handler Message : Fail download firmware \nNot matched download command");
				return 1026L;
			}
			// The block sent is its 11-byte header plus its payload; a length field of 00 00 01 00
			// gives 256 bytes, so endPos is sIdx + 267.
			final int endPos = sIdx + 11 + dataSize;

			ByteBuffer data = ByteBuffer.allocate(11 + dataSize);
			Log.e(TAG, "startPos : " + sIdx);
			Log.e(TAG, "endPos : " + endPos);
			// Advances sIdx past this block, so the next pass reads the next block header.
			for (; sIdx < endPos; sIdx++) {
				data.put(fwFull[sIdx]);
			}

			// the firmware header is sent once before the first block
			if (i == 0) {
				Log.e(TAG, "send fw header");
				mConnectivityManager.write(Command.HEADER_FW, true);
			}

			Log.e(TAG, "send files");
			mConnectivityManager.write(data.array(), true);

			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		Log.d("ServiceManager", "Handler Message : Complete download firmware");
		// Handled on the handler's Looper thread, where it queues status event 2000 for the
		// listeners.
		mConfigHandler.obtainMessage(31).sendToTarget();
		return 0;			
	}

	/**
	 * Parses a BFS file into type, size, address, a 32-byte info area and a first 256-byte packet,
	 * but only the info area is used, and only for logging.
	 */
	private long downloadFirmwareforBGT100PBFS(byte[] fwFull) {
		byte[] dataType = new byte[1];
		byte[] dataSize = new byte[2];
		byte[] addr = new byte[4];
		int FLS_INFO_SIZE = 32;
		byte[] FLS_INFO = new byte[FLS_INFO_SIZE];
		int PACKET_SIZE = 256;
		byte[] BIN_DATA = new byte[PACKET_SIZE];
		final int cntHeader = Command.HEADER_FW_BFS.length;

		// Minimum length is the header plus 1 + 2 + 4 + 32 + 256 = 295 bytes, so the fixed-size
		// reads below stay inside the array.
		if (fwFull.length < cntHeader + dataType.length + dataSize.length + addr.length + FLS_INFO_SIZE + PACKET_SIZE) {
			Log.d("ServiceManager", "Handler Message : Fail download firmware \nNot matched download command");
			return 1026L;
		}

		int sIdx = cntHeader;
		for (int i = 0; i < dataType.length; i++) {
			dataType[i] = fwFull[sIdx++];
		}
		for (int i = 0; i < dataSize.length; i++) {
			dataSize[i] = fwFull[sIdx++];
		}
		for (int i = 0; i < addr.length; i++) {
			addr[i] = fwFull[sIdx++];
		}

		for (int i = 0; i < FLS_INFO_SIZE; i++) {
			FLS_INFO[i] = fwFull[sIdx++];
		}
		Log.d(TAG, "FLS Info : " + Utility.toHexString(Utility.copyOfRange(FLS_INFO, 0, FLS_INFO_SIZE)));

		for (int i = 0; i < PACKET_SIZE; i++) {
			BIN_DATA[i] = fwFull[sIdx++];
		}

		// The whole file, header included, goes out in one write; the parsed fields do not change
		// what is sent.
		mConnectivityManager.write(fwFull, true);

		Log.d("ServiceManager", "Handler Message : Complete download firmware");
		try {
			// Waits 20 seconds before reporting completion, blocking the calling thread.
			Thread.sleep(20000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mConfigHandler.obtainMessage(31).sendToTarget();
		return 0;			
	}

	private long downloadPrinterFirmware(byte[] fwData, int deviceID) {
		long ret = 0;

		boolean isAvailable = false;

		// The first six bytes of a printer firmware file must match these bytes exactly, or 1026
		// is returned and nothing is sent.
		final byte[] PRINTER_FILE_SIGNATURE_01 = new byte[] { 0x08, 0x23, 0x6D, 0x50, 0x4F, 0x53 };

		if (fwData[0] == PRINTER_FILE_SIGNATURE_01[0] && fwData[1] == PRINTER_FILE_SIGNATURE_01[1]
				&& fwData[2] == PRINTER_FILE_SIGNATURE_01[2] && fwData[3] == PRINTER_FILE_SIGNATURE_01[3]
						&& fwData[4] == PRINTER_FILE_SIGNATURE_01[4] && fwData[5] == PRINTER_FILE_SIGNATURE_01[5]) {
			isAvailable = true;
		}

		if (isAvailable) {
			Log.d("ServiceManager", "Send bypass on command + deviceid");
			// Bypass on carries the device ID as one trailing byte; only its low 8 bits are sent.
			ByteBuffer bf_cmd = ByteBuffer.allocate(Command.PRINTER_BYPASS_ON.length + 1);
			bf_cmd.put(Command.PRINTER_BYPASS_ON);
			bf_cmd.put((byte) deviceID);
			mConnectivityManager.write(bf_cmd.array(), true);

			Log.d("ServiceManager", "Send printer firmware file");
			// The file is copied into a new buffer of the same size and sent whole, between the
			// bypass on and bypass off commands.
			bf_cmd = ByteBuffer.allocate(fwData.length);
			bf_cmd.put(fwData);
			mConnectivityManager.write(bf_cmd.array(), true);

			Log.d("ServiceManager", "Send bypass off command");
			bf_cmd = ByteBuffer.allocate(Command.PRINTER_BYPASS_OFF.length);
			bf_cmd.put(Command.PRINTER_BYPASS_OFF);
			mConnectivityManager.write(bf_cmd.array(), true);

			Log.d("ServiceManager", "Handler Message : Complete download firmware");
			mConfigHandler.obtainMessage(31).sendToTarget();
		}
		else {
			Log.d("ServiceManager", "Handler Message : Fail download firmware \nNot matched download command");
			ret = 1026L;
		}

		return ret;
	}

	/***
	 * <pre>
	 * Event 처리를 위한 {@link EventRunnable} 을 Thread Pool에서 실행한다.
	 * </pre>
	 */
	public void executeRunnbles() {

		// Keeps one callbacks object per instance even if this method is called again.
		if(eventCallbacks == null) {
			eventCallbacks = createEventCallbacks();
		}

		// Each call submits one more EventRunnable, all reading the same static event queue.
		getThreadPoolExecutor().execute(new EventRunnable(eventQueue));

	}

	/***
	 * <pre>
	 * 공유되는 {@link ThreadPoolExecutor} 을 필요 시 생성하여 반환한다.
	 * </pre>
	 * 
	 * @return ThreadPoolExecutor
	 */
	protected synchronized ThreadPoolExecutor getThreadPoolExecutor() {
		// Synchronized on this instance, while the pool field is static, so two instances calling
		// at the same time can still each build a pool.
		if(threadPoolExecutor == null) {
			if(this instanceof MPosControllerConfig) {
				// Keep-alive 0 is allowed because core and maximum size are equal; the core
				// threads are created as tasks arrive and are not timed out.
				threadPoolExecutor = new ThreadPoolExecutor(MAXIMUN_POOL_SIZE, MAXIMUN_POOL_SIZE, 0l, TimeUnit.MILLISECONDS, workQueue);
			}
		}

		return threadPoolExecutor;
	}

	/***
	 * <pre>
	 * ThreadPoolExecutor 을 종료 시키고 Event Queue와 Work Queue를 비운다.
	 * </pre>
	 */
	protected void shutdownThreadPool() {
		if(threadPoolExecutor != null) {
			// shutdownNow interrupts running tasks and drops those still waiting in workQueue.
			threadPoolExecutor.shutdownNow();

			try {
				while(true) {
					// Loops until termination succeeds, so a task that ignores interruption keeps
					// this call waiting; an interrupt ends the wait and goes straight to the
					// finally block.
					if(threadPoolExecutor.awaitTermination((timeout > 0)?timeout:100, TimeUnit.MILLISECONDS)) {
						break;
					}
				}
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
			finally {
				// Cleared even after an interrupt, so the next getThreadPoolExecutor builds a new
				// pool.
				threadPoolExecutor = null;
			}
		}

		// Cleared after shutdown so events and tasks left behind are not handed to a new pool.
		eventQueue.clear();
		workQueue.clear();
	}

	public EventCallbacks getEventCallbacks() { return eventCallbacks; }

	/**
	 * Subclasses can override this to return their own callbacks; executeRunnbles calls it only
	 * once per instance.
	 */
	protected EventCallbacks createEventCallbacks() { return new MPosControllerConfigCallbacks(); }

	public void addStatusUpdateListener(StatusUpdateListener l) {
		synchronized (statusUpdateListeners) {
			statusUpdateListeners.addElement(l);
		}

	}

	public void removeStatusUpdateListener(StatusUpdateListener l) {
		synchronized (statusUpdateListeners) {
			statusUpdateListeners.removeElement(l);
		}

	}

	/***
	 * <pre>
	 * {@link EventCallbacks} Interface를 구현 하며 Status Update Event를 등록된 Listener에 전달한다.
	 * </pre>
	 */
	protected class MPosControllerConfigCallbacks implements EventCallbacks {
		public MPosControllerConfig getEventSource() { return MPosControllerConfig.this; }

		public void fireDataEvent(DataEvent dataEvent) {}

		public void fireOutputCompleteEvent(OutputCompleteEvent outputCompleteEvent) {}

		public void fireDirectIOEvent(DirectIOEvent directIOEvent) {}

		public void fireErrorEvent(ErrorEvent errorEvent) {}

		public void fireStatusUpdateEvent(StatusUpdateEvent statusUpdateEvent) {
			// Listeners run while holding the list lock, so add or remove from another thread
			// waits until delivery finishes, and a slow listener delays both.
			synchronized (statusUpdateListeners) {
				for (int i = 0; i < statusUpdateListeners.size(); i++)
					((StatusUpdateListener) statusUpdateListeners.elementAt(i)).statusUpdateOccurred(statusUpdateEvent);
			}

		}
	}

	// maps a command set value to the index sent to the device; unknown values map to 0
	private static int convertCmd(int cmdSet) {
		// Command sets 10, 1, 30, 40, 60, 70, 80, 110, 120 and 130 map to indexes 0 through 9 in
		// that order; for example 110 gives 7.
		int ret = 0;
		switch (cmdSet) {
		case 10:
			ret = 0;
			break;
		case 1:
			ret = 1;
			break;
		case 30:
			ret = 2;
			break;
		case 40:
			ret = 3;
			break;
		case 60:
			ret = 4;
			break;
		case 70:
			ret = 5;
			break;
		case 80:
			ret = 6;
			break;
		case 110:
			ret = 7;
			break;
		case 120:
			ret = 8;
			break;
		case 130:
			ret = 9;
			break;
		}
		return ret;
	}
}
