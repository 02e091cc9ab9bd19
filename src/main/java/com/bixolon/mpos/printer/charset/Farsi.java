package com.bixolon.mpos.printer.charset;

import java.nio.charset.Charset;
import java.text.Normalizer;

/**
 * Code page Farsi: the Iran System table. ASCII below 0x80; above it Persian digits, punctuation
 * and letter glyphs in their contextual forms, with the box-drawing block 0xB0 to 0xDF as in
 * code page 437. Each glyph byte decodes to its Arabic presentation form. Besides those forms, the
 * plain letters encode to their first glyph in the table (mostly the isolated form), and the
 * Arabic-Indic digits to the Persian digits. Shaping text by position is FarsiBuilder's job.
 */
public class Farsi extends TableCharset {
	private static final String HIGH = table();

	public Farsi() {
		super("Farsi", HIGH);
		for (int b = 0x80; b < 0x100; b++) {
			String plain = Normalizer.normalize(HIGH.substring(b - 0x80, b - 0x7F), Normalizer.Form.NFKC);
			if (plain.length() == 1)
				alias(plain.charAt(0), b);
		}
		for (int d = 0; d < 10; d++)
			alias((char) ('\u0660' + d), 0x80 + d);
	}

	private static String table() {
		byte[] box = new byte[0x30];
		for (int i = 0; i < box.length; i++)
			box[i] = (byte) (0xB0 + i);
		return "\u06F0\u06F1\u06F2\u06F3\u06F4\u06F5\u06F6\u06F7\u06F8\u06F9\u060C\u0640\u061F\uFE81\uFE8B\uFE80" // 0x80
				+ "\uFE8D\uFE8E\uFE8F\uFE91\uFB56\uFB58\uFE95\uFE97\uFE99\uFE9B\uFE9D\uFE9F\uFB7A\uFB7C\uFEA1\uFEA3" // 0x90
				+ "\uFEA5\uFEA7\uFEA9\uFEAB\uFEAD\uFEAF\uFB8A\uFEB1\uFEB3\uFEB5\uFEB7\uFEB9\uFEBB\uFEBD\uFEBF\uFEC1" // 0xA0
				+ new String(box, Charset.forName("IBM437")) // 0xB0 to 0xDF
				+ "\uFEC5\uFEC9\uFECA\uFECC\uFECB\uFECD\uFECE\uFED0\uFECF\uFED1\uFED3\uFED5\uFED7\uFB8E\uFB90\uFB92" // 0xE0
				+ "\uFB94\uFEDD\uFEFB\uFEDF\uFEE1\uFEE3\uFEE5\uFEE7\uFEED\uFEE9\uFEEC\uFEEB\uFBFD\uFBFC\uFBFE\u00A0"; // 0xF0
	}
}
