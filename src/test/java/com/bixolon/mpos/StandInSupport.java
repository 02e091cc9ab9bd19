package com.bixolon.mpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.bixolon.mpos.event.StatusUpdateEvent;

import org.junit.After;
import org.junit.Before;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.HubStandIn;

/** Starts the device stand-in on a free port for each test, and helps wait on the library. */
public abstract class StandInSupport {
	protected HubStandIn standIn;
	protected int port;
	protected Context context;
	/** Status codes of the StatusUpdateEvents that the controllers under test raised. */
	protected final LinkedBlockingQueue<Integer> statuses = new LinkedBlockingQueue<>();

	@Before
	public void startStandIn() throws IOException {
		context = RuntimeEnvironment.getApplication();
		// Every frame for an open device is also queued for the queries; one that no query took
		// (a directIO reply) would otherwise reach the next test's first query.
		MPosControllerDevices.readQueue.clear();
		MPosControllerPrinter.readQueue.clear();
		standIn = new HubStandIn();
		port = standIn.listen(0);
	}

	@After
	public void stopStandIn() throws IOException {
		standIn.close();
	}

	protected static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
		return b;
	}

	protected static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) out.writeBytes(part);
		return out.toByteArray();
	}

	/** Runs what the transport threads posted to the main looper. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the device answer, then runs what it posted. */
	protected static void settle() throws InterruptedException {
		Thread.sleep(300);
		idle();
	}

	protected void statusUpdate(StatusUpdateEvent e) {
		statuses.add(e.getStatus());
	}

	/** Waits for the next status event, running the main looper meanwhile. */
	protected void expectStatus(int status) throws InterruptedException {
		Integer next = null;
		for (int i = 0; i < 50 && next == null; i++) {
			idle();
			next = statuses.poll(100, TimeUnit.MILLISECONDS);
		}
		assertNotNull("no status event", next);
		assertEquals(status, (int) next);
	}

	/** Opens a receipt printer on the stand-in over TCP, as the README shows. */
	protected MPosControllerPrinter openPrinter() throws InterruptedException {
		MPosControllerPrinter printer = new MPosControllerPrinter();
		printer.addStatusUpdateListener(this::statusUpdate);
		assertEquals(0, printer.selectInterface(1, "127.0.0.1:" + port));
		assertEquals(0, printer.openService(context));
		expectStatus(2001);
		return printer;
	}
}
