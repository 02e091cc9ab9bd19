package com.bixolon.mpos.print;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

/**
 * Turns a bitmap into the printers' 1-bit raster data: rows of bytesOfWidth(width) bytes, the
 * leftmost dot in the top bit, 1 for a black dot.
 */
public class BitmapManager {
	private static final String TAG = "BitmapManager";

	/** Set by ServiceManager when OpenCV loads; the conversion here does not use it. */
	public static boolean isOpenCV;

	/**
	 * The height in dots of the bitmap scaled to width dots, aspect kept and rounded; for
	 * example, 300 x 200 at width 384 gives 256.
	 */
	public static int getBitmapHeight(Bitmap bitmap, int width) {
		return (int) (((long) bitmap.getHeight() * width + bitmap.getWidth() / 2) / bitmap.getWidth());
	}

	/**
	 * Scales the bitmap to width x height and converts it to one bit per dot. Transparent parts
	 * count as white paper. Without dithering a dot is black where its gray (0 to 255) is below
	 * level percent of 255, so a higher level prints darker; for example level 50 blackens grays
	 * up to 127. With dithering the same threshold decides each dot and the difference is spread
	 * to the neighbours (Floyd-Steinberg error diffusion), so mid grays become dot patterns.
	 * offset is not used (every caller passes 0). Throws IllegalArgumentException for a size
	 * below one dot and a RuntimeException for a bitmap it cannot read, such as a recycled one.
	 */
	public static byte[] bitmap2printerData(Bitmap bitmap, int width, int height, int level, int offset, boolean dithering) {
		Log.i(TAG, "++ bitmap2printerData(" + bitmap + ", " + width + ", " + height + ", " + level + ", " + offset + ", " + dithering + ") ++");

		if (width < 1 || height < 1)
			throw new IllegalArgumentException("image size " + width + " x " + height);

		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
		int[] pixels = new int[width * height];
		scaled.getPixels(pixels, 0, width, 0, 0, width, height);
		if (scaled != bitmap)
			scaled.recycle();

		int[] gray = new int[width * height];
		for (int i = 0; i < pixels.length; i++) {
			int c = pixels[i];
			int a = Color.alpha(c);
			int g = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
			gray[i] = (g * a + 255 * (255 - a)) / 255;
		}

		int threshold = level * 255;
		int rowBytes = bytesOfWidth(width);
		byte[] data = new byte[rowBytes * height];

		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int i = y * width + x;
				int g = gray[i];
				boolean black = g * 100 < threshold;
				if (black)
					data[y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));

				if (dithering) {
					int error = g - (black ? 0 : 255);
					if (x + 1 < width)
						gray[i + 1] += error * 7 / 16;
					if (y + 1 < height) {
						if (x > 0)
							gray[i + width - 1] += error * 3 / 16;
						gray[i + width] += error * 5 / 16;
						if (x + 1 < width)
							gray[i + width + 1] += error / 16;
					}
				}
			}
		}

		return data;
	}

	/** Bytes in one raster row of dots dots: (dots + 7) / 8. */
	public static int bytesOfWidth(int dots) {
		return (dots + 7) / 8;
	}
}
