package com.bixolon.mpos.print;

public class BarCodeManager {
	public static byte[] get1DBarCode(String data, int type, int alignment, int width, int height, int hri) {
		throw new UnsupportedOperationException("Receipt printer: images, barcodes and PDF pages");
	}

	public static byte[] getQrCode(byte[] data, int model, int moduleSize, int errorLevel, int unused) {
		throw new UnsupportedOperationException("Receipt printer: images, barcodes and PDF pages");
	}

	public static byte[] getPdf417(byte[] data, int column, int row, int moduleWidth, int moduleHeight, int eccLevel) {
		throw new UnsupportedOperationException("Receipt printer: images, barcodes and PDF pages");
	}

	public static byte[] getDataMatrix(byte[] data, int moduleSize) {
		throw new UnsupportedOperationException("Receipt printer: images, barcodes and PDF pages");
	}
}
