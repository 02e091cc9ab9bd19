/*
 * Runs one shared scenario, exercise, over eight input controllers (scanner, MSR, Dallas key, HID,
 * NFC, RFID, scale and serial), each with its own default device id and read-mode flags. The
 * scenario opens the controller, checks the read-mode frame to hub id 0, and checks pushed data
 * reaching the DataListener. It then checks directIO and closing, reopens on id + 1, and lets
 * standIn drop the link. Methods each class declares for itself are called through reflection. Two
 * more tests check the customer display's frames byte for byte, including codepage conversion and
 * stored images.
 */
package com.bixolon.mpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.bixolon.mpos.event.DataEvent;
import com.bixolon.mpos.event.DataListener;
import com.bixolon.mpos.event.StatusUpdateListener;
import com.bixolon.mpos.utility.Command;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.HubStandIn;

/** The input controllers and the customer display over TCP against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InputDeviceTest extends StandInSupport {

	/**
	 * Filled by the DataListener on the library's thread and drained by nextData.
	 */
	private final LinkedBlockingQueue<byte[]> data = new LinkedBlockingQueue<>();

	private static byte[] readMode(int id, int mode) {
		// The frame is READ_DEVICE_INFO, then the id, then the mode: 1 after open and 2 on close.
		return concat(Command.READ_DEVICE_INFO, bytes(id, mode));
	}

	/** Calls a public method that each controller class declares on its own. */
	private static long call(Object controller, String name, Class<?>[] types, Object... args) throws Exception {
		Object result = controller.getClass().getMethod(name, types).invoke(controller, args);
		// Methods returning void give null from invoke, which maps to 0 here.
		return result instanceof Long ? (Long) result : 0;
	}

	private byte[] nextData() throws InterruptedException {
		byte[] next = null;
		// idle() alternates with 100 ms polls, up to 50 times, for about 5 s in all.
		for (int i = 0; i < 50 && next == null; i++) {
			idle();
			next = data.poll(100, TimeUnit.MILLISECONDS);
		}
		assertNotNull("no data event", next);
		return next;
	}

	/**
	 * Opens the controller with openService(context) on its default id, checks the read-mode
	 * frame it sends, a pushed frame reaching its DataListener, directIO and closeService; then
	 * opens it with openService(id + 1, context) and lets the device drop the link.
	 */
	private void exercise(MPosControllerDevices c, int id, boolean modeOnOpen, boolean modeOnClose) throws Exception {
		opened(c);
		call(c, "addStatusUpdateListener", new Class<?>[] {StatusUpdateListener.class}, (StatusUpdateListener) this::statusUpdate);
		call(c, "addDataListener", new Class<?>[] {DataListener.class}, (DataListener) (DataEvent e) -> data.add((byte[]) e.getObject()));
		assertEquals(0, c.selectInterface(1, "127.0.0.1:" + port));
		assertEquals(0, call(c, "openService", new Class<?>[] {Context.class}, context));
		expectStatus(2001);
		byte[] mode = modeOnOpen ? readMode(id, 1) : new byte[0];
		// When a controller sends nothing on open, mode is empty and received(0, 0) must also be
		// empty.
		assertArrayEquals(mode, received(0, mode.length));

		standIn.push(id, "0123456789\r".getBytes());
		// Pushed bytes reach the listener unchanged, CR included.
		assertArrayEquals("0123456789\r".getBytes(), nextData());

		assertEquals(0, c.directIO(bytes(0x1B, 0x40, 0x21)));
		assertArrayEquals(bytes(0x1B, 0x40, 0x21), received(id, 3));
		// the frames to the hub come from another thread: wait for the FINISH_PAGE before clearing
		assertArrayEquals(concat(mode, readMode(id, 1), bytes(0x11, id, 0x12, id)), received(0, mode.length + 7));

		// Clearing here means the checks after close see only the frames close sends.
		standIn.clear();
		assertEquals(0, c.closeService(0));
		mode = modeOnClose ? readMode(id, 2) : new byte[0];
		assertArrayEquals(mode, received(0, mode.length));
		// mIsConnected is static, so it shows the shared link is down, not just this controller's
		// state.
		assertFalse(MPosControllerDevices.mIsConnected);
		assertFalse(c.isOpen());
		// directIO after close returns 1006.
		assertEquals(1006, c.directIO(bytes(0x1B, 0x40)));

		standIn.clear();
		// The int overload opens on the given id, so frames and pushed data both use id + 1 from
		// here on.
		assertEquals(0, call(c, "openService", new Class<?>[] {int.class, Context.class}, id + 1, context));
		expectStatus(2001);
		mode = modeOnOpen ? readMode(id + 1, 1) : new byte[0];
		assertArrayEquals(mode, received(0, mode.length));
		standIn.push(id + 1, bytes(0x02, 0x7F, 0x03));
		assertArrayEquals(bytes(0x02, 0x7F, 0x03), nextData());
		// Dropping the link from standIn raises 2000 without any closeService call.
		standIn.close();
		expectStatus(2000);
		// closeService still runs after the drop so the controller ends closed.
		c.closeService(0);
	}

	@Test
	public void scanner() throws Exception {
		exercise(new MPosControllerScanner(), 40, true, true);
	}

	@Test
	public void msr() throws Exception {
		exercise(new MPosControllerMSR(), 30, true, true);
	}

	@Test
	public void dallasKey() throws Exception {
		exercise(new MPosControllerDallasKey(), 70, true, true);
	}

	@Test
	public void hid() throws Exception {
		exercise(new MPosControllerHID(), 20, true, true);
	}

	@Test
	public void nfcAlsoRefusesAMissingInterface() throws Exception {
		MPosControllerNFC nfc = opened(new MPosControllerNFC());
		// initInterface clears the selected interface, so openService returns 1001. A fresh NFC
		// instance then runs the scenario.
		nfc.initInterface();
		assertEquals(1001, nfc.openService(context));
		nfc.closeService(0);
		exercise(new MPosControllerNFC(), 80, true, true);
	}

	@Test
	public void rfid() throws Exception {
		exercise(new MPosControllerRFID(), 60, true, true);
	}

	@Test
	public void scale() throws Exception {
		// The scale sends no read-mode frame on open or close.
		exercise(new MPosControllerScale(), 130, false, false);
	}

	@Test
	public void serial() throws Exception {
		// The serial controller sends read mode on open only.
		exercise(new MPosControllerTTYUSB(), 120, true, false);
	}

	@Test
	public void customerDisplay() throws Exception {
		MPosControllerBCD bcd = opened(new MPosControllerBCD());
		bcd.addStatusUpdateListener(this::statusUpdate);
		assertEquals(0, bcd.selectInterface(1, "127.0.0.1:" + port));
		assertEquals(0, bcd.openService(context));
		expectStatus(2001);
		// The codepage is set on the shared service manager, so the upper line below is encoded as
		// IBM850.
		MPosControllerDevices.getServiceManager().setCodepage("PC850");
		assertEquals(0, bcd.clearScreen());
		assertEquals(0, bcd.displayString("Total"));
		assertEquals(0, bcd.displayStringAtLine(bcd.UPPER_LINE, "Grüße Ø"));
		assertEquals(0, bcd.displayStringAtLine(bcd.LOWER_LINE, "9.99"));
		assertEquals(0, bcd.displayStringAtLine(0x33, "bad line"));
		assertEquals(0, bcd.displayStringAtLine(bcd.UPPER_LINE, ""));
		assertEquals(0, bcd.clearImage(false, 3));
		assertEquals(0, bcd.clearImage(true, 0));
		assertEquals(0, bcd.displayImage(2, 10, 1));
		byte[][] expected = {bytes(0x0C), concat("Total".getBytes(), bytes(0x0A)),
				concat(bytes(0x1B, 0x51, 0x41), "Grüße Ø".getBytes(Charset.forName("IBM850")), bytes(0x0D)),
				concat(bytes(0x1B, 0x51, 0x42), "9.99".getBytes(), bytes(0x0D)),
				bytes(0x1F, 0x49, 0x44, 3), bytes(0x1F, 0x49, 0x43, 5), bytes(0x1F, 0x49, 0x50, 2, 10, 1)};
		// The test waits for the total byte count first, then compares frame by frame, so frame
		// boundaries must match too.
		received(110, concat(expected).length);
		List<byte[]> sent = new ArrayList<>();
		for (HubStandIn.Frame frame : standIn.frames())
			if (frame.id == 110) sent.add(frame.payload);
		assertEquals(expected.length, sent.size());
		for (int i = 0; i < expected.length; i++) assertArrayEquals(expected[i], sent.get(i));
		assertEquals(0, bcd.closeService(0));
		// Calls after close return 1006.
		assertEquals(1006, bcd.clearScreen());
	}

	@Test
	public void customerDisplayStoresImages() throws Exception {
		MPosControllerBCD bcd = opened(new MPosControllerBCD());
		bcd.addStatusUpdateListener(this::statusUpdate);
		assertEquals(0, bcd.selectInterface(1, "127.0.0.1:" + port));
		assertEquals(0, bcd.openService(context));
		expectStatus(2001);
		Bitmap black = Bitmap.createBitmap(32, 8, Bitmap.Config.ARGB_8888);
		black.eraseColor(Color.BLACK);
		File png = File.createTempFile("bcd", ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			black.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Each stored image yields 1F 49 53, the register, 2, 4, then 2 × 4 bytes, all 0xFF for
		// the black image.
		assertEquals(0, bcd.storeImage(black, 16, 1));
		assertEquals(0, bcd.storeImage(png.getPath(), 16, 2));
		assertEquals(0, bcd.storeImage(black, 168, 1)); // wider than the display stores: nothing
		assertEquals(0, bcd.storeImage(png.getPath(), 16, 6)); // no register 6: nothing
		assertEquals(1004, bcd.storeImage(png.getPath(), 0, 1)); // no width: the conversion fails
		assertEquals(1004, bcd.storeImage(png.getPath() + ".missing", 16, 1));
		byte[] rows = new byte[2 * 4];
		java.util.Arrays.fill(rows, (byte) 0xFF);
		// Only the two valid stores produce frames; the refused calls add nothing.
		byte[] expected = concat(bytes(0x1F, 0x49, 0x53, 1, 2, 4), rows, bytes(0x1F, 0x49, 0x53, 2, 2, 4), rows);
		assertArrayEquals(expected, received(110, expected.length));
		assertEquals(0, bcd.closeService(0));
		png.delete();
	}
}
