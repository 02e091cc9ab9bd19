package com.bixolon.mpos.print;

import android.util.Log;

import java.io.ByteArrayOutputStream;

/**
 * ESC/POS commands that print a bar code symbol. Alignment, bar width, height and HRI are set by
 * the caller's own commands before these.
 */
public class BarCodeManager {
	private static final String TAG = "BarCodeManager";

	/**
	 * GS k m n d1...dn for the UnifiedPOS symbology number type: 101 UPC-A, 102 UPC-E, 103 EAN-8,
	 * 104 EAN-13, 106 ITF, 107 Codabar, 108 Code 39, 109 Code 93, 110 Code 128. Code 128 data
	 * that does not start with a code set selection ('{') gets "{B" in front. Returns null for
	 * another type or data of more than 255 bytes. alignment, width, height and hri are not used.
	 */
	public static byte[] get1DBarCode(String data, int type, int alignment, int width, int height, int hri) {
		Log.i(TAG, "++ get1DBarCode(" + data + ", " + type + ", " + alignment + ", " + width + ", " + height + ", " + hri + ") ++");

		int m;
		switch (type) {
		case 101: m = 65; break;
		case 102: m = 66; break;
		case 103: m = 68; break;
		case 104: m = 67; break;
		case 106: m = 70; break;
		case 107: m = 71; break;
		case 108: m = 69; break;
		case 109: m = 72; break;
		case 110:
			m = 73;
			if (!data.startsWith("{"))
				data = "{B" + data;
			break;
		default:
			return null;
		}

		byte[] bytes = data.getBytes();
		if (bytes.length > 255)
			return null;

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x1D);
		out.write(0x6B);
		out.write(m);
		out.write(bytes.length);
		out.write(bytes, 0, bytes.length);
		return out.toByteArray();
	}

	/**
	 * QR Code (GS ( k, cn 49): model 1 or 2, module size 1 to 16 dots, error correction 'L', 'M',
	 * 'Q' or 'H' (76, 77, 81, 72), then store the data and print. Returns null for other values
	 * or for no data.
	 */
	public static byte[] getQrCode(byte[] data, int model, int moduleSize, int errorLevel, int unused) {
		Log.i(TAG, "++ getQrCode(" + data.length + ", " + model + ", " + moduleSize + ", " + errorLevel + ", " + unused + ") ++");

		int level = "LMQH".indexOf(errorLevel);
		if (model < 1 || model > 2 || moduleSize < 1 || moduleSize > 16 || level < 0 || data.length == 0)
			return null;

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		symbolFunction(out, 49, 65, new byte[] { (byte) (48 + model), 0 });
		symbolFunction(out, 49, 67, new byte[] { (byte) moduleSize });
		symbolFunction(out, 49, 69, new byte[] { (byte) (48 + level) });
		storeAndPrint(out, 49, data);
		return out.toByteArray();
	}

	/**
	 * PDF417 (GS ( k, cn 48): columns (0 = automatic, 1 to 30), rows (0 = automatic, 3 to 90),
	 * module width and row height (2 to 8 dots) and error correction level 0 to 8, then store
	 * the data and print. The printer ignores values outside its ranges.
	 */
	public static byte[] getPdf417(byte[] data, int column, int row, int moduleWidth, int moduleHeight, int eccLevel) {
		Log.i(TAG, "++ getPdf417(" + data.length + ", " + column + ", " + row + ", " + moduleWidth + ", " + moduleHeight + ", " + eccLevel + ") ++");

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		symbolFunction(out, 48, 65, new byte[] { (byte) column });
		symbolFunction(out, 48, 66, new byte[] { (byte) row });
		symbolFunction(out, 48, 67, new byte[] { (byte) moduleWidth });
		symbolFunction(out, 48, 68, new byte[] { (byte) moduleHeight });
		symbolFunction(out, 48, 69, new byte[] { 48, (byte) (48 + eccLevel) });
		storeAndPrint(out, 48, data);
		return out.toByteArray();
	}

	/**
	 * Data Matrix (GS ( k, cn 54): a square symbol of automatic size, module size in dots (2 to
	 * 16), then store the data and print.
	 */
	public static byte[] getDataMatrix(byte[] data, int moduleSize) {
		Log.i(TAG, "++ getDataMatrix(" + data.length + ", " + moduleSize + ") ++");

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		symbolFunction(out, 54, 66, new byte[] { 0, 0, 0 });
		symbolFunction(out, 54, 67, new byte[] { (byte) moduleSize });
		storeAndPrint(out, 54, data);
		return out.toByteArray();
	}

	/** GS ( k pL pH cn fn parameters, with pL pH counting cn, fn and the parameters. */
	private static void symbolFunction(ByteArrayOutputStream out, int cn, int fn, byte[] parameters) {
		int length = parameters.length + 2;
		out.write(0x1D);
		out.write(0x28);
		out.write(0x6B);
		out.write(length % 256);
		out.write(length / 256);
		out.write(cn);
		out.write(fn);
		out.write(parameters, 0, parameters.length);
	}

	/** Function 80 stores the data in the symbol storage area, function 81 prints it. */
	private static void storeAndPrint(ByteArrayOutputStream out, int cn, byte[] data) {
		byte[] store = new byte[data.length + 1];
		store[0] = 48;
		System.arraycopy(data, 0, store, 1, data.length);
		symbolFunction(out, cn, 80, store);
		symbolFunction(out, cn, 81, new byte[] { 48 });
	}
}
