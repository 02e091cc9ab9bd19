package com.bixolon.mpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.HubStandIn;

/** Starts the device stand-in on a free port for each test, and helps wait on the library. */
public abstract class StandInSupport {
	protected HubStandIn standIn;
	protected int port;
	protected Context context;
	/** Status codes of the StatusUpdateEvents that the controllers under test raised. */
	protected final LinkedBlockingQueue<Integer> statuses = new LinkedBlockingQueue<>();
	private final List<MPosControllerDevices> opened = new ArrayList<>();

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

	/** Closes every controller the test opened, whatever its outcome, so the next test starts with no link. */
	@After
	public void stopStandIn() throws IOException {
		for (int i = opened.size() - 1; i >= 0; i--) {
			try {
				opened.get(i).closeService(0);
			} catch (RuntimeException e) {
				// closed already
			}
		}
		idle();
		standIn.close();
	}

	/** Marks a controller for closing after the test. */
	protected <T extends MPosControllerDevices> T opened(T controller) {
		opened.add(controller);
		return controller;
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

	/** Gives the device a moment where nothing is expected, then runs what it posted. */
	protected static void settle() throws InterruptedException {
		Thread.sleep(300);
		idle();
	}

	/** Waits up to 10 s, running the main looper, until done holds. */
	protected static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
		while (!done.getAsBoolean() && System.nanoTime() < end) {
			idle();
			Thread.sleep(20);
		}
		idle();
	}

	/** Runs call on its own thread and fails if it has not returned within 5 s. */
	protected static void assertReturns(Runnable call) throws InterruptedException {
		Thread thread = new Thread(call);
		thread.start();
		thread.join(5000);
		boolean blocked = thread.isAlive();
		thread.interrupt();
		assertFalse("still blocked", blocked);
	}

	/** The payloads the device received for id, once there are length bytes (or after 10 s). */
	protected byte[] received(int id, int length) throws InterruptedException {
		if (length == 0) settle();
		await(() -> standIn.received(id).length >= length);
		return standIn.received(id);
	}

	protected void statusUpdate(StatusUpdateEvent e) {
		statuses.add(e.getStatus());
	}

	/** Waits for the next status event, running the main looper meanwhile. */
	protected void expectStatus(int status) throws InterruptedException {
		Integer next = null;
		for (int i = 0; i < 100 && next == null; i++) {
			idle();
			next = statuses.poll(100, TimeUnit.MILLISECONDS);
		}
		assertNotNull("no status event", next);
		assertEquals(status, (int) next);
	}

	/** Opens a receipt printer on the stand-in over TCP, as the README shows. */
	protected MPosControllerPrinter openPrinter() throws InterruptedException {
		MPosControllerPrinter printer = opened(new MPosControllerPrinter());
		printer.addStatusUpdateListener(this::statusUpdate);
		assertEquals(0, printer.selectInterface(1, "127.0.0.1:" + port));
		assertEquals(0, printer.openService(context));
		expectStatus(2001);
		return printer;
	}
}
