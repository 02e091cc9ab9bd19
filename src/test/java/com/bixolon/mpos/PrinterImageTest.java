/*
 * Checks the exact bytes the receipt printer sends for bitmaps, 1D barcodes, QR Code, PDF417 and
 * Data Matrix symbols and PDF pages. Each test opens a printer on standIn with openPrinter, clears
 * standIn before a call and compares what it received. Test images are built in place: halfBlack
 * draws a bitmap whose left half is black, addPage draws PDF pages with one black quarter, and
 * blackDots counts set bits so dithered output can be judged by density. Rejected input is checked
 * by its return code and then by standIn receiving nothing after settle.
 */
package com.bixolon.mpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.bixolon.mpos.config.util.MPosPDFService;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/** The receipt printer's images, barcodes and PDF pages against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PrinterImageTest extends StandInSupport {

	/**
	 * Fills an array with the same reference times over and concatenates it; repeat(bytes(0xFF,
	 * 0), 4) gives FF 00 FF 00 FF 00 FF 00.
	 */
	private static byte[] repeat(byte[] part, int times) {
		byte[][] parts = new byte[times][];
		Arrays.fill(parts, part);
		return concat(parts);
	}

	/** width x height, the left half black, the right half white. */
	private static Bitmap halfBlack(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		// The rectangle ends at width / 2, so for even widths exactly the left half of each row is
		// black, e.g. columns 0 to 15 of 32.
		new Canvas(bitmap).drawRect(0, 0, width / 2, height, paint);
		return bitmap;
	}

	/**
	 * Counts set bits from index from on, each set bit taken as one black dot; passing 11 skips
	 * the header of a raw image.
	 */
	private static int blackDots(byte[] data, int from) {
		int n = 0;
		for (int i = from; i < data.length; i++) n += Integer.bitCount(data[i] & 0xFF);
		return n;
	}

	@Test
	public void printBitmapRawCompressedDitheredAndFromFile() throws Exception {
		MPosControllerPrinter printer = openPrinter();

		// raw GS v 0, scaled from 32 x 8 to 16 x 4: each row is FF 00
		standIn.clear();
		assertEquals(0, printer.printBitmap(halfBlack(32, 8), 16, 1, 50, false, false));
		// 16 dots pack into 2 bytes per row and the height halves to 4, which appear as the
		// little-endian pairs 2, 0 and 4, 0; each row is one black byte then one white byte.
		byte[] expected = concat(bytes(0x1B, 0x61, 1, 0x1D, 0x76, 0x30, 0, 2, 0, 4, 0), repeat(bytes(0xFF, 0), 4));
		assertArrayEquals(expected, received(10, expected.length));

		// compressed: one band, each row's runs FF x1 and 00 x1
		standIn.clear();
		assertEquals(0, printer.printBitmap(halfBlack(16, 4), -2, 2, 50, false, true));
		// The header carries width 16 and height 4 as the pairs 16, 0 and 4, 0.
		expected = concat(bytes(0x1B, 0x61, 2, 0x08, 0x43, 0x52, 0, 0, 0, 0, 0, 16, 0, 4, 0),
				repeat(bytes(0xFF, 1, 0, 1), 4), bytes(0x08, 0x43, 0x52, 0xFF, 0));
		assertArrayEquals(expected, received(10, expected.length));

		// a 37% gray: all black without dithering, about 63% of the dots white with it
		Bitmap gray = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
		gray.eraseColor(Color.rgb(96, 96, 96));
		standIn.clear();
		// 64 dots are 8 bytes per row, so 32 rows make 256 data bytes after the 11-byte header;
		// without dithering all 64 x 32 = 2048 dots are black.
		assertEquals(0, printer.printBitmap(gray, 64, 0, 50, false, false));
		byte[] plain = received(10, 11 + 8 * 32);
		assertEquals(64 * 32, blackDots(plain, 11));
		standIn.clear();
		assertEquals(0, printer.printBitmap(gray, 64, 0, 50, true, false));
		int dithered = blackDots(received(10, 11 + 8 * 32), 11);
		// 159 is 255 - 96, so the expected count is 2048 x 159 / 255 = 1276 black dots, with fewer
		// than 64 allowed either way.
		assertTrue("black dots " + dithered, Math.abs(dithered - 64 * 32 * 159 / 255) < 64);

		// from a PNG file: the same bytes as from the bitmap
		File png = File.createTempFile("image", ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			halfBlack(32, 8).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		standIn.clear();
		assertEquals(0, printer.printBitmap(png.getPath(), 16, 1, 50, false, false));
		expected = concat(bytes(0x1B, 0x61, 1, 0x1D, 0x76, 0x30, 0, 2, 0, 4, 0), repeat(bytes(0xFF, 0), 4));
		assertArrayEquals(expected, received(10, expected.length));

		standIn.clear();
		assertEquals(1004, printer.printBitmap((Bitmap) null, 16, 0, 50, false, false));
		assertEquals(1004, printer.printBitmap(png.getPath() + ".missing", 16, 0, 50, false, false));
		// 100 x 1 at 1 dot wide is 0 dots high: the conversion throws
		assertEquals(1021, printer.printBitmap(Bitmap.createBitmap(100, 1, Bitmap.Config.ARGB_8888), 1, 0, 50, false, false));
		// 8-dot stripes, 576 x 1300: each byte a run of one, twice its size compressed, more than the buffer
		Bitmap stripes = Bitmap.createBitmap(576, 1300, Bitmap.Config.ARGB_8888);
		stripes.eraseColor(Color.WHITE);
		Paint black = new Paint();
		// Black 8-dot stripes every 16 dots make each row's 72 bytes alternate FF and 00, so 1300
		// rows are 93,600 bytes raw and 187,200 once each byte becomes a run of one.
		for (int x = 0; x < 576; x += 16) new Canvas(stripes).drawRect(x, 0, x + 8, 1300, black);
		assertEquals(1021, printer.printBitmap(stripes, -2, 0, 50, false, true));
		settle();
		// The empty read after settle shows the failed calls sent nothing, not even part of an
		// image.
		assertEquals(0, standIn.received(10).length);
		png.delete();
		printer.closeService(0);
	}

	@Test
	public void print1dBarcodeForEachSymbology() throws Exception {
		MPosControllerPrinter printer = openPrinter();
		// Each pair maps a library type number to the byte sent after 1D 6B; only type 110 gets a
		// code set prefix, which raises its length byte from 7 to 9.
		int[][] types = { { 101, 65 }, { 102, 66 }, { 103, 68 }, { 104, 67 }, { 106, 70 }, { 107, 71 }, { 108, 69 },
				{ 109, 72 }, { 110, 73 } };
		for (int[] type : types) {
			standIn.clear();
			assertEquals(0, printer.print1dBarcode("0123456", type[0], 2, 80, 1, 2));
			String data = type[0] == 110 ? "{B0123456" : "0123456";
			// The arguments land as the second call confirms: the fifth after 1B 61, the third
			// after 1D 77, the fourth after 1D 68 and the sixth after 1D 48.
			byte[] expected = concat(bytes(0x1B, 0x61, 1, 0x1D, 0x77, 2, 0x1D, 0x68, 80, 0x1D, 0x48, 2),
					bytes(0x1D, 0x6B, type[1], data.length()), data.getBytes());
			assertArrayEquals("type " + type[0], expected, received(10, expected.length));
		}
		// a Code 128 code set chosen by the caller is kept
		standIn.clear();
		assertEquals(0, printer.print1dBarcode("{C1234", 110, 3, 162, 0, 0));
		byte[] expected = concat(bytes(0x1B, 0x61, 0, 0x1D, 0x77, 3, 0x1D, 0x68, 162, 0x1D, 0x48, 0, 0x1D, 0x6B, 73, 6),
				"{C1234".getBytes());
		assertArrayEquals(expected, received(10, expected.length));

		standIn.clear();
		// Empty data and 256 characters give 1004; type 105, absent from the table, returns 0, yet
		// the empty read after settle shows none of these three calls sent anything.
		assertEquals(1004, printer.print1dBarcode("", 101, 2, 80, 1, 2));
		assertEquals(0, printer.print1dBarcode("0123456", 105, 2, 80, 1, 2));
		assertEquals(1004, printer.print1dBarcode(new String(new char[256]).replace('\0', '7'), 108, 2, 80, 1, 2));
		settle();
		assertEquals(0, standIn.received(10).length);
		printer.closeService(0);
	}

	@Test
	public void printQrCodePdf417AndDataMatrix() throws Exception {
		MPosControllerPrinter printer = openPrinter();
		standIn.clear();
		assertEquals(0, printer.printQrCode("https://a.b", 2, 1, 4, 'M'));
		assertEquals(0, printer.printPDF417("PDF", 0, 2, 0, 0, 3, 4, 5));
		assertEquals(0, printer.printDataMatrix("DM", 0, 6));
		// Each length pair counts the bytes after it, so 14 is the 11 characters of the data plus
		// 49 80 48; likewise 6 for "PDF" and 5 for "DM".
		byte[] qr = concat(bytes(0x1B, 0x61, 1), bytes(0x1D, 0x28, 0x6B, 4, 0, 49, 65, 50, 0),
				bytes(0x1D, 0x28, 0x6B, 3, 0, 49, 67, 4), bytes(0x1D, 0x28, 0x6B, 3, 0, 49, 69, 49),
				bytes(0x1D, 0x28, 0x6B, 14, 0, 49, 80, 48), "https://a.b".getBytes(), bytes(0x1D, 0x28, 0x6B, 3, 0, 49, 81, 48));
		byte[] pdf417 = concat(bytes(0x1B, 0x61, 2), bytes(0x1D, 0x28, 0x6B, 3, 0, 48, 65, 0),
				bytes(0x1D, 0x28, 0x6B, 3, 0, 48, 66, 0), bytes(0x1D, 0x28, 0x6B, 3, 0, 48, 67, 3),
				bytes(0x1D, 0x28, 0x6B, 3, 0, 48, 68, 4), bytes(0x1D, 0x28, 0x6B, 4, 0, 48, 69, 48, 53),
				bytes(0x1D, 0x28, 0x6B, 6, 0, 48, 80, 48), "PDF".getBytes(), bytes(0x1D, 0x28, 0x6B, 3, 0, 48, 81, 48));
		byte[] dataMatrix = concat(bytes(0x1B, 0x61, 0), bytes(0x1D, 0x28, 0x6B, 5, 0, 54, 66, 0, 0, 0),
				bytes(0x1D, 0x28, 0x6B, 3, 0, 54, 67, 6), bytes(0x1D, 0x28, 0x6B, 5, 0, 54, 80, 48), "DM".getBytes(),
				bytes(0x1D, 0x28, 0x6B, 3, 0, 54, 81, 48));
		byte[] all = concat(qr, pdf417, dataMatrix);
		assertArrayEquals(all, received(10, all.length));

		// a QR Code model, module size or error correction the printer has not, or no data: 1004
		standIn.clear();
		assertEquals(1004, printer.printQrCode("x", 3, 1, 4, 'M'));
		assertEquals(1004, printer.printQrCode("x", 1, 1, 17, 'M'));
		assertEquals(1004, printer.printQrCode("x", 1, 1, 4, 'X'));
		assertEquals(1004, printer.printQrCode("", 1, 1, 4, 'L'));
		settle();
		assertEquals(0, standIn.received(10).length);
		printer.closeService(0);
	}

	/** A page of 200 x 100 points with one black quarter: top left, or bottom right. */
	private static void addPage(PDDocument document, boolean topLeft) throws Exception {
		// PDF user space has its origin at the bottom left, so the rectangle at y 50 to 100 is the
		// top half and the one at y 0 to 50 the bottom.
		PDPage page = new PDPage(new PDRectangle(200, 100));
		document.addPage(page);
		try (PDPageContentStream content = new PDPageContentStream(document, page)) {
			content.setNonStrokingColor(0f, 0f, 0f);
			content.addRect(topLeft ? 0 : 100, topLeft ? 50 : 0, 100, 50);
			content.fill();
		}
	}

	@Test
	public void pdfPagesCountRenderAndPrint() throws Exception {
		File pdf = File.createTempFile("pages", ".pdf");
		File empty = File.createTempFile("empty", ".pdf");
		try (PDDocument document = new PDDocument()) {
			addPage(document, true);
			addPage(document, false);
			document.save(pdf);
		}
		try (PDDocument document = new PDDocument()) {
			document.save(empty);
		}
		MPosControllerPrinter printer = openPrinter();
		assertEquals(2, printer.getCountPDFPages(context, pdf.getPath()));
		// Rendered 200 dots wide, the 200 x 100 point page keeps its aspect, so each pixel matches
		// one point of the drawing.
		Bitmap page = printer.getBitmapPDFPages(context, pdf.getPath(), 200, 0, 0, 50);
		assertEquals(200, page.getWidth());
		assertEquals(100, page.getHeight());
		assertEquals(Color.BLACK, page.getPixel(10, 10));
		assertEquals(Color.WHITE, page.getPixel(150, 80));
		assertEquals(Color.WHITE, page.getPixel(10, 80));

		standIn.clear();
		assertEquals(0, printer.printPDF(context, pdf.getPath(), 0, -1, 200, 0, 50, false, false));
		// Each page image is the 11 header bytes compared next plus 25 bytes per row for 200 dots
		// over 100 rows, 2,511 bytes; the call with 0 and -1 printed both pages.
		int image = 3 + 8 + 25 * 100;
		byte[] received = received(10, 2 * image);
		assertEquals(2 * image, received.length);
		assertArrayEquals(bytes(0x1B, 0x61, 0, 0x1D, 0x76, 0x30, 0, 25, 0, 100, 0), Arrays.copyOfRange(received, 0, 11));
		assertEquals(0xFF, received[11 + 10 * 25] & 0xFF); // page 1, row 10, dots 0-7
		assertEquals(0, received[11 + 90 * 25 + 20]); // page 1, row 90, dots 160-167
		assertEquals(0, received[image + 11 + 10 * 25]); // page 2, row 10, dots 0-7
		assertEquals(0xFF, received[image + 11 + 90 * 25 + 20] & 0xFF); // page 2, row 90, dots 160-167

		// A non-PDF path and index 2 of a two-page file give 1004, while the empty document gives
		// 1027.
		assertEquals(1004, printer.printPDF(context, pdf.getPath().replace(".pdf", ".png"), 0, -1, 200, 0, 50, false, false));
		assertEquals(1004, printer.printPDF(context, pdf.getPath(), 2, -1, 200, 0, 50, false, false));
		assertEquals(1027, printer.printPDF(context, empty.getPath(), 0, -1, 200, 0, 50, false, false));
		// a file that is not there
		String missing = pdf.getPath().replace(".pdf", "-missing.pdf");
		// A missing file gives zero pages and no bitmap rather than an exception, but printing it
		// gives 1027 like the empty document.
		assertEquals(0, printer.getCountPDFPages(context, missing));
		assertNull(printer.getBitmapPDFPages(context, missing, 200, 0, 0, 50));
		assertEquals(1027, printer.printPDF(context, missing, 0, -1, 200, 0, 50, false, false));
		printer.closeService(0);

		assertEquals(2, MPosPDFService.getCountPDFPages(context, pdf.getPath()));
		// These arguments yield the second page: white at the top left, black at the bottom right.
		page = MPosPDFService.getBitmaptoPDFPages(context, pdf.getPath(), 0, 0, 1, 0);
		assertEquals(Color.WHITE, page.getPixel(10, 10));
		assertEquals(Color.BLACK, page.getPixel(150, 80));
		assertEquals(0, MPosPDFService.getCountPDFPages(context, pdf.getPath() + ".gone"));
		assertNull(MPosPDFService.getBitmaptoPDFPages(context, pdf.getPath() + ".gone", 0, 0, 0, 0));
		pdf.delete();
		empty.delete();
	}
}
