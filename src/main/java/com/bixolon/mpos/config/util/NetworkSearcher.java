package com.bixolon.mpos.config.util;

import java.net.SocketException;
import java.util.Set;

public class NetworkSearcher {
	public NetworkSearcher() throws SocketException {
	}

	public Set<CharSequence> search(int timeout, byte type) throws SocketException, InterruptedException {
		throw new UnsupportedOperationException("Finding network printers: NetworkSearcher, BroadcastThread and the lookup lists");
	}
}
