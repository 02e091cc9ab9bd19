package com.bixolon.mpos.config.util;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Asks the network for devices by one UDP request and collects the addresses that answer. The
 * request goes to the system property "mpos.search.address" (by default the broadcast address)
 * at the port "mpos.search.port" (by default PORT).
 */
public class NetworkSearcher {
	private static final String TAG = "NetworkSearcher";

	/** The UDP port devices listen on for the search request. */
	public static final int PORT = 9101;
	/** The search request; the type byte follows it. */
	public static final byte[] REQUEST = { 'M', 'P', 'S', '?' };
	/** A device's answer; the type byte follows it. */
	public static final byte[] ANSWER = { 'M', 'P', 'S', '!' };

	private final DatagramSocket mSocket;

	public NetworkSearcher() throws SocketException {
		mSocket = new DatagramSocket();
		mSocket.setBroadcast(true);
	}

	/**
	 * Sends the request and collects the answers for timeout ms, then stores the addresses
	 * ("a.b.c.d") with MPosNetwork.setSearchedAddress and returns them.
	 */
	public Set<CharSequence> search(int timeout, byte type) throws SocketException, InterruptedException {
		Log.i(TAG, "++ search(" + timeout + ", " + type + ") ++");
		Set<CharSequence> found = new HashSet<CharSequence>();
		byte[] request = Arrays.copyOf(REQUEST, REQUEST.length + 1);
		request[REQUEST.length] = type;
		try {
			InetAddress target = InetAddress.getByName(System.getProperty("mpos.search.address", "255.255.255.255"));
			mSocket.send(new DatagramPacket(request, request.length, target, Integer.getInteger("mpos.search.port", PORT)));
			long end = System.currentTimeMillis() + timeout;
			byte[] buffer = new byte[64];
			long left;
			while ((left = end - System.currentTimeMillis()) > 0 && !stopped()) {
				if (Thread.interrupted()) {
					throw new InterruptedException("search interrupted");
				}
				// Short waits, so that a stop is seen soon.
				mSocket.setSoTimeout((int) Math.min(left, 100));
				DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
				try {
					mSocket.receive(answer);
				} catch (SocketTimeoutException e) {
					continue;
				}
				if (answer.getLength() > ANSWER.length
						&& Arrays.equals(Arrays.copyOf(buffer, ANSWER.length), ANSWER)) {
					found.add(answer.getAddress().getHostAddress());
				}
			}
		} catch (SocketException e) {
			throw e;
		} catch (IOException e) {
			throw new SocketException(e.getMessage());
		} finally {
			mSocket.close();
		}
		if (!stopped()) {
			MPosNetwork.setSearchedAddress(found);
		}
		return found;
	}

	/** True when the search is to end early, without storing what it found. */
	protected boolean stopped() {
		return false;
	}
}
