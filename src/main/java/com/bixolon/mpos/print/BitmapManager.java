package com.bixolon.mpos.print;

import android.graphics.Bitmap;

public class BitmapManager {
	public static boolean isOpenCV;

	public static int getBitmapHeight(Bitmap bitmap, int width) {
		throw new UnsupportedOperationException("Receipt printer: images, barcodes and PDF pages");
	}

	public static byte[] bitmap2printerData(Bitmap bitmap, int width, int height, int level, int offset, boolean dithering) {
		throw new UnsupportedOperationException("Receipt printer: images, barcodes and PDF pages");
	}

	public static int bytesOfWidth(int dots) {
		throw new UnsupportedOperationException("Receipt printer: images, barcodes and PDF pages");
	}
}
