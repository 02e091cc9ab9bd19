/*
 * Drives MPosControllerLabelPrinter as device 1 over TCP against standIn and checks the text lines
 * the printer receives. After openLabel, each call builds a text command; standIn.label collects
 * the lines, and expectLines waits for them, compares them exactly and clears them. The tests
 * cover the state before open, setup commands, out-of-range values that send nothing, text,
 * barcodes and shapes, status bit decoding, and image transfer as raw bytes. Several cases show
 * one argument value dropping a field or a whole line.
 */
package com.bixolon.mpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.bixolon.mpos.utility.Command;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/** The label printer (device 1) over TCP against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LabelPrinterTest extends StandInSupport {

	/**
	 * Shared by openLabel and the tests; each test opens its own instance.
	 */
	private MPosControllerLabelPrinter label;

	private void openLabel() throws InterruptedException {
		label = opened(new MPosControllerLabelPrinter());
		label.addStatusUpdateListener(this::statusUpdate);
		assertEquals(0, label.selectInterface(1, "127.0.0.1:" + port));
		assertEquals(0, label.openService(context));
		expectStatus(2001);
		// Both clears come after the open, so each test sees only the output of its own calls.
		standIn.clear();
		standIn.label.lines.clear();
	}

	/** Waits for the lines the device got since the last check, and checks them. */
	private void expectLines(String... lines) throws InterruptedException {
		// The list must match exactly, so an extra or missing line fails the test.
		await(() -> standIn.label.lines.size() >= lines.length);
		assertEquals(Arrays.asList(lines), standIn.label.lines);
		// Clearing lets the next expectLines start from an empty list.
		standIn.label.lines.clear();
	}

	@Test
	public void openCloseDirectIORawDataAndTransactions() throws Exception {
		label = opened(new MPosControllerLabelPrinter());
		// Before open, the commands return 1006 and getModelName returns null.
		assertEquals(1006, label.initializePrinter());
		assertEquals(1006, label.setTextEncoding(850));
		assertEquals(1006, label.checkPrinterStatus());
		assertNull(label.getModelName());

		openLabel();
		assertTrue(label.isOpen());
		// Raw bytes arrive as the lines "SS3" and "SD5".
		assertEquals(0, label.directIO("SS3\r\n".getBytes()));
		assertEquals(0, label.printRawData("SD5\r\n".getBytes()));
		assertEquals(0, label.setReadMode(2));
		assertEquals(0, label.setTransaction(1));
		assertEquals(1, label.getTransaction());
		assertEquals(0, label.setTransaction(0));
		label.setTransactionControl(1);
		assertEquals(1, label.getTransactionControl());
		label.setTransactionControl(0);
		assertEquals(0, label.getTransactionControl());
		label.setAsyncMode(true);
		assertReturns(label::countDown);
		expectLines("SS3", "SD5", "\u001dIB");
		byte[] one = { 1 };
		// Hub id 0 gets two rounds for device 1: READ_DEVICE_INFO with mode 1 and then mode 2,
		// each followed by START_PAGE and FINISH_PAGE.
		assertArrayEquals(concat(Command.READ_DEVICE_INFO, one, one, Command.START_PAGE, one, Command.FINISH_PAGE, one,
				Command.READ_DEVICE_INFO, one, new byte[] { 2 }, Command.START_PAGE, one, Command.FINISH_PAGE, one),
				standIn.received(0));

		assertEquals(0, label.closeService(0));
		expectStatus(2000);
		assertFalse(label.isOpen());
		// printBuffer after close returns 1006.
		assertEquals(1006, label.printBuffer(1));
	}

	@Test
	public void setupCommandsAndOutOfRangeValues() throws Exception {
		openLabel();
		assertEquals(0, label.initializePrinter());
		// null is accepted for both arguments and still sends "PI" and "CB".
		assertEquals(0, label.printerInformation(null));
		assertEquals(0, label.bufferClear(null));
		assertEquals(0, label.setPrintingType('d'));
		assertEquals(0, label.setMarginValue(8, 0));
		assertEquals(0, label.setBackFeedOption(true, 30));
		assertEquals(0, label.setBackFeedOption(false, 30));
		assertEquals(0, label.setLength(400, 24, 'G', 0));
		assertEquals(0, label.setLength(400, 24, 'B', 3));
		assertEquals(0, label.setWidth(832));
		assertEquals(0, label.setBufferMode(true));
		assertEquals(0, label.setBufferMode(false));
		assertEquals(0, label.setSpeed(3));
		assertEquals(0, label.setDensity(14));
		assertEquals(0, label.setOrientation('T'));
		assertEquals(0, label.setOffset(-5));
		assertEquals(0, label.setCutterPosition(-20));
		assertEquals(0, label.setAutoCutter(true, 2));
		assertEquals(0, label.setAutoCutter(false, 2));
		// out of range: nothing is sent, and the result is still 0
		assertEquals(0, label.setCharacterSet(23, 0));
		assertEquals(0, label.setCharacterSet(0, 16));
		assertEquals(0, label.setPrintingType('x'));
		assertEquals(0, label.setLength(-1, 24, 'G', 0));
		assertEquals(0, label.setLength(400, 24, 'X', 0));
		assertEquals(0, label.setWidth(-1));
		assertEquals(0, label.setSpeed(7));
		assertEquals(0, label.setDensity(21));
		assertEquals(0, label.setOrientation('X'));
		assertEquals(0, label.setOffset(101));
		assertEquals(0, label.setCutterPosition(-101));
		// "SF0" drops the 30 and "CUTn" drops the 2 when the flag is false. Mode 0 leaves an empty
		// last field in "SL400,24,G,". None of the out-of-range calls add a line.
		expectLines("@", "PI", "CB", "STd", "SM8,0", "SF1,30", "SF0", "SL400,24,G,", "SL400,24,B,3", "SW832", "SB1", "SB0",
				"SS3", "SD14", "SOT", "SA-5", "TA-20", "CUTy,2", "CUTn");
		label.closeService(0);
		expectStatus(2000);
	}

	@Test
	public void textWithEveryAlignmentRotationAndLineSpace() throws Exception {
		openLabel();
		assertEquals(0, label.setTextEncoding(1252));
		// The arguments appear swapped in the line: (5, 1) gives "CS1,5".
		assertEquals(0, label.setCharacterSet(5, 1));
		assertEquals(1252, label.getTextEncoding());
		// device font: alignment 0, 1, none (2), italic; line space +, -, 0
		assertEquals(0, label.drawTextDeviceFont("é", 10, 20, '3', 1, 2, 5, 0, false, false, false, 0));
		assertEquals(0, label.drawTextDeviceFont("Hi", 10, 20, '3', 1, 2, -5, 1, true, true, false, 1));
		assertEquals(0, label.drawTextDeviceFont("Hi", 10, 20, '3', 1, 2, 0, 2, false, false, false, 2));
		assertEquals(0, label.drawTextDeviceFont("Hi", 10, 20, '3', 1, 2, 3, 3, false, false, true, 2));
		// A 7 here sends no line: there are four T lines for five calls.
		assertEquals(0, label.drawTextDeviceFont("Hi", 10, 20, '3', 7, 2, 0, 0, false, false, false, 0));
		// vector font: alignment 0, 1, 2, none (3)
		assertEquals(0, label.drawTextVectorFont("é", 10, 20, 'U', 15, 15, 2, 0, false, false, false, false, 0));
		assertEquals(0, label.drawTextVectorFont("Hi", 10, 20, 'U', 15, 15, -2, 1, true, true, true, true, 1));
		assertEquals(0, label.drawTextVectorFont("Hi", 10, 20, 'U', 15, 15, 0, 2, false, false, false, false, 2));
		assertEquals(0, label.drawTextVectorFont("Hi", 10, 20, 'U', 15, 15, -3, 3, false, false, false, false, 3));
		// A 4 here likewise sends nothing: four V lines for five calls. Line space maps 5 to "C5",
		// -5 to "E-5" and 0 to "0".
		assertEquals(0, label.drawTextVectorFont("Hi", 10, 20, 'U', 15, 15, 0, 4, false, false, false, false, 0));
		expectLines("CS1,5",
				"T10,20,3,1,2,C5,0,N,N,F,'é'", "T10,20,3,1,2,E-5,1,R,B,L,'Hi'", "T10,20,3,1,2,0,2,N,N,,'Hi'",
				"T10,20,3,1,2,C3,3,N,N,R,'Hi'",
				"V10,20,U,15,15,C2,N,N,N,0,L,0,'é'", "V10,20,U,15,15,E-2,B,R,I,1,R,1,'Hi'", "V10,20,U,15,15,0,N,N,N,2,C,0,'Hi'",
				"V10,20,U,15,15,E-3,N,N,N,3,,0,'Hi'");
		assertEquals(0, label.setTextEncoding(437));
		label.closeService(0);
		expectStatus(2000);
	}

	@Test
	public void barcodesShapesAndPrint() throws Exception {
		openLabel();
		assertEquals(0, label.drawBarcode1D("1234", 10, 20, 2, 4, 50, 0, 1, 0, 1));
		// -1 drops the field that 0 produced: the second line has one field fewer.
		assertEquals(0, label.drawBarcode1D("1234", 10, 20, 2, 4, 50, 0, 1, -1, 1));
		assertEquals(0, label.drawBarcodeMaxiCode("1234", 10, 20, 2));
		// Argument 1 sends nothing; only the first MaxiCode line appears.
		assertEquals(0, label.drawBarcodeMaxiCode("1234", 10, 20, 1));
		assertEquals(0, label.drawBarcodePDF417("1234", 10, 20, 5, 10, 2, 0, false, 1, 3, 10, 0));
		assertEquals(0, label.drawBarcodeQRCode("1234", 10, 20, 2, 1, 'M', 0));
		assertEquals(0, label.drawBarcodeDataMatrix("1234", 10, 20, 2, true, 1));
		assertEquals(0, label.drawBarcodeAztec("1234", 10, 20, 3, false, 23, false, 1, "ID", 1));
		assertEquals(0, label.drawBarcodeCode49("1234", 10, 20, 2, 30, 0, 1, 0, 0));
		assertEquals(0, label.drawBarcodeCodaBlock("1234", 10, 20, 2, 30, 0, true, 4, 'A', 1));
		assertEquals(0, label.drawBarcodeMicroPDF("1234", 10, 20, 2, 4, 5, 0));
		assertEquals(0, label.drawBarcodeIMB("1234", 10, 20, true, 1));
		assertEquals(0, label.drawBarcodeMSI("1234", 10, 20, 2, 50, 3, 1, true, 0, 2));
		assertEquals(0, label.drawBarcodePlessey("1234", 10, 20, 2, 5, 50, true, 1, 0));
		assertEquals(0, label.drawBarcodeTLC39("1234", 10, 20, 2, 50, 3, 10, 5, 1));
		assertEquals(0, label.drawBarcodeRSS("1234", 10, 20, 0, 2, 50, 1, 2, 1));
		assertEquals(0, label.drawBlock(10, 10, 200, 100, "B", 5));
		// "OE" drops the thickness field that "B" and "S" keep.
		assertEquals(0, label.drawBlock(10, 10, 200, 100, "OE", 5));
		assertEquals(0, label.drawBlock(10, 10, 200, 100, "S", 3));
		assertEquals(0, label.drawCircle(50, 50, 2, 1));
		// Size 7 sends nothing; only one CD line appears.
		assertEquals(0, label.drawCircle(50, 50, 7, 1));
		assertEquals(0, label.printBuffer(2));
		// printBuffer(2) gives "P2,2", while printBuffer(0) sends nothing.
		assertEquals(0, label.printBuffer(0));
		expectLines("B110,20,2,4,50,0,1,1,0,'1234'", "B110,20,2,4,50,0,1,1,'1234'", "B210,20,M,2,'1234'",
				"B210,20,P,5,10,2,0,0,1,3,10,0,'1234'", "B210,20,Q,1,M,2,0,'1234'", "B210,20,D,2,R,1,'1234'",
				"B210,20,A,3,0,23,0,1,ID,1,'1234'", "B210,20,F,2,30,0,1,0,0,'1234'", "B210,20,C,2,30,0,0,4,A,1,0,'1234'",
				"B210,20,B,2,4,5,0,'1234'", "B310,20,I,1,1,'1234'", "B310,20,M,2,50,3,1,1,2,0,'1234'",
				"B310,20,P,2,5,50,1,0,1,'1234'", "B310,20,T,2,50,3,10,5,1,'1234'", "B310,20,R,0,2,50,1,2,1,'1234'",
				"BD10,10,200,100,B,5", "BD10,10,200,100,OE", "BD10,10,200,100,S,3", "CD50,50,2,1", "P2,2");
		label.closeService(0);
		expectStatus(2000);
	}

	@Test
	public void statusModelAndFirmwareQueries() throws Exception {
		openLabel();
		int[] errorFlags = { 0x80, 0x40, 0x20, 0x10, 0x08, 0x04 };
		for (int i = 0; i < errorFlags.length; i++) {
			standIn.label.errorStatus = errorFlags[i];
			// Error bits 0x80 down to 0x04 map to 1, 2, 4, 8, 16 and 32 in order.
			assertEquals(1L << i, label.checkPrinterStatus());
		}
		standIn.label.errorStatus = 0xC0;
		// 0xC0 combines the first two: 1 | 2 = 3.
		assertEquals(3, label.checkPrinterStatus());
		standIn.label.errorStatus = 0;
		int[] jobFlags = { 0x80, 0x40, 0x20, 0x00 };
		// Job bits 0x80, 0x40 and 0x20 map to 64, 128 and 256, and no bit gives 0.
		long[] results = { 64, 128, 256, 0 };
		for (int i = 0; i < jobFlags.length; i++) {
			standIn.label.jobStatus = jobFlags[i];
			assertEquals(results[i], label.checkPrinterStatus());
		}
		assertEquals("LP-203\r\n", label.getModelName());
		// The reply bytes come back as lowercase two-digit hex separated by spaces, CR LF
		// included.
		assertEquals("56 31 2e 30 30 0d 0a", label.getFirmwareVersion());
		standIn.label.mute = true;
		// With no reply, the result is 0.
		assertEquals(0, label.checkPrinterStatus());
		// Each status check sends "^cu", followed by "^cp" only when no error bit was set. That
		// gives seven lone "^cu", four pairs, the two ^PI queries, then the muted pair.
		expectLines("^cu", "^cu", "^cu", "^cu", "^cu", "^cu", "^cu", "^cu", "^cp", "^cu", "^cp", "^cu", "^cp", "^cu", "^cp",
				"^PI0", "^PI2", "^cu", "^cp");
		label.closeService(0);
		expectStatus(2000);
	}

	@Test
	public void drawImageAndImageFile() throws Exception {
		openLabel();
		Bitmap bitmap = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		Paint black = new Paint();
		black.setColor(Color.BLACK);
		new Canvas(bitmap).drawRect(0, 0, 8, 8, black);
		File png = File.createTempFile("label", ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The 16 × 8 bitmap at x 300, y 5 and width 16 is sent as raw image bytes to device 1.
		assertEquals(0, label.drawImage(bitmap, 300, 5, 16, 50, false));
		// "LCR", 0, 8 header bytes, 2 x 8 image bytes, CR LF
		byte[] fromBitmap = received(1, 12 + 16 + 2);
		// "LCR", 0, then x, y, bytes per row and height, low byte first
		assertArrayEquals(new byte[] { 'L', 'C', 'R', 0, 44, 1, 5, 0, 2, 0, 8, 0 }, Arrays.copyOf(fromBitmap, 12));
		// x = 300 = 0x012C is sent as 44, 1. 16 pixels make 2 bytes per row, and the height is 8.
		assertArrayEquals(new byte[] { '\r', '\n' }, Arrays.copyOfRange(fromBitmap, fromBitmap.length - 2, fromBitmap.length));
		standIn.clear();
		assertEquals(0, label.drawImageFile(png.getPath(), 300, 5, 16, 50, false));
		// The PNG file with the same arguments yields identical bytes.
		assertArrayEquals(fromBitmap, received(1, fromBitmap.length));
		standIn.clear();
		assertEquals(0, label.drawImageFile(png.getPath(), 0, 0, 8));
		// Width 8 scales the 16 × 8 image to 8 × 4, giving 1 byte per row and 4 rows.
		assertArrayEquals(new byte[] { 'L', 'C', 'R', 0, 0, 0, 0, 0, 1, 0, 4, 0 }, Arrays.copyOf(received(1, 12), 12));
		png.delete();
	}
}
