package com.bixolon.mpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bixolon.mpos.event.DataEvent;
import com.bixolon.mpos.print.FontAttribute;
import com.bixolon.mpos.utility.Command;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import standin.HubStandIn;

/** The receipt printer over TCP against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PrinterNetworkTest extends StandInSupport {

	@Test
	public void selectInterfaceTakesAddressesAndRefusesMalformedOnes() {
		MPosControllerPrinter printer = new MPosControllerPrinter();
		// An address with a port keeps that port, and the value lands in the static field that all
		// controllers share.
		assertEquals(0, printer.selectInterface(1, "10.0.0.5:9000"));
		assertEquals(9000, MPosControllerDevices.mPort);
		// Type 2 is accepted like type 1, and an address without a port falls back to 9100.
		assertEquals(0, printer.selectInterface(2, "10.0.0.6"));
		assertEquals("10.0.0.6", MPosControllerDevices.mAddress);
		assertEquals(9100, MPosControllerDevices.mPort);
		// Each malformed form returns 1004: three octets, an extra colon, a non-numeric port, and
		// a blank port after the colon.
		assertEquals(1004, printer.selectInterface(1, "10.0.0"));
		assertEquals(1004, printer.selectInterface(1, "a:b:c"));
		assertEquals(1004, printer.selectInterface(1, "10.0.0.5:port"));
		assertEquals(1004, printer.selectInterface(2, "10.0.0.6: "));
	}

	@Test
	public void openCloseAndLinkLoss() throws Exception {
		MPosControllerPrinter printer = opened(new MPosControllerPrinter());
		// After initInterface, openService returns 1001 rather than connecting.
		printer.initInterface();
		assertEquals(1001, printer.openService(context));
		printer.closeService(0);

		// A fresh printer goes through the usual open, which has already consumed its 2001.
		printer = openPrinter();
		assertTrue(printer.isOpen());
		assertEquals(0, printer.closeService(0));
		expectStatus(2000);
		assertFalse(printer.isOpen());
		// Once the printer is closed, printer commands return 1006 instead of writing.
		assertEquals(1006, printer.cutPaper(65));

		// type 2 is routed like type 1; the device dropping the link raises 2000
		printer = opened(new MPosControllerPrinter());
		printer.addStatusUpdateListener(this::statusUpdate);
		assertEquals(0, printer.selectInterface(2, "127.0.0.1:" + port));
		assertEquals(0, printer.openService(context));
		expectStatus(2001);
		standIn.close();
		expectStatus(2000);
		assertFalse(printer.isOpen());

		// an open that failed (device off) is no live link: once the device is back, the next open connects
		assertEquals(1000, printer.openService(context));
		// Listening again on the same port brings the device back at the address the printer still
		// holds.
		standIn.listen(port);
		assertEquals(0, printer.openService(context));
		expectStatus(2001);
		assertEquals(0, printer.cutPaper(65));
		// The cut arrives as exactly four bytes on id 10, which shows that the reconnected link
		// carries data.
		assertArrayEquals(bytes(0x1D, 0x56, 0x42, 0), received(10, 4));
	}

	@Test
	public void printersOpenAfterTheScanner() throws Exception {
		MPosControllerScanner scanner = opened(new MPosControllerScanner());
		LinkedBlockingQueue<byte[]> scans = new LinkedBlockingQueue<>();
		scanner.addStatusUpdateListener(this::statusUpdate);
		scanner.addDataListener((DataEvent e) -> scans.add((byte[]) e.getObject()));
		assertEquals(0, scanner.selectInterface(1, "127.0.0.1:" + port));
		assertEquals(0, scanner.openService(context));
		expectStatus(2001);

		// The scanner is already open, and the receipt and label printers then open on the same
		// address while its link is up.
		MPosControllerPrinter printer = openPrinter();
		MPosControllerLabelPrinter label = opened(new MPosControllerLabelPrinter());
		label.addStatusUpdateListener(this::statusUpdate);
		assertEquals(0, label.selectInterface(1, "127.0.0.1:" + port));
		assertEquals(0, label.openService(context));
		expectStatus(2001);

		assertEquals(0, printer.printText("Receipt\n", null));
		// received waits until at least 8 bytes came for id 10; only the end is compared, so bytes
		// sent before the text do not matter.
		String receipt = new String(received(10, 8), "ISO-8859-1");
		assertTrue(receipt, receipt.endsWith("Receipt\n"));
		assertEquals(0, label.drawBlock(10, 10, 200, 100, "B", 5));
		await(() -> !standIn.label.lines.isEmpty());
		assertEquals(List.of("BD10,10,200,100,B,5"), standIn.label.lines);
		// Data the device pushes on id 40 reaches the scanner's data listener unchanged, carriage
		// return included.
		standIn.push(40, "4901234567894\r".getBytes());
		await(() -> !scans.isEmpty());
		assertArrayEquals("4901234567894\r".getBytes(), scans.poll());

		assertEquals(0, label.closeService(0));
		assertEquals(0, printer.closeService(0));
		assertEquals(0, scanner.closeService(0));
		// The static connection flag is awaited rather than read at once, which gives the
		// transport threads up to 10 s to clear it.
		await(() -> !MPosControllerDevices.mIsConnected);
		assertFalse(MPosControllerDevices.mIsConnected);
		// Beyond the three 2001s already consumed, neither the traffic nor the closes may have
		// queued a status event.
		assertTrue("one 2001 each", statuses.isEmpty());
	}

	@Test
	public void printTextWithFontAttribute() throws Exception {
		MPosControllerPrinter printer = openPrinter();
		FontAttribute attribute = new FontAttribute();
		attribute.setAlignment(1);
		attribute.setFontType(1);
		attribute.setUnderline(true);
		attribute.setBold(true);
		attribute.setReverse(true);
		attribute.setFontSize(0x11);
		attribute.setTextEncoding(850);
		assertEquals(0, printer.printText("Grüße\n", attribute));
		// The expected stream has one command per attribute, carrying the value that was set and
		// ending with the size 0x11. The text follows, encoded with IBM850, so ü and ß become
		// single bytes.
		byte[] expected = concat(bytes(0x1B, 0x61, 1), bytes(0x1B, 0x4D, 1, 0), bytes(0x1B, 0x2D, 1),
				bytes(0x1B, 0x45, 1), bytes(0x1D, 0x42, 1), bytes(0x1D, 0x21, 0x11),
				"Grüße\n".getBytes(Charset.forName("IBM850")));
		assertArrayEquals(expected, received(10, expected.length));
		printer.closeService(0);
	}

	@Test
	public void printTextWithEscapeSequences() throws Exception {
		MPosControllerPrinter printer = openPrinter();
		// Code page 850 makes printText begin with a code-page command whose argument is 2.
		printer.setCharacterset(850);
		printer.setTextEncoding(850);
		String esc = "\u001b|";
		assertEquals(0, printer.printText(esc + "bCBold" + esc + "uC" + esc + "rvC" + esc + "4C" + esc + "cA" + "é"
				+ esc + "3lF" + esc + "N" + esc + "fP", null));
		// In code page 850, é is 0x82. 3lF becomes three 0x0A bytes, and N writes again, with
		// argument 0, each style command used above. fP becomes a line feed followed by the same
		// bytes that cutPaper(66) sends.
		byte[] expected = concat(bytes(0x1B, 0x74, 2), bytes(0x1B, 0x45, 1), "Bold".getBytes(), bytes(0x1B, 0x2D, 2),
				bytes(0x1D, 0x42, 1), bytes(0x1D, 0x21, 0x11), bytes(0x1B, 0x61, 1), bytes(0x82), bytes(0x0A, 0x0A, 0x0A),
				bytes(0x1B, 0x45, 0, 0x1B, 0x2D, 0, 0x1D, 0x42, 0, 0x1D, 0x21, 0, 0x1B, 0x61, 0, 0x1B, 0x47, 0, 0x1B, 0x4D, 0, 0),
				bytes(0x0A, 0x1D, 0x56, 0x01));
		assertArrayEquals(expected, received(10, expected.length));
		// sizes 3 wide and 5 high make the byte '$'; italic has no command and stays as text
		standIn.clear();
		// Width 3 gives 0x20, that is 3 − 1 in the high nibble. Height 5 then adds 5 − 1 in the
		// low nibble while keeping the width, giving 0x24. 1C returns the size to 0.
		assertEquals(0, printer.printText(esc + "3hC" + esc + "5vC" + esc + "1CA" + esc + "iCB", null));
		expected = concat(bytes(0x1B, 0x74, 2), bytes(0x1D, 0x21, 0x20), bytes(0x1D, 0x21, 0x24), bytes(0x1D, 0x21, 0),
				"A\u001b|iCB".getBytes());
		assertArrayEquals(expected, received(10, expected.length));
		printer.closeService(0);
	}

	@Test
	public void cutDrawerLinesAndPageMode() throws Exception {
		MPosControllerPrinter printer = openPrinter();
		assertEquals(0, printer.cutPaper(65));
		assertEquals(0, printer.cutPaper(66));
		assertEquals(0, printer.openDrawer(0));
		assertEquals(0, printer.openDrawer(1));
		// Coordinates travel as two little-endian bytes, so 300 becomes 44, 1 because 300 = 1 ×
		// 256 + 44.
		assertEquals(0, printer.printLine(1, 2, 300, 2, 1));
		assertEquals(0, printer.printBox(1, 2, 300, 40, 2));
		assertEquals(0, printer.setPagemodePrintArea(0, 0, 100, 100)); // not in page mode: nothing
		assertEquals(0, printer.setPageMode(1));
		// The area goes out as 10, 0, 44, 1, 0, 2, 44, 1. Here 150 arrives as 300, and 512 becomes
		// 0, 2 because 512 = 2 × 256.
		assertEquals(0, printer.setPagemodePrintArea(10, 150, 512, 300));
		assertEquals(0, printer.setPagemodeDirection(2));
		// The position goes out as 5 for x and 40 for y, which is twice the 20 passed.
		assertEquals(0, printer.setPagemodePosition(5, 20));
		assertEquals(0, printer.setPageMode(0));
		// The second leave sends nothing, so the expected stream ends with a single 0x0C, 0x1B
		// 0x53 pair.
		assertEquals(0, printer.setPageMode(0));
		byte[] expected = concat(bytes(0x1D, 0x56, 0x42, 0), bytes(0x1D, 0x56, 1),
				bytes(0x1B, 0x70, 0, 0x19, 0xFA), bytes(0x1B, 0x70, 1, 0x19, 0xFA),
				bytes(0x1D, 0x28, 0x51, 0x0A, 0, 0x30, 1, 0, 2, 0, 44, 1, 2, 0, 1),
				bytes(0x1D, 0x28, 0x51, 0x0A, 0, 0x31, 1, 0, 2, 0, 44, 1, 40, 0, 2),
				bytes(0x1B, 0x4C), bytes(0x1B, 0x57, 10, 0, 44, 1, 0, 2, 44, 1), bytes(0x1B, 0x54, 2),
				bytes(0x1B, 0x24, 5, 0, 0x1D, 0x24, 40, 0), bytes(0x0C), bytes(0x1B, 0x53));
		assertArrayEquals(expected, received(10, expected.length));
		printer.closeService(0);
	}

	@Test
	public void directIOTravelsInsidePagesAndTheReplyComesBack() throws Exception {
		MPosControllerPrinter printer = openPrinter();
		LinkedBlockingQueue<byte[]> data = new LinkedBlockingQueue<>();
		printer.addDataListener((DataEvent e) -> data.add((byte[]) e.getObject()));
		// Clearing first makes frame 0 the first frame that directIO causes.
		standIn.clear();
		assertEquals(0, printer.directIO(bytes(0x1D, 0x49, 0x43)));
		// Waits for four frames and the reply before checking the frames by position.
		await(() -> standIn.frames().size() >= 4 && !data.isEmpty());
		List<HubStandIn.Frame> frames = standIn.frames();
		assertEquals(4, frames.size());
		assertEquals(0, frames.get(0).id);
		// directIO wraps its payload in four steps: a device-info read for id 10 on id 0, a start
		// page on id 0, the bytes themselves on id 10, and a finish page on id 0.
		assertArrayEquals(concat(Command.READ_DEVICE_INFO, bytes(10, 1)), frames.get(0).payload);
		assertArrayEquals(concat(Command.START_PAGE, bytes(10)), frames.get(1).payload);
		assertEquals(10, frames.get(2).id);
		assertArrayEquals(bytes(0x1D, 0x49, 0x43), frames.get(2).payload);
		assertEquals(0, frames.get(3).id);
		assertArrayEquals(concat(Command.FINISH_PAGE, bytes(10)), frames.get(3).payload);
		assertEquals("_SRP-350III\0", new String(data.poll()));
		printer.closeService(0);
	}

	@Test
	public void readModeAndTransactionReachTheHub() throws Exception {
		MPosControllerPrinter printer = openPrinter();
		// Clearing here lets received(0, ...) see only what these calls send.
		standIn.clear();
		assertEquals(0, printer.setReadMode(2));
		// Opening a transaction sends START_PAGE for id 10, and closing it sends FINISH_PAGE.
		assertEquals(0, printer.setTransaction(1));
		assertEquals(0, printer.setTransaction(1)); // open already: sends nothing
		assertEquals(1, printer.getTransaction());
		assertEquals(0, printer.setTransaction(0));
		// In async mode, countDown must return within 5 s instead of waiting.
		printer.setAsyncMode(true);
		assertReturns(printer::countDown);
		byte[] expected = concat(Command.READ_DEVICE_INFO, bytes(10, 2), Command.START_PAGE, bytes(10),
				Command.FINISH_PAGE, bytes(10));
		assertArrayEquals(expected, received(0, expected.length));
		printer.closeService(0);
	}
}
