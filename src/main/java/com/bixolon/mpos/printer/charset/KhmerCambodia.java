package com.bixolon.mpos.printer.charset;

/**
 * Code page Khmer (Cambodia). It has no public single-byte standard, so this is the plainest
 * form: ASCII below 0x80, and bytes 0x80 to 0xFF for U+1780 to U+17FF in order.
 */
public class KhmerCambodia extends TableCharset {
	public KhmerCambodia() {
		super("KhmerCambodia", khmer());
	}

	private static String khmer() {
		StringBuilder high = new StringBuilder();
		for (char c = '\u1780'; c <= '\u17FF'; c++)
			high.append(c);
		return high.toString();
	}
}
