package com.bixolon.mpos.config.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import java.security.InvalidParameterException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Static fields hold the state of the single pairing run in progress; requestPairing writes them
 * and mReceiver reads them later.
 */
public final class MPosBluetooth {
	private static final String TAG = "MPosBluetooth";
	
	public static BluetoothDevice mPrinterDevice;
	public static String strPinCode = "", strPrinterName = "";
	public static Context mContext;
	
	// Device support Bluetooth mac address
	public static final String ADDRESS_PREFIX   = "74:F0:7D";
	public static final String ADDRESS_PREFIX_1 = "00:06";
	public static final String ADDRESS_PREFIX_2 = "00:10";
	public static final String ADDRESS_PREFIX_3 = "00:15";
	public static final String ADDRESS_PREFIX_4 = "00:19";
	
	// SHOW_BLUETOOTH_SETTINGS_NEVER (0)
	//      Returns the paired devices.
	public static final int SHOW_BLUETOOTH_SETTINGS_NEVER = 0;
	
	// SHOW_BLUETOOTH_SETTINGS_IF_NO_DEVICE (1)
	//      Returns the paired devices, or null if there are none.
	public static final int SHOW_BLUETOOTH_SETTINGS_IF_NO_DEVICE = 1;
	
	// SHOW_BLUETOOTH_SETTINGS_ALWAYS (2)
	//      Returns no paired devices.
	public static final int SHOW_BLUETOOTH_SETTINGS_ALWAYS = 2;
	
	/**
	 * 
	 * <p>Retrieve the list of printer currently paired with the device.</p>
	 * 
	 * @return Set of printer paired, or null if there is none
	 * @throws IllegalStateException Occurs when Bluetooth is not available or not enabled
	 */
	public static Set<BluetoothDevice> getPairedDevices() throws IllegalStateException {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			throw new IllegalStateException("Bluetooth is not available."); 
		}
		else if (!mBluetoothAdapter.isEnabled()) {
			throw new IllegalStateException("Bluetooth is not enabled.");
		}
		
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		Set<BluetoothDevice> mPairedDevices = new HashSet<BluetoothDevice>();
		
		for (BluetoothDevice device : pairedDevices) {
			// Only bonded devices whose address starts with one of these prefixes are returned.
			if(device.getAddress().startsWith(ADDRESS_PREFIX) ||
					device.getAddress().startsWith(ADDRESS_PREFIX_1) ||
					device.getAddress().startsWith(ADDRESS_PREFIX_2) ||
						device.getAddress().startsWith(ADDRESS_PREFIX_3) ||
							device.getAddress().startsWith(ADDRESS_PREFIX_4))
				mPairedDevices.add(device);
		}
		
		// Returns null rather than an empty set when no device matches, so callers must check for
		// null.
		if (mPairedDevices.size() > 0) {
			// The caller gets a read-only view and cannot add to or remove from the set.
			return Collections.unmodifiableSet(mPairedDevices);
		}
		else {
			return null;
		}
	}
	
	/**
	 * 
	 * <p>Retrieve the list of printer currently paired with the device.</p>
	 * 
	 * <dl>
	 * 	 <dt><strong>Parameters:</strong></dt>
	 * 	 <dd><i>option</i> {@link #SHOW_BLUETOOTH_SETTINGS_NEVER SHOW_BLUETOOTH_SETTINGS_NEVER} or {@link #SHOW_BLUETOOTH_SETTINGS_IF_NO_DEVICE SHOW_BLUETOOTH_SETTINGS_IF_NO_DEVICE} or {@link #SHOW_BLUETOOTH_SETTINGS_ALWAYS SHOW_BLUETOOTH_SETTINGS_ALWAYS} - Parameter of Bluetooth search option.</dd>
	 * </dl>
	 * 
	 * @return List of Printer Paired
	 * @throws InvalidParameterException Occurs in the case of non-supported or invalid parameter
	 * @throws IllegalStateException Occurs when Bluetooth is not available or not enabled
	 */
	public static Set<BluetoothDevice> getPairedDevices(int option) throws InvalidParameterException, IllegalStateException {
		// Only SHOW_BLUETOOTH_SETTINGS_ALWAYS returns without touching the adapter, so it never
		// throws IllegalStateException.
		switch (option) {
			case SHOW_BLUETOOTH_SETTINGS_NEVER :
				return getPairedDevices();
	
			case SHOW_BLUETOOTH_SETTINGS_IF_NO_DEVICE :
					Set<BluetoothDevice> m_Devices = getPairedDevices();
					if (m_Devices == null)
						return null;
					else
						return m_Devices;
	
			case SHOW_BLUETOOTH_SETTINGS_ALWAYS :
				return null;
	
			default:
				throw new InvalidParameterException("Specified parameter is not supported.");
		}
	}
	
	public static void registerListener(){
		Log.i(TAG, "++ registerListener ++");
		// Register for Bluetooth state, discovery, pairing and bond broadcasts
		IntentFilter mBluetoothIntentFilter = new IntentFilter();
		mBluetoothIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		mBluetoothIntentFilter.addAction(BluetoothDevice.ACTION_FOUND);
		mBluetoothIntentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		mBluetoothIntentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		mBluetoothIntentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		mBluetoothIntentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		Log.i(TAG, "mContext : " + mContext);
		// mContext must be set before this call. requestPairing sets it first, and unpairDevice
		// sets it when it is still null.
		mContext.registerReceiver(mReceiver, mBluetoothIntentFilter);
	}
	
	/**
	 * The name and PIN are stored before the receiver is registered and discovery starts, because
	 * ACTION_FOUND and PAIRING_REQUEST handlers read them when those events arrive.
	 */
	public static void requestPairing(Context context, String name, String strPin, int timeout) {
		Log.i(TAG, "++ requestPairing( "+context+","+name+" , "+timeout+") ++");
		strPrinterName = name;
		strPinCode = strPin;
		// The receiver is registered on one context at a time, so it leaves the previous one first.
		if (mContext != null) {
			try {
				mContext.unregisterReceiver(mReceiver);
			} catch (IllegalArgumentException e) {
				// already gone with that context
			}
		}
		mContext = context;
		registerListener();
		startDiscovery(timeout);
	}

	
	public static void startDiscovery(final int time){
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter != null ) {
			// If discovery is already running, no new stop timer is posted and the earlier one
			// keeps its deadline.
			if (!mBluetoothAdapter.isDiscovering()) {
				mBluetoothAdapter.startDiscovery();
				// Stop discovery two seconds before the given timeout
				Handler mHandler = new Handler();
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						stopScan();
					}
				}, (time-2)*1000);
			}
		} 
	}
	
	public static void stopScan(){
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering()) {
			mBluetoothAdapter.cancelDiscovery();
		}
	}
	
	
	public static void setBluetoothPairingPin(BluetoothDevice device, String pinCode){				
		byte[] pinBytes;
		try{
			// convertPinToBytes is static, so the object passed to invoke is ignored.
			pinBytes = (byte[])BluetoothDevice.class.getMethod("convertPinToBytes",String.class).invoke(BluetoothDevice.class, pinCode);
			device.getClass().getMethod("setPin", byte[].class).invoke(device, (Object) pinBytes);
			// Confirmation has its own try block, so if it fails, the PIN already set is kept and
			// only this failure is logged.
			try{
				device.getClass().getMethod("setPairingConfirmation", boolean.class).invoke(device, true);
			}catch(Exception e){
				e.printStackTrace();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * The argument is compared with device names, not addresses.
	 */
	public static boolean isPaired(String name){
		Log.i(TAG, "++ isPaired( "+name+") ++");
		Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
		if(pairedDevices == null || pairedDevices.size() == 0){
			Log.i(TAG, "return false");
        	return false;
		}
		
		for( BluetoothDevice device : pairedDevices ){
			if(device.getName() != null && device.getName().length() > 0){
				if(device.getName().equals(name)){
					Log.i(TAG, "return false");
					return true;
				}
			} 
		}
		return false;
	}
	
	public static long unpairDevice(Context context, String name){
		// The result starts as 1019 for the case where there are no bonded devices.
		long nRetVal = 1019;
		if(mContext == null){
			mContext = context;
			registerListener();
		}
		Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
		if(pairedDevices == null || pairedDevices.size() == 0){
        	return nRetVal;
		}
		
		// 0 once a bonded device of that name was unpaired; 1019 when none matched.
		for( BluetoothDevice device : pairedDevices ){
			if(device.getName() != null && device.getName().length() > 0){
				if(device.getName().equals(name)){
					try {
						device.getClass().getMethod("removeBond", (Class[]) null).invoke(device, (Object[]) null);
						nRetVal = 0;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} 
		}
		return nRetVal;
	}
	
    // BroadcastReceiver for Bluetooth state, discovery, pairing and bond events
	private static final BroadcastReceiver mReceiver = new BroadcastReceiver() {
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        
	        Log.e(TAG, "aaa_____action : "+action);

	        // The literal is the value of BluetoothDevice.ACTION_PAIRING_REQUEST, the action added
	        // in registerListener.
	        if( action.equals("android.bluetooth.device.action.PAIRING_REQUEST") ){
	        	try {
	        		BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					Log.e(TAG, "PAIRING_REQUEST");
					if(device.getName() != null && device.getName().length() > 0){
						// The PIN is supplied only for an exact, case-sensitive name match with a
						// non-empty PIN; any other request is left alone here.
						if(device.getName().equals(strPrinterName)){
							if(strPinCode != null && strPinCode.length() > 0){
								setBluetoothPairingPin(device, strPinCode);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

	        }else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// EXTRA_STATE falls back to BluetoothAdapter.ERROR when the extra is absent.
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				String status = "";
				if (state == BluetoothAdapter.STATE_ON) {
					status = "Bluetooth is On";
					Log.e(TAG, status);
				} else if (state == BluetoothAdapter.STATE_OFF) {
					status = "Bluetooth is Off";
					Log.e(TAG, status);
				} else if (state == BluetoothAdapter.STATE_CONNECTING) {
					
				} else if (state == BluetoothAdapter.STATE_CONNECTED) {
					
				} else if (state == BluetoothAdapter.STATE_DISCONNECTED) {
					status = "Bluetooth is Disconnected";
					Log.e(TAG, status);
				}
	        		
	        }else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
	            // Broadcast Action: The local Bluetooth adapter has started the remote device discovery process.
	        	Log.e(TAG, "ACTION_DISCOVERY_STARTED");
	        } else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
	            // Broadcast Action: The local Bluetooth adapter has finished the remote device discovery process.
	        	Log.e(TAG, "ACTION_DISCOVERY_FINISHED");
	        } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
	            // Get the BluetoothDevice object from the Intent
	            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	            Log.e(TAG, "device : "+device);
	            Log.e(TAG, "device : "+device.getName());

				if(device.getName() != null && device.getName().length() > 0){
					// Discovery matches the name ignoring case, while the pairing-request and bond
					// handlers compare it exactly.
					if(device.getName().equalsIgnoreCase(strPrinterName)){
						try {
							device.getClass().getMethod("createBond", (Class[]) null).invoke(device, (Object[]) null);
							Log.e(TAG, "createBond");
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Scanning stops after the bond attempt whether or not createBond
						// succeeded.
						stopScan();
					}
				}
	        } else if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)){
	        	int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
	        	int previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
	    		BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	    		
	    		// The BONDED-to-NONE branch must stay ahead of the plain NONE branch; otherwise
	    		// mPrinterDevice would not be cleared.
	    		if (bondState == BluetoothDevice.BOND_BONDED && previousBondState == BluetoothDevice.BOND_BONDING) {
	    			if(device.getName() != null && device.getName().length() > 0){
	    				// This if covers only the log line, so mPrinterDevice is set for any newly
	    				// bonded device with a name.
	    				if(device.getName().equals(strPrinterName))
	    					Log.e(TAG, "BluetoothDevice.BOND_BONDED && BluetoothDevice.BOND_BONDING");
	    					
	    				mPrinterDevice = device;
	    			}
	    		}else if (bondState == BluetoothDevice.BOND_NONE && previousBondState == BluetoothDevice.BOND_BONDED) {
	    			if(device.getName() != null && device.getName().length() > 0){
	    				// This if covers only stopScan, so mPrinterDevice is cleared for any named
	    				// device that loses its bond.
	    				if(device.getName().equals(strPrinterName))
	    					stopScan();
	    				Log.e(TAG, "BluetoothDevice.BOND_NONE && BluetoothDevice.BOND_BONDED");
	    				mPrinterDevice = null;
	    			}
	    		}else if (bondState == BluetoothDevice.BOND_NONE) {
	    			if(device.getName() != null && device.getName().length() > 0){
	    				if(device.getName().equals(strPrinterName))
	    					stopScan();
	    				Log.e(TAG, "BluetoothDevice.BOND_NONE");
	    			}
	    		}
			}
	    }
	};
	
	
	/**
	 * 
	 * <p>Remove device paired.</p>
	 * 
	 * <dl>
	 * 	 <dt><strong>Parameters:</strong></dt>
	 * 	 <dd><i>device</i> Bluetooth device - Device object of the printer.</dd>
	 * </dl>
	 */
	
	public void unpairDevice(BluetoothDevice device) {	
		// isPaired matches by name, so the bond is removed only if some bonded device has the same
		// name.
		if(device != null && isPaired(device.getName())){
			Log.e(TAG, "isPaired : true");
			try {
				device.getClass().getMethod("removeBond", (Class[]) null).invoke(device, (Object[]) null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
