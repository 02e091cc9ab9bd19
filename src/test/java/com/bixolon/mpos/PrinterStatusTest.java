package com.bixolon.mpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.Arrays;

/** The receipt printer's queries and automatic status back against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PrinterStatusTest extends StandInSupport {

	@Test
	public void checkPrinterStatus() throws Exception {
		MPosControllerPrinter printer = openPrinter();
		assertEquals(0, printer.checkPrinterStatus());
		standIn.printer.offlineStatus = 0x16;
		assertEquals(1, printer.checkPrinterStatus());
		standIn.printer.offlineStatus = 0x12;
		standIn.printer.paperStatus = 0x72;
		assertEquals(2, printer.checkPrinterStatus());
		standIn.printer.answers = false;
		assertEquals(0, printer.checkPrinterStatus());
		printer.closeService(0);
	}

	@Test
	public void checkBattStatus() throws Exception {
		MPosControllerPrinter printer = openPrinter();
		// a status-back frame left in the query queue answers no query
		standIn.push(10, new byte[] { 0x3C, 0, 0, 0x0F });
		expectStatus(1);
		// The stale frame must be in the queue before the queries run, so each query below has to
		// pass it by.
		await(() -> !MPosControllerPrinter.readQueue.isEmpty());
		long[] expected = { 0, 16, 32, 64 };
		// Battery '0' to '3' gives 0, 16, 32 and 64; from 16 on each step doubles, so '2' yields
		// 32.
		for (int level = 0; level < 4; level++) {
			standIn.printer.battery = (char) ('0' + level);
			assertEquals(expected[level], printer.checkBattStatus());
		}
		printer.closeService(0);
	}

	private static String text(byte[] reply) {
		// Removes the NUL padding so that only the reply's characters are compared.
		return new String(reply).replace("\0", "");
	}

	/**
	 * Holds the reading thread after it queued the model reply until the next query is waiting for
	 * its own reply: a reply handled to the end under that query's process is queued again.
	 */
	private static PrintStream holdAfterModelReply() {
		return new PrintStream(OutputStream.nullOutputStream()) {
			private boolean held;

			@Override
			public void println(String line) {
				// Acts once, on the first log line that marks the model reply; every other line
				// goes to the null stream.
				if (held || !line.equals("E/ConnectivityHandler: 2")) return;
				held = true;
				try {
					// Waits at most 250 × 20 ms = 5 s for the process to leave 1012, then 700 ms
					// more before the reading thread continues.
					for (int i = 0; i < 250 && MPosControllerDevices.getServiceManager().getProcess() == 1012; i++) Thread.sleep(20);
					Thread.sleep(700);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		};
	}

	@Test
	public void modelAndFirmwareFramed() throws Exception {
		MPosControllerPrinter printer = openPrinter();
		byte[] model = new byte[40];
		byte[] version = new byte[40];
		// The hold applies only around the two reads and is reset in finally, so later tests do
		// not pass through it.
		ShadowLog.stream = holdAfterModelReply();
		try {
			assertEquals(0, printer.getPrinterModel(model));
			assertEquals(0, printer.getFirmwareVersion(version));
		} finally {
			ShadowLog.stream = null;
		}
		assertEquals("_SRP-350III", text(model));
		assertEquals("_V01.00", text(version));
		// The service manager keeps the model name without the underscore.
		assertEquals("SRP-350III", MPosControllerDevices.getServiceManager().getModelName());
		// the NUL padding is not part of the name: SRP-350II is not taken for SRP-350III
		standIn.printer.modelName = "SRP-350II";
		assertEquals(0, printer.getPrinterModel(model));
		assertEquals("SRP-350II", MPosControllerDevices.getServiceManager().getModelName());
		standIn.printer.modelName = "SPP-R200II";
		assertEquals(0, printer.getPrinterModel(model));
		assertEquals("SPP-R200II", MPosControllerDevices.getServiceManager().getModelName());
		standIn.printer.modelName = "SPP-R200III";
		assertEquals(0, printer.getPrinterModel(model));
		assertEquals("SPP-R200III", MPosControllerDevices.getServiceManager().getModelName());
		printer.closeService(0);
	}

	@Test
	public void unframedModelAndFirmwareInOneAndTwoPiecesAndStatusBack() throws Exception {
		MPosControllerPrinter printer = opened(new MPosControllerPrinter());
		// Mode 1 sends commands and reads replies without frames, and finally sets it back to 0
		// whether or not an assertion fails.
		printer.selectCommandMode(1);
		try {
			printer.addStatusUpdateListener(this::statusUpdate);
			printer.selectInterface(1, "127.0.0.1:" + port);
			assertEquals(0, printer.openService(context));
			expectStatus(2001);
			// the automatic status back comes unframed too
			assertEquals(0, printer.asbEnable(true));
			standIn.sendRaw(bytes(0x3C, 0, 0, 0x0F));
			expectStatus(1);
			standIn.printer.modelName = "SRP-Q300";
			byte[] model = new byte[40];
			assertEquals(0, printer.getPrinterModel(model));
			assertEquals("_SRP-Q300", text(model));
			// With split replies, the version arrives in two pieces and must still come back as
			// one string.
			standIn.printer.splitReplies = true;
			byte[] version = new byte[40];
			assertEquals(0, printer.getFirmwareVersion(version));
			assertEquals("_V01.00", text(version));
			// received(-1) holds the raw bytes: the status-back enable, then the two queries, and
			// nothing else.
			assertArrayEquals(bytes(0x1D, 0x61, 0xFF, 0x1D, 0x49, 0x43, 0x1D, 0x49, 0x41), standIn.received(-1));
			printer.closeService(0);
		} finally {
			printer.selectCommandMode(0);
		}
	}

	/**
	 * Pushes a four-byte status-back frame ending in 0x0F on id 10, then checks that the event and
	 * getASB agree on the decoded value.
	 */
	private void statusBack(MPosControllerPrinter printer, int b0, int b1, int b2, int expected) throws Exception {
		standIn.push(10, new byte[] { (byte) b0, (byte) b1, (byte) b2, 0x0F });
		expectStatus(expected);
		assertEquals(expected, printer.getASB());
	}

	@Test
	public void automaticStatusBack() throws Exception {
		MPosControllerPrinter printer = openPrinter();
		standIn.clear();
		assertEquals(0, printer.asbEnable(true));
		assertEquals(0, printer.asbEnable(false));
		// Enabling and disabling send the same command, with 0xFF and 0x00 as its argument.
		assertArrayEquals(new byte[] { 0x1D, 0x61, (byte) 0xFF, 0x1D, 0x61, 0x00 }, received(10, 6));
		// First byte 0x3C gives 1 and 0x1C gives 2, third byte 0x03 gives 4, and second byte 0x01
		// gives 64 and 0x20 gives 128. Each 0x10, 0, 0 frame in between brings the value back to
		// 0, so every case starts from 0.
		statusBack(printer, 0x3C, 0, 0, 1);
		statusBack(printer, 0x10, 0, 0, 0);
		statusBack(printer, 0x1C, 0, 0, 2);
		statusBack(printer, 0x10, 0, 0, 0);
		statusBack(printer, 0x10, 0, 0x03, 4);
		statusBack(printer, 0x10, 0, 0, 0);
		statusBack(printer, 0x10, 0x01, 0, 64);
		statusBack(printer, 0x10, 0, 0, 0);
		// the same frame split into its head and its tail
		standIn.push(10, new byte[] { 0x10 });
		standIn.push(10, new byte[] { 0x01, 0, 0x0F });
		expectStatus(64);
		statusBack(printer, 0x10, 0, 0, 0);
		statusBack(printer, 0x10, 0x20, 0, 128);
		printer.closeService(0);
		expectStatus(2000);
	}

	@Test
	public void characterSettingsReachPrintText() throws Exception {
		MPosControllerPrinter printer = openPrinter();
		printer.setCharacterset(866);
		printer.setTextEncoding(866);
		printer.setInternationalCharacterset(3);
		// Each setter's value comes back unchanged from its getter.
		assertEquals(866, printer.getCharacterset());
		assertEquals(866, printer.getTextEncoding());
		assertEquals(3, printer.getInternationalCharacterset());
		standIn.clear();
		assertEquals(0, printer.printText("Привет", null));
		byte[] text = "Привет".getBytes(Charset.forName("IBM866"));
		byte[] sent = received(10, 3 + text.length);
		// Code page 866 goes out as 0x1B 0x74 17 before the text.
		assertArrayEquals(new byte[] { 0x1B, 0x74, 17 }, Arrays.copyOf(sent, 3));
		assertArrayEquals(text, Arrays.copyOfRange(sent, 3, sent.length));
		// Guards that the test's own IBM866 encoding produced real bytes and not the '?'
		// replacement.
		assertTrue(text[0] != '?');
		printer.closeService(0);
	}
}
