/*
 * Tests UDP printer lookup against a SearchResponder on the loopback address, whose address and
 * port the setup places in the mpos.search.address and mpos.search.port system properties. Each
 * test starts with an empty stored address set and a one-second timeout. It then drives the
 * synchronous refresh and get calls, getNetworkPrinters, or the threaded findNetworkPrinters, and
 * counts the requests the responder records. Teardown closes the responder and clears both
 * properties so no later test inherits them.
 */
package com.bixolon.mpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.bixolon.mpos.config.util.MPosControllerLookup;
import com.bixolon.mpos.config.util.MPosNetwork;
import com.bixolon.mpos.connectivity.BroadcastThread;
import com.bixolon.mpos.connectivity.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.SocketException;
import java.util.HashSet;
import java.util.Set;

import standin.SearchResponder;

/** Finding network printers by UDP search against the device stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class NetworkSearchTest {
	private static final Set<CharSequence> STAND_IN = Set.of("127.0.0.1");
	private SearchResponder responder;

	@Before
	public void startResponder() throws SocketException {
		responder = new SearchResponder();
		System.setProperty("mpos.search.address", "127.0.0.1");
		System.setProperty("mpos.search.port", String.valueOf(responder.listenUdp(0)));
		// Empties the stored addresses so a previous test's results cannot let a get call answer
		// without searching.
		MPosNetwork.setSearchedAddress(new HashSet<CharSequence>());
		assertEquals(0, MPosControllerLookup.initWithTimeout(1, 1)); // 1000 ms
	}

	@After
	public void stopResponder() {
		responder.close();
		System.clearProperty("mpos.search.address");
		System.clearProperty("mpos.search.port");
	}

	/**
	 * Counts live BroadcastThread instances across the whole JVM, which is how the tests see
	 * whether a background search is still running.
	 */
	private static long aliveSearchThreads() {
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t instanceof BroadcastThread && t.isAlive()).count();
	}

	@Test
	public void lookupFindsTheStandInAndEndsEmptyWithoutAnswer() {
		// Negative values for either argument give 1004 and send nothing, since only the two
		// refreshes below are counted.
		assertEquals(1004, MPosControllerLookup.initWithTimeout(-1, 1));
		assertEquals(1004, MPosControllerLookup.initWithTimeout(1, -0.5f));
		// Only the two refresh calls send a request; each get call returns the set the last
		// refresh stored, hence the count of 2.
		assertEquals(STAND_IN, MPosControllerLookup.refreshWifiDevicesList());
		assertEquals(STAND_IN, MPosControllerLookup.getEthernetDevicesList());
		MPosNetwork.setSearchedAddress(new HashSet<CharSequence>());
		assertEquals(STAND_IN, MPosControllerLookup.refreshEthernetDevicesList());
		assertEquals(STAND_IN, MPosControllerLookup.getWifiDevicesList());
		assertEquals(2, responder.requests().size());
		assertArrayEquals(new byte[] { 'M', 'P', 'S', '?', 3 }, responder.requests().get(0));

		// With the responder closed nothing answers, so the refresh waits out the one-second
		// timeout set in setup, hence the 900 to 2000 ms window, and its empty result replaces the
		// stored list.
		responder.close();
		long start = System.currentTimeMillis();
		assertEquals(Set.of(), MPosControllerLookup.refreshWifiDevicesList());
		long took = System.currentTimeMillis() - start;
		assertTrue("took " + took, took >= 900 && took < 2000);
		assertEquals(Set.of(), MPosControllerLookup.getWifiDevicesList());
	}

	@Test
	public void getNetworkPrintersPingsStoredAddressesOrSearches() {
		MPosNetwork.setSearchedAddress(new HashSet<CharSequence>(Set.of("")));
		assertEquals(Set.of(), MPosNetwork.getNetworkPrinters(MPosNetwork.SEARCH_WIFI_IF_NO_DEVICE));
		// "" stands for an address that does not answer: ping fails on it without sending anything
		MPosNetwork.setSearchedAddress(new HashSet<CharSequence>(Set.of("127.0.0.1", "")));
		// With addresses stored, getNetworkPrinters checks them instead of searching: the
		// answering one comes back, the Wi-Fi list is updated and no search request is recorded.
		assertEquals(STAND_IN, MPosNetwork.getNetworkPrinters(MPosNetwork.SEARCH_WIFI_IF_NO_DEVICE));
		assertEquals(STAND_IN, MPosControllerLookup.getWifiDevicesList());
		assertEquals(0, responder.requests().size());

		MPosNetwork.setSearchedAddress(new HashSet<CharSequence>());
		// With nothing stored, the same call falls back to exactly one search.
		assertEquals(STAND_IN, MPosNetwork.getNetworkPrinters(MPosNetwork.SEARCH_WIFI_IF_NO_DEVICE));
		assertEquals(1, responder.requests().size());
		assertEquals(STAND_IN, MPosControllerLookup.getWifiDevicesList());
	}

	@Test
	public void findNetworkPrintersSearchesOnItsThreadAndASecondCallStopsTheFirst() throws Exception {
		ConnectivityManager manager = new ConnectivityManager(RuntimeEnvironment.getApplication(),
				new Handler(Looper.getMainLooper()));
		long start = System.currentTimeMillis();
		// Returning in under 500 ms despite a 5000 ms timeout shows the search runs on another
		// thread.
		manager.findNetworkPrinters(5000);
		assertTrue(System.currentTimeMillis() - start < 500);
		// Polls up to 200 times at 50 ms, about 10 s, until the first search reaches the
		// responder, so the second call lands while it is still running.
		for (int i = 0; i < 200 && responder.requests().isEmpty(); i++) Thread.sleep(50);
		manager.findNetworkPrinters(1000);
		// The second call ends the first search: one BroadcastThread stays alive and the first
		// search stores no result.
		for (int i = 0; i < 200 && aliveSearchThreads() > 1; i++) Thread.sleep(50);
		assertEquals(1, aliveSearchThreads());
		assertEquals(Set.of(), MPosControllerLookup.getWifiDevicesList());
		// After the 1000 ms search ends, two requests were seen in total and only its result is
		// stored.
		for (int i = 0; i < 200 && aliveSearchThreads() > 0; i++) Thread.sleep(50);
		assertEquals(0, aliveSearchThreads());
		assertEquals(2, responder.requests().size());
		assertEquals(STAND_IN, MPosControllerLookup.getWifiDevicesList());
	}
}
