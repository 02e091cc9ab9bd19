package com.bixolon.mpos.print;

import android.util.Log;

import com.bixolon.mpos.printer.charset.Farsi;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.text.Bidi;

/**
 * Turns Persian and Arabic text into Farsi code page (Iran System) bytes for a left-to-right
 * printer. Each letter takes the glyph of its position in the word (isolated, final, initial,
 * medial), lam before alef becomes the lam-alef glyph, and each line is put in visual order: here
 * the whole line right to left, brackets mirrored. Vowel marks and the zero-width joiners and
 * direction marks print nothing, so the result never has more bytes than the text has chars; any
 * other char goes through the Farsi table ('?' where it has none). Lines keep their order,
 * separated by 0x0A.
 */
public class FarsiBuilder {

	private static final String TAG = FarsiBuilder.class.getSimpleName();

	private static final Charset FARSI = new Farsi();

	/** Joining types: joins on no side, only to the letter before it, on both sides. */
	private static final int U = 0, R = 1, D = 2;

	/** Letter, joining type, then its glyph bytes isolated, final, initial, medial. */
	private static final int[][] LETTERS = {
		{ 0x0621, U, 0x8F, 0x8F, 0x8F, 0x8F }, // hamza
		{ 0x0622, R, 0x8D, 0x8D, 0x8D, 0x8D }, // alef with madda
		{ 0x0623, R, 0x90, 0x91, 0x90, 0x91 }, // alef with hamza above
		{ 0x0624, R, 0xF8, 0xF8, 0xF8, 0xF8 }, // waw with hamza
		{ 0x0625, R, 0x90, 0x91, 0x90, 0x91 }, // alef with hamza below
		{ 0x0626, D, 0xFD, 0xFC, 0x8E, 0x8E }, // yeh with hamza
		{ 0x0627, R, 0x90, 0x91, 0x90, 0x91 }, // alef
		{ 0x0628, D, 0x92, 0x92, 0x93, 0x93 }, // beh
		{ 0x0629, R, 0xF9, 0xF9, 0xF9, 0xF9 }, // teh marbuta
		{ 0x062A, D, 0x96, 0x96, 0x97, 0x97 }, // teh
		{ 0x062B, D, 0x98, 0x98, 0x99, 0x99 }, // theh
		{ 0x062C, D, 0x9A, 0x9A, 0x9B, 0x9B }, // jeem
		{ 0x062D, D, 0x9E, 0x9E, 0x9F, 0x9F }, // hah
		{ 0x062E, D, 0xA0, 0xA0, 0xA1, 0xA1 }, // khah
		{ 0x062F, R, 0xA2, 0xA2, 0xA2, 0xA2 }, // dal
		{ 0x0630, R, 0xA3, 0xA3, 0xA3, 0xA3 }, // thal
		{ 0x0631, R, 0xA4, 0xA4, 0xA4, 0xA4 }, // reh
		{ 0x0632, R, 0xA5, 0xA5, 0xA5, 0xA5 }, // zain
		{ 0x0633, D, 0xA7, 0xA7, 0xA8, 0xA8 }, // seen
		{ 0x0634, D, 0xA9, 0xA9, 0xAA, 0xAA }, // sheen
		{ 0x0635, D, 0xAB, 0xAB, 0xAC, 0xAC }, // sad
		{ 0x0636, D, 0xAD, 0xAD, 0xAE, 0xAE }, // dad
		{ 0x0637, D, 0xAF, 0xAF, 0xAF, 0xAF }, // tah
		{ 0x0638, D, 0xE0, 0xE0, 0xE0, 0xE0 }, // zah
		{ 0x0639, D, 0xE1, 0xE2, 0xE4, 0xE3 }, // ain
		{ 0x063A, D, 0xE5, 0xE6, 0xE8, 0xE7 }, // ghain
		{ 0x0640, D, 0x8B, 0x8B, 0x8B, 0x8B }, // tatweel
		{ 0x0641, D, 0xE9, 0xE9, 0xEA, 0xEA }, // feh
		{ 0x0642, D, 0xEB, 0xEB, 0xEC, 0xEC }, // qaf
		{ 0x0643, D, 0xED, 0xED, 0xEE, 0xEE }, // kaf
		{ 0x0644, D, 0xF1, 0xF1, 0xF3, 0xF3 }, // lam
		{ 0x0645, D, 0xF4, 0xF4, 0xF5, 0xF5 }, // meem
		{ 0x0646, D, 0xF6, 0xF6, 0xF7, 0xF7 }, // noon
		{ 0x0647, D, 0xF9, 0xF9, 0xFB, 0xFA }, // heh
		{ 0x0648, R, 0xF8, 0xF8, 0xF8, 0xF8 }, // waw
		{ 0x0649, D, 0xFD, 0xFC, 0xFE, 0xFE }, // alef maksura
		{ 0x064A, D, 0xFD, 0xFC, 0xFE, 0xFE }, // yeh
		{ 0x067E, D, 0x94, 0x94, 0x95, 0x95 }, // peh
		{ 0x0686, D, 0x9C, 0x9C, 0x9D, 0x9D }, // tcheh
		{ 0x0698, R, 0xA6, 0xA6, 0xA6, 0xA6 }, // jeh
		{ 0x06A9, D, 0xED, 0xED, 0xEE, 0xEE }, // keheh
		{ 0x06AF, D, 0xEF, 0xEF, 0xF0, 0xF0 }, // gaf
		{ 0x06CC, D, 0xFD, 0xFC, 0xFE, 0xFE }, // farsi yeh
	};

	private static final int LAM_ALEF = 0xF2;

	private static final String ALEFS = "\u0622\u0623\u0625\u0627";

	/** Swapped in right-to-left runs. */
	private static final String MIRRORED = "()[]{}<>";

	public static byte[] UnicodeToIran(String text) {
		Log.i(TAG, "++ UnicodeToIran(" + text + ") ++");
		return build(text, false);
	}

	/**
	 * With keepLatin, the visual order comes from the Unicode bidirectional algorithm on a
	 * right-to-left line, so runs of Latin letters and digits stay in reading order.
	 */
	static byte[] build(String text, boolean keepLatin) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String[] lines = text.split("\n", -1);
		for (int i = 0; i < lines.length; i++) {
			if (i > 0)
				out.write(0x0A);
			String line = lines[i];
			Byte[] glyphs = shape(line);
			byte[] levels = new byte[line.length()];
			Bidi bidi = keepLatin && line.length() > 0 ? new Bidi(line, Bidi.DIRECTION_RIGHT_TO_LEFT) : null;
			for (int j = 0; j < levels.length; j++) {
				levels[j] = (byte) (bidi == null ? 1 : bidi.getLevelAt(j));
				int m = MIRRORED.indexOf(line.charAt(j));
				if (m >= 0 && levels[j] % 2 == 1)
					glyphs[j] = (byte) MIRRORED.charAt(m ^ 1);
			}
			if (glyphs.length > 0)
				Bidi.reorderVisually(levels, 0, glyphs, 0, glyphs.length);
			for (Byte glyph : glyphs) {
				if (glyph != null)
					out.write(glyph);
			}
		}
		return out.toByteArray();
	}

	/** The glyph byte of each char in logical order, null where it prints nothing. */
	private static Byte[] shape(String line) {
		Byte[] glyphs = new Byte[line.length()];
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			int[] letter = letter(c);
			if (letter == null) {
				if (!isMark(c) && (c < '\u200C' || c > '\u200F'))
					glyphs[i] = String.valueOf(c).getBytes(FARSI)[0];
				continue;
			}
			int after = neighbour(line, i, 1);
			if (c == '\u0644' && after >= 0 && ALEFS.indexOf(line.charAt(after)) >= 0) {
				glyphs[i] = (byte) LAM_ALEF;
				i = after;
				continue;
			}
			boolean joinsBefore = joining(line, neighbour(line, i, -1)) == D;
			boolean joinsAfter = letter[1] == D && joining(line, after) != U;
			glyphs[i] = (byte) letter[joinsBefore ? (joinsAfter ? 5 : 3) : (joinsAfter ? 4 : 2)];
		}
		return glyphs;
	}

	private static int[] letter(char c) {
		for (int[] letter : LETTERS) {
			if (letter[0] == c)
				return letter;
		}
		return null;
	}

	/** Vowel marks: they print nothing and leave the letters around them joined. */
	private static boolean isMark(char c) {
		return (c >= '\u064B' && c <= '\u065F') || c == '\u0670';
	}

	/** Index of the nearest char in direction step that is not a vowel mark, or -1. */
	private static int neighbour(String line, int i, int step) {
		do {
			i += step;
		} while (i >= 0 && i < line.length() && isMark(line.charAt(i)));
		return i < line.length() ? i : -1;
	}

	private static int joining(String line, int index) {
		int[] letter = index < 0 ? null : letter(line.charAt(index));
		return letter == null ? U : letter[1];
	}
}
