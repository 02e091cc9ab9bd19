package com.bixolon.mpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bixolon.mpos.config.util.MPosControllerConfig;
import com.bixolon.mpos.config.util.MPosControllerLookup;
import com.bixolon.mpos.utility.Command;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Hub configuration (MPosControllerDeviceConfig, MPosControllerConfig, PnP) against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HubConfigTest extends StandInSupport {

	/** Whether the stand-in got a frame for id with this payload. */
	private boolean got(int id, byte[] payload) {
		// Matching needs both the id and an exact payload, so a frame with extra bytes around the
		// expected ones does not count.
		return standIn.frames().stream().anyMatch(f -> f.id == id && Arrays.equals(f.payload, payload));
	}

	private MPosControllerDeviceConfig openDeviceConfig() throws InterruptedException {
		MPosControllerDeviceConfig config = opened(new MPosControllerDeviceConfig());
		// The listener is added before openService so that the 2001 event raised by the open is
		// already observed by expectStatus.
		config.addStatusUpdateListener(this::statusUpdate);
		// Interface 1 takes a host:port string; `port` comes from StandInSupport.
		assertEquals(0, config.selectInterface(1, "127.0.0.1:" + port));
		assertEquals(0, config.openService(context));
		expectStatus(2001);
		return config;
	}

	private String file(byte[] content) throws Exception {
		File file = File.createTempFile("firmware", ".bin");
		// downloadFirmware takes a path, so the bytes go to a real file that is removed when the
		// JVM exits.
		file.deleteOnExit();
		Files.write(file.toPath(), content);
		return file.getPath();
	}

	/** True while t sleeps in the library's wait after a firmware write. */
	private static boolean waitingAfterWrite(Thread t) {
		// The top frame must be a sleep, and some frame must lie inside
		// downloadFirmwareforBGT100P, so an interrupt cannot land on a socket read or any other
		// blocking call. The length check covers getStackTrace returning an empty array for a
		// thread that is not alive.
		StackTraceElement[] stack = t.getStackTrace();
		return stack.length > 0 && stack[0].getMethodName().startsWith("sleep")
				&& Arrays.stream(stack).anyMatch(e -> e.getMethodName().startsWith("downloadFirmwareforBGT100P"));
	}

	/**
	 * The library waits (60 s a FLS block, 20 s a BFS file) after each write: cut each wait once the
	 * stand-in holds the next size, and only while the test thread is in that wait.
	 */
	private void cutWaitsAt(int... sizes) {
		// This is captured outside the lambda, because inside it currentThread() would be the
		// cutter itself.
		Thread waiting = Thread.currentThread();
		// The sizes are handled strictly in order. With cutWaitsAt(header + block1, fls.length),
		// the first interrupt ends the wait after block one and the second ends the wait after the
		// whole file.
		Thread cutter = new Thread(() -> {
			try {
				for (int size : sizes) {
					// each size is reached only after the wait before it has ended
					while (standIn.hub.firmware.size() < size || !waitingAfterWrite(waiting)) Thread.sleep(20);
					// The interrupt ends the library's sleep early; the loop then polls for the
					// next size.
					waiting.interrupt();
				}
			} catch (InterruptedException e) {
				// test over
			}
		});
		// As a daemon, a cutter still polling after a failed test does not keep the JVM alive.
		cutter.setDaemon(true);
		cutter.start();
	}

	@Test
	public void deviceConfigOpenCloseAndPnp() throws Exception {
		MPosControllerDeviceConfig config = openDeviceConfig();
		assertTrue(config.isOpen());

		// lookup is never opened; its PnP commands still reach the hub while config holds the link
		// open.
		MPosControllerLookup lookup = new MPosControllerLookup();
		assertEquals(0, lookup.pnpDisable());
		// The hub flag changes only when the frame arrives, so the test waits for it before
		// asserting.
		await(() -> !standIn.hub.pnp);
		assertFalse(standIn.hub.pnp);
		assertEquals(0, lookup.pnpEnable());
		await(() -> standIn.hub.pnp);
		assertTrue(standIn.hub.pnp);
		// Both commands appear under id 255, back to back in send order.
		assertArrayEquals(concat(Command.PNP_DISABLE, Command.PNP_ENABLE), standIn.received(255));

		assertEquals(0, config.closeService(0));
		expectStatus(2000);
		assertFalse(config.isOpen());
	}

	@Test
	public void deviceConfigCustomDevices() throws Exception {
		MPosControllerDeviceConfig config = openDeviceConfig();
		// A three-digit vendor id is refused with 1004, and nothing is added.
		assertEquals(1004, config.addCustomDevice(40, "419", "3C01"));
		// A five-digit product id is refused the same way, so both ids must be four hex digits.
		assertEquals(1004, config.delCustomDevice(40, "0419", "3C01F"));
		assertEquals(0, config.addCustomDevice(40, "0419", "3C01"));
		assertEquals(0, config.addCustomDevice(40, "05E0", "1200"));
		// Entries come back as "VID&PID" in the order they were added.
		assertArrayEquals(new String[] { "0419&3C01", "05E0&1200" }, config.getCustomDevices(40));
		assertEquals(0, config.delCustomDevice(40, "0419", "3C01"));
		assertArrayEquals(new String[] { "05E0&1200" }, config.getCustomDevices(40));
		// reInitCustomDeviceType empties the list for device 40, including entries added before
		// it.
		assertEquals(0, config.reInitCustomDeviceType());
		assertArrayEquals(new String[0], config.getCustomDevices(40));
		// "0419" and "3C01" travel as the bytes 04 19 3C 01, after ADD_CUSTOM_DEVICE and a leading
		// 3.
		assertTrue(got(0, concat(Command.ADD_CUSTOM_DEVICE, bytes(3, 0x04, 0x19, 0x3C, 0x01))));
		config.closeService(0);
		expectStatus(2000);
	}

	@Test
	public void deviceConfigQueries() throws Exception {
		// the scale's id 130 and a setting of 0x80 or more come back unsigned
		standIn.hub.attachedDevices = new int[] { 10, 40, 130 };
		MPosControllerDeviceConfig config = openDeviceConfig();
		// 130 comes back as 130 and not -126, because ids are read unsigned.
		assertArrayEquals(new int[] { 10, 40, 130 }, config.searchDevices());
		assertArrayEquals(new String[] { "0419&3C01", "05E0&1200" }, config.getUSBDevices());
		// The index counts into the same list getUSBDevices returns, so 1 is its second entry.
		assertEquals("05E0&1200", config.getUSBDevice(1));
		assertEquals(0, config.setSerialConfig(120, 0x8C, 8, 0, 1, 0));
		// 0x8C reads back as 140 rather than a negative byte value.
		assertArrayEquals(new int[] { 0x8C, 8, 0, 1, 0 }, config.getSerialConfig(120));
		// The frame is SET_SERIAL_CONFIG_FLOW, then the device id 120, then the five settings in
		// argument order.
		assertTrue(got(0, concat(Command.SET_SERIAL_CONFIG_FLOW, bytes(120, 0x8C, 8, 0, 1, 0))));
		assertEquals("STANDIN00001", config.getBgateSerialNumber());
		config.closeService(0);
		expectStatus(2000);
	}

	@Test
	public void staticConfigQueries() throws Exception {
		standIn.hub.attachedDevices = new int[] { 10, 30, 130 };
		MPosControllerPrinter printer = openPrinter();
		// The static methods work once the printer is open, over the printer's connection.
		assertArrayEquals(new int[] { 10, 30, 130 }, MPosControllerConfig.searchDevices());
		// A two-digit product id "3C" is refused with 1004.
		assertEquals(1004, MPosControllerConfig.addCustomDevice(30, "0419", "3C"));
		assertEquals(0, MPosControllerConfig.addCustomDevice(30, "0419", "3C01"));
		assertArrayEquals(new String[] { "0419&3C01" }, MPosControllerConfig.getCustomDevices(30));
		assertEquals(0, MPosControllerConfig.delCustomDevice(30, "0419", "3C01"));
		assertEquals(0, MPosControllerConfig.addCustomDevice(30, "05E0", "1200"));
		// This also clears the 05E0 entry added just before it.
		assertEquals(0, MPosControllerConfig.reInitCustomDeviceType());
		assertArrayEquals(new String[0], MPosControllerConfig.getCustomDevices(30));
		// The USB list comes from the hub and does not follow the custom device list.
		assertArrayEquals(new String[] { "0419&3C01", "05E0&1200" }, MPosControllerConfig.getUSBDevices());
		assertEquals("0419&3C01", MPosControllerConfig.getUSBDevice(0));
		// A delete uses 2 as its leading byte where an add uses 3.
		assertTrue(got(0, concat(Command.DEL_CUSTOM_DEVICE, bytes(2, 0x04, 0x19, 0x3C, 0x01))));
		printer.closeService(0);
		expectStatus(2000);
	}

	@Test
	public void printerFirmwareDownload() throws Exception {
		standIn.printer.firmwareVersion = "V01.00 TEST";
		MPosControllerPrinter printer = openPrinter();
		// Using the printer's own config object sends the download over the printer's connection.
		MPosControllerConfig config = printer.mMPosControllerConfig;
		config.addStatusUpdateListener(this::statusUpdate);
		// A six-byte header is followed by the image, and the same bytes are compared on arrival.
		byte[] fw = concat(bytes(0x08, 0x23, 0x6D, 0x50, 0x4F, 0x53), "printer image".getBytes());
		// false with id 10 sends the file to device 10, which the hub records as bypassDevice.
		assertEquals(0, config.downloadFirmware(file(fw), false, 10));
		expectStatus(2000);
		// Bytes can still be arriving after downloadFirmware returns, so the test waits until the
		// hub holds the whole file.
		await(() -> standIn.hub.firmware.size() >= fw.length);
		assertArrayEquals(fw, standIn.hub.firmware.toByteArray());
		assertEquals(10, standIn.hub.bypassDevice);
		assertFalse(standIn.hub.downloading);

		// A file holding only the first three header bytes returns 1008, and so does a path that
		// does not exist.
		assertEquals(1008, config.downloadFirmware(file(bytes(0x08, 0x23, 0x6D)), false, 10));
		assertEquals(1008, config.downloadFirmware(file(fw) + ".gone", false, 10));
		// Content that does not begin with the header fw carries returns 1026.
		assertEquals(1026, config.downloadFirmware(file("MPFW1 not a printer".getBytes()), false, 10));
		printer.closeService(0);
		expectStatus(2000);
	}

	@Test
	public void hubFirmwareDownloadAndRefusals() throws Exception {
		MPosControllerPrinter printer = openPrinter();
		MPosControllerConfig config = printer.mMPosControllerConfig;
		config.addStatusUpdateListener(this::statusUpdate);
		// the model that downloadFirmware checks is the one the printer reports
		standIn.printer.modelName = "BGT-100P_Printer";
		printer.getPrinterModel(new byte[40]);

		// FLS: two blocks, each a 4-byte size, 7 more header bytes (the block count at 10) and data
		byte[] block1 = concat(bytes(0, 0, 0, 3, 1, 2, 3, 4, 5, 6, 2), bytes(0xA1, 0xA2, 0xA3));
		// Block one's byte 10 is 2, while block two's header is all zeros apart from its size 2.
		byte[] block2 = concat(bytes(0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0), bytes(0xB1, 0xB2));
		byte[] fls = concat(Command.HEADER_FW, block1, block2);
		standIn.hub.firmwareVersion = "FW01.01 MSR";
		// One wait follows each block, so two cuts are armed: after header plus block one, and
		// after the full file.
		cutWaitsAt(Command.HEADER_FW.length + block1.length, fls.length);
		// true with id 0 selects the hub download path that the model check guards.
		assertEquals(0, config.downloadFirmware(file(fls), true, 0));
		expectStatus(2000);
		// The hub receives the file unchanged, header included.
		assertArrayEquals(fls, standIn.hub.firmware.toByteArray());

		// BFS: header, type, size, address, 32 info bytes, one 256-byte packet
		byte[] bfs = Arrays.copyOf(Command.HEADER_FW_BFS, Command.HEADER_FW_BFS.length + 1 + 2 + 4 + 32 + 256);
		// A nonzero last byte makes a truncated transfer fail the comparison.
		bfs[bfs.length - 1] = 0x5A;
		// The reset makes the next comparison see only the BFS bytes.
		standIn.hub.firmware.reset();
		standIn.hub.firmwareVersion = "FW01.02 MSR";
		// With only one 256-byte packet, there is a single wait to cut.
		cutWaitsAt(bfs.length);
		assertEquals(0, config.downloadFirmware(file(bfs), true, 0));
		expectStatus(2000);
		assertArrayEquals(bfs, standIn.hub.firmware.toByteArray());

		// Content with neither header returns 1026.
		assertEquals(1026, config.downloadFirmware(file("not firmware".getBytes()), true, 0));
		// With the hub now at FW01.02 MSR, the FLS file returns 1025.
		assertEquals(1025, config.downloadFirmware(file(fls), true, 0));
		standIn.hub.firmwareVersion = "FW01.01 BRI";
		// A BRI suffix with the FLS file returns 1023.
		assertEquals(1023, config.downloadFirmware(file(fls), true, 0));
		standIn.hub.firmwareVersion = "FW01.01 MSR";
		// At FW01.01 MSR, the BFS file returns 1024.
		assertEquals(1024, config.downloadFirmware(file(bfs), true, 0));
		standIn.hub.firmwareVersion = "FW00.99 MSR";
		// At FW00.99 MSR, the BFS file returns 1025.
		assertEquals(1025, config.downloadFirmware(file(bfs), true, 0));
		standIn.printer.modelName = "SRP-350III";
		printer.getPrinterModel(new byte[40]);
		// After the printer reports SRP-350III, a hub download returns 1026.
		assertEquals(1026, config.downloadFirmware(file(fls), true, 0));
		standIn.hub.firmwareVersion = "FW";
		// A version of just "FW" returns 1005.
		assertEquals(1005, config.downloadFirmware(file(bfs), true, 0));
		printer.closeService(0);
		expectStatus(2000);
	}
}
