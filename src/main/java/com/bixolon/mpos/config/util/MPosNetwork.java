package com.bixolon.mpos.config.util;

import android.util.Log;

import java.io.IOException;
import java.net.SocketException;
import java.security.InvalidParameterException;
import java.util.HashSet;
import java.util.Set;

/**
 * Network lookup of the MPOS Controller.
 */
public final class MPosNetwork extends Thread {
	private static final String TAG = "MPosNetwork";
	private static final boolean D = true;
	
	/**
	 * 
	 *  SEARCH_WIFI_SETTINGS_NEVER (0) <br>
	 *  Returns the stored addresses without searching.
	 *  
	 */
	public static final int SEARCH_WIFI_SETTINGS_NEVER = 0;
	
	/**
	 * 
	 * SEARCH_WIFI_IF_NO_DEVICE (1)<br>
	 * Pings the stored addresses, or searches if none are stored.
	 *
	 */
	public static final int SEARCH_WIFI_IF_NO_DEVICE = 1;
	
	/**
	 * 
	 * SEARCH_WIFI_ALWAYS (2)<br>
	 * Always searches for nearby printers.
	 *
	 */
	public static final int SEARCH_WIFI_ALWAYS = 2;
	
	/**
	 * Time-out value of Wi-Fi, Ethernet printing devices to search.
	 * <p>timeout * second * 1000 of setWifiSearchOption()</p>
	 */
	public static int timeout = 0;
	
	/**
	 * Addresses of the devices searched by Wi-Fi, Ethernet.
	 */
    static Set<CharSequence> searchedAddressSet = new HashSet<CharSequence>();

    /**
     * Set up the search time-out.
     * @param timeout
     * @param second
     */
    public static void setWifiSearchOption(float timeout, float second) {
    	if (D) Log.i(TAG, "setWifiSearchOption("+timeout+", "+second+")");
    	// Both values are truncated before multiplying, e.g. timeout 1.5 and second 2.0 give 1 *
    	// 2000 = 2000 ms.
    	MPosNetwork.timeout = (int)timeout * ((int)second*1000);
    }

    /**
     * Set up address of the devices searched by Wi-Fi, Ethernet.
     * @param obtainedAddress
     */
    public static void setSearchedAddress(Set<CharSequence> obtainedAddress) {
    	if (D) Log.w(TAG, "setSearchedAddress("+obtainedAddress+")");
    	searchedAddressSet = obtainedAddress;
    }
    
    /**
     * Retrieve address of the searched device by Wi-Fi, Ethernet.
     * @return addresses stored
     */
    public static Set<CharSequence> getSearchedAddress() {
    	return searchedAddressSet;
    }
    
	/**
	 * Lookup Wi-Fi and Ethernet printing devices.
	 * @return list of device nearby
	 */
	public static Set<CharSequence> getNetworkPrinters(int mod) {
		if (D) Log.i(TAG, "getNetworkPrinters("+timeout+")");
		// A timeout of zero or below becomes a default of 3000 ms.
		if (timeout <= 0)
			timeout = 3000;
		
		switch (mod) {
		case SEARCH_WIFI_SETTINGS_NEVER :	
			if (getSearchedAddress() != null) {
				return getSearchedAddress();
			}
			else {
				return null;
			}
			
		case SEARCH_WIFI_IF_NO_DEVICE :
			if (!getSearchedAddress().isEmpty()) {
				// Entries that fail the ping are set to null, and only the ones that reply are
				// kept.
				String[] item = getSearchedAddress().toArray(new String[getSearchedAddress().size()]); 
				for (int i=0;i<getSearchedAddress().size();i++) {
					if (testPing(item[i], 3) != 0) {
						item[i]=null;
					}
					Log.i(TAG, "item["+i+"] = "+item[i]);
				}
				Set<CharSequence> mSearched = new HashSet<CharSequence>();
				for (int j=0; j < getSearchedAddress().size();j++) {
					if (item[j] != null) {
						mSearched.add(item[j]);
					}
				}
				// The stored set is replaced, so addresses that failed one ping are dropped for
				// later calls.
				setSearchedAddress(mSearched);
				
				return mSearched;
			}
			else {
				try {
					NetworkSearcher sNetwork = new NetworkSearcher();
					return sNetwork.search(timeout, (byte) 3);
				} catch (SocketException e1) {
					Log.w(TAG, e1.getMessage());
				} catch (InterruptedException e2) {
					Log.w(TAG, e2.getMessage());
				}
			}
			// On a failed search, fall through and search again
			
		case SEARCH_WIFI_ALWAYS :
			try {
				NetworkSearcher sNetwork = new NetworkSearcher();
				return sNetwork.search(timeout, (byte) 3);
			} catch (SocketException e1) {
				Log.w(TAG, e1.getMessage());
			} catch (InterruptedException e2) {
				Log.w(TAG, e2.getMessage());
			}
			
		// If the search in SEARCH_WIFI_ALWAYS also fails, control reaches here and the call
		// throws.
		default :
			throw new InvalidParameterException("Specified parameter is not supported.");			
		}
	}
	
	/**
	 * Network Ping test by Wi-Fi, Ethernet.
     * @param address
     * @param timeout
     * @return execute 0 on success
	 */
	 private static int testPing(String address, int timeout) {
		 Log.i(TAG, "testPing("+address+timeout+")");
		 Runtime runtime = Runtime.getRuntime();
		 
		 // Sends one packet and waits up to timeout seconds for a reply; the exit value is 0 only
		 // if the host replies.
		 String cmd = "ping -c 1 -W " + timeout + " " + address;
		 Log.i(TAG, "cmd : "+cmd);
		 Process proc = null;
		 try {
			 proc = runtime.exec(cmd);
		 } catch (IOException e) {
			 Log.d("runtime.exec()", e.getMessage());
			 return -1;
		 }
		 
		 try {
			 proc.waitFor();
		 } catch (InterruptedException e) {
				 Log.d("proc.waitFor",e.getMessage());
		 }
		 return proc.exitValue();
	
	}
}
