package com.bixolon.mpos.config.util;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.bixolon.mpos.MPosControllerDevices;
import com.bixolon.mpos.utility.Command;

import java.util.HashSet;
import java.util.Set;

public class MPosControllerLookup extends Thread{
	private static String TAG = "com.bixolon.mpos.config.util.MPosControllerLookup";
	public boolean mPNP = false;
	/**
	 * Shared by all callers as the last result of requestPairing or unpairDevice.
	 */
	public static long nRet =0;
	
	/**
	 * 
	 * <p>Initialize the timeout value of lookup.</p>
	 * 
	 * <dl>
	 * 	 <dt><strong>Parameters:</strong></dt>
	 * 	 <dd><i>timeout</i> - Timeout factor of the network lookup.</dd>
	 * 	 <dd><i>second</i> - Seconds multiplied by <i>timeout</i>.</dd>
	 * </dl>
	 * 
	 * @return  0 on success, 1004 on a negative value
	 */
	public static long initWithTimeout(float timeout, float second) {
		// Zero passes this check; getNetworkPrinters later treats a resulting timeout of 0 as 3000
		// ms.
		if (timeout < 0 || second < 0) {
			return 1004L;
		} 
		else {
			MPosNetwork.setWifiSearchOption(timeout, second);
			return 0L; 
		}

	}

	/**
	 * 
	 * <p>Refresh the list of wifi device connectable.</p>
	 * 
	 * @return  List of printers nearby
	 */

	public static Set<CharSequence> refreshWifiDevicesList() {
		return MPosNetwork.getNetworkPrinters(MPosNetwork.SEARCH_WIFI_ALWAYS);
	}

	/**
	 * 
	 * <p>Refresh the list of Ethernet device connectable.</p>
	 * 
	 * @return  List of printers nearby
	 */

	public static Set<CharSequence> refreshEthernetDevicesList() {
		// Ethernet uses the same network search and mode as Wi-Fi.
		return MPosNetwork.getNetworkPrinters(MPosNetwork.SEARCH_WIFI_ALWAYS);
	}

	/**
	 * 
	 * <p>Refresh the list of paired Bluetooth printers.</p>
	 * 
	 * @return  List of paired Bluetooth printers
	 * @throws IllegalStateException Occurs when Bluetooth is not available or not enabled
	 */

	public static Set<BluetoothDevice> refreshBluetoothDevicesList() throws IllegalStateException {
		Set<BluetoothDevice> pairedDevices = new HashSet<BluetoothDevice>();
		try {
			pairedDevices = MPosBluetooth.getPairedDevices();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			Log.e(TAG, "Method.invoke(): " + e);
			// The original exception is replaced with a new one carrying only its message.
			throw new IllegalStateException(e.getMessage()); 
		}
		// This can be null when Bluetooth is on but no matching printer is paired.
		return pairedDevices;
	}

	/**
	 * 
	 * <p>Retrieve the stored list of wifi devices.</p>
	 * 
	 * @return  List of printers nearby
	 */

	public static Set<CharSequence> getWifiDevicesList() {
		return MPosNetwork.getNetworkPrinters(MPosNetwork.SEARCH_WIFI_SETTINGS_NEVER);
	}

	/**
	 * 
	 * <p>Retrieve the stored list of Ethernet devices.</p>
	 * 
	 * @return  List of printers nearby
	 */

	public static Set<CharSequence> getEthernetDevicesList() {
		return MPosNetwork.getNetworkPrinters(MPosNetwork.SEARCH_WIFI_SETTINGS_NEVER);
	}
	

	
	/**
	 * 
	 * <p>Retrieve the list of Bluetooth device paired with the device.</p>
	 * 
	 * @return  List of paired Bluetooth printers
	 */

	public static Set<BluetoothDevice> getBluetoothDevicesList() {
		// When Bluetooth is unavailable or off, this empty set is returned; when no printer is
		// paired, null is returned.
		Set<BluetoothDevice> pairedDevices = new HashSet<BluetoothDevice>();
		try {
			pairedDevices = MPosBluetooth.getPairedDevices();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			Log.e(TAG, "Method.invoke(): " + e);
		}
		return pairedDevices;
	}
	
	
	
	/**
	 * 
	 * <p>Start discovery and pairing of a Bluetooth printer.</p>
	 * 
	 * <dl>
	 * 	 <dt><strong>Parameters:</strong></dt><dd><i>context</i> - Context to be used.</dd>
	 * 	 <dd><i>name</i> - Name of the printer to be paired.</dd>
	 * 	 <dd><i>btPin</i> - Pin code for Bluetooth pairing.</dd>
	 * 	 <dd><i>timeout</i> - Timeout in seconds for Bluetooth discovery.</dd>
	 * </dl>
	 * 
	 * @return  0 on success, 1020 if the printer is already paired
	 */


	public static long requestPairing(Context context,String name, String btPin, int timeout) {
		nRet = 0;
		Log.i(TAG, "++ requestPairing( "+context+","+name+" , "+timeout+") ++");
		// The name argument is matched against device names.
		if(MPosBluetooth.isPaired(name)){
			nRet = 1020L;
    		Log.i(TAG, "MPOS_FAIL_ALREADY_PAIRED_DEVICE");
		}else {
			// Returns 0 once discovery starts; bonding completes later in MPosBluetooth's
			// receiver.
			MPosBluetooth.requestPairing(context,name, btPin, timeout);
		}
		return nRet;
		
	}
	
	
	/**
	 * 
	 * <p>Unpair paired Bluetooth printer.</p>
	 * 
	 * <dl>
	 * 	 <dt><strong>Parameters:</strong></dt>
	 * 	 <dd><i>context</i> Context to be used.</dd>
	 * 	 <dd><i>name</i> Name of the printer to unpair.</dd>
	 * </dl>
	 * @return  0 on success
	 */
	
	public static long unpairDevice(Context context, String name) {
		nRet = 0;
		Log.i(TAG, "++ unpairDevice( "+context+" , "+name+") ++");
		return nRet=MPosBluetooth.unpairDevice(context, name);
	}
	
	/**
	 * 
	 * <p>Setting the Plug & Play to disable.</p>
	 * 
	 * @return  0 on success
	 */

	public long pnpDisable() {
		Log.i(TAG, "++ pnpDisable( ) ++");
		// The flag is updated before the write, and 0 is returned without checking the write.
		mPNP = false;
		MPosControllerDevices.getServiceManager().getConnectivityManager().write(255, Command.PNP_DISABLE);
		return 0L;
	}
	
	/**
	 * 
	 * <p>Setting the Plug & Play status to enable.</p>
	 * 
	 * @return  0 on success
	 */
	public long pnpEnable() {
		Log.i(TAG, "++ pnpEnable( ) ++");
		mPNP = true;
		MPosControllerDevices.getServiceManager().getConnectivityManager().write(255, Command.PNP_ENABLE);
		return 0L;
	}
	

}
