package com.bixolon.mpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/** The receipt printer's images, barcodes and PDF pages against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PrinterImageTest extends StandInSupport {

	private static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
		return b;
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) out.writeBytes(part);
		return out.toByteArray();
	}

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
		new Canvas(bitmap).drawRect(0, 0, width / 2, height, paint);
		return bitmap;
	}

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
		settle();
		assertArrayEquals(concat(bytes(0x1B, 0x61, 1, 0x1D, 0x76, 0x30, 0, 2, 0, 4, 0), repeat(bytes(0xFF, 0), 4)),
				standIn.received(10));

		// compressed: one band, each row's runs FF x1 and 00 x1
		standIn.clear();
		assertEquals(0, printer.printBitmap(halfBlack(16, 4), -2, 2, 50, false, true));
		settle();
		assertArrayEquals(concat(bytes(0x1B, 0x61, 2, 0x08, 0x43, 0x52, 0, 0, 0, 0, 0, 16, 0, 4, 0),
				repeat(bytes(0xFF, 1, 0, 1), 4), bytes(0x08, 0x43, 0x52, 0xFF, 0)), standIn.received(10));

		// a 37% gray: all black without dithering, about 63% of the dots white with it
		Bitmap gray = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
		gray.eraseColor(Color.rgb(96, 96, 96));
		standIn.clear();
		assertEquals(0, printer.printBitmap(gray, 64, 0, 50, false, false));
		settle();
		byte[] plain = standIn.received(10);
		assertEquals(64 * 32, blackDots(plain, 11));
		standIn.clear();
		assertEquals(0, printer.printBitmap(gray, 64, 0, 50, true, false));
		settle();
		int dithered = blackDots(standIn.received(10), 11);
		assertTrue("black dots " + dithered, Math.abs(dithered - 64 * 32 * 159 / 255) < 64);

		// from a PNG file: the same bytes as from the bitmap
		File png = File.createTempFile("image", ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			halfBlack(32, 8).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		standIn.clear();
		assertEquals(0, printer.printBitmap(png.getPath(), 16, 1, 50, false, false));
		settle();
		assertArrayEquals(concat(bytes(0x1B, 0x61, 1, 0x1D, 0x76, 0x30, 0, 2, 0, 4, 0), repeat(bytes(0xFF, 0), 4)),
				standIn.received(10));

		standIn.clear();
		assertEquals(1004, printer.printBitmap((Bitmap) null, 16, 0, 50, false, false));
		assertEquals(1004, printer.printBitmap(png.getPath() + ".missing", 16, 0, 50, false, false));
		settle();
		assertEquals(0, standIn.received(10).length);
		png.delete();
		printer.closeService(0);
	}
}
