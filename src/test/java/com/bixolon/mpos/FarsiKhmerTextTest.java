package com.bixolon.mpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.bixolon.mpos.print.FarsiBuilder;
import com.bixolon.mpos.print.FontAttribute;
import com.bixolon.mpos.printer.property.CodePageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.Charset;
import java.util.Locale;

/** Text in the Farsi and Khmer code pages, printed on the receipt printer of the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FarsiKhmerTextTest extends StandInSupport {

	private static final String ESC = "\u001b|";
	/** Salam: seen, lam, alef, meem. Printed as meem, lam-alef, initial seen. */
	private static final String SALAM = "\u0633\u0644\u0627\u0645";
	/** Code: keheh, dal. Printed as dal, initial keheh. */
	private static final String KOD = "\u06A9\u062F";
	/** The header of a FontAttribute left at left alignment, font A and every style off. */
	private static final byte[] PLAIN = bytes(0x1B, 0x61, 0, 0x1B, 0x4D, 0, 0, 0x1B, 0x2D, 0, 0x1B, 0x45, 0, 0x1D, 0x42, 0,
			0x1D, 0x21, 0);

	private static FontAttribute plain(int encoding) {
		FontAttribute attribute = new FontAttribute();
		attribute.setAlignment(0);
		attribute.setFontType(0);
		attribute.setUnderline(false);
		attribute.setBold(false);
		attribute.setReverse(false);
		attribute.setFontSize(0);
		attribute.setTextEncoding(encoding);
		return attribute;
	}

	@Test
	public void printFarsiWithFontAttribute() throws Exception {
		MPosControllerPrinter printer = openPrinter();
		assertEquals(0, printer.printText(SALAM, plain(27)));
		// beh heh / meem noon: each line on its own, right to left
		assertEquals(0, printer.printText("\u0628\u0647\n\u0645\u0646", plain(27)));
		assertEquals(0, printer.printText(KOD + " ABC 12\n\u0645\u0646", plain(28)));
		byte[] expected = concat(PLAIN, bytes(0xF4, 0xF2, 0xA8), PLAIN, bytes(0xF9, 0x93, 0x0A, 0xF6, 0xF5),
				PLAIN, "ABC 12 ".getBytes(), bytes(0xA2, 0xEE, 0x0A, 0xF6, 0xF5));
		assertArrayEquals(expected, received(10, expected.length));
		printer.closeService(0);
	}

	@Test
	public void printFarsiWithEscapeSequences() throws Exception {
		MPosControllerPrinter printer = openPrinter();
		printer.setCharacterset(27);
		assertEquals(0, printer.printText(ESC + "bC" + SALAM, null));
		// 28 selects no code table; the sequence here is in the Farsi form, escape last
		printer.setCharacterset(28);
		assertEquals(0, printer.printText("2lF" + ESC + KOD + " ABC", null));
		byte[] expected = concat(bytes(0x1B, 0x74, 27, 0x1B, 0x45, 1, 0xF4, 0xF2, 0xA8), bytes(0x0A, 0x0A),
				"ABC ".getBytes(), bytes(0xA2, 0xEE));
		assertArrayEquals(expected, received(10, expected.length));
		// a cut in the Farsi form; sizes 3 wide and 5 high make the byte '$'; text between two sequences
		standIn.clear();
		printer.setCharacterset(27);
		assertEquals(0, printer.printText("P" + ESC + SALAM, null));
		assertEquals(0, printer.printText(ESC + "1C" + ESC + "3hC" + ESC + "5vC" + SALAM + "1C" + ESC + SALAM, null));
		expected = concat(bytes(0x1B, 0x74, 27, 0x1D, 0x56, 0x01, 0xF4, 0xF2, 0xA8), bytes(0x1B, 0x74, 27),
				bytes(0x1D, 0x21, 0, 0x1D, 0x21, 0x20, 0x1D, 0x21, 0x24, 0x1D, 0x21, 0, 0xF4, 0xF2, 0xA8, 0xF4, 0xF2, 0xA8));
		assertArrayEquals(expected, received(10, expected.length));
		printer.closeService(0);
	}

	@Test
	public void printKhmer() throws Exception {
		MPosControllerPrinter printer = openPrinter();
		String khmer = "\u1781\u17D2\u1798\u17C2\u179A A";
		assertEquals(0, printer.printText(khmer, plain(42)));
		printer.setCharacterset(42);
		printer.setTextEncoding(42);
		assertEquals(0, printer.printText(khmer, null));
		byte[] text = bytes(0x81, 0xD2, 0x98, 0xC2, 0x9A, 0x20, 0x41);
		byte[] expected = concat(PLAIN, text, bytes(0x1B, 0x74, 42), text);
		assertArrayEquals(expected, received(10, expected.length));
		printer.closeService(0);
	}

	@Test
	public void farsiShapingRules() {
		// ain isolated, then initial, medial and final; the whole line reversed, Latin too
		assertArrayEquals(bytes(0xE2, 0xE3, 0xE4, 0x20, 0xE1, 'b', 'a'), FarsiBuilder.UnicodeToIran("ab\u0639 \u0639\u0639\u0639"));
		// a vowel mark keeps beh and heh joined; a zero-width non-joiner parts them; brackets mirror
		assertArrayEquals(bytes(0xF9, 0x92, 0x20, 0xF9, 0x93), FarsiBuilder.UnicodeToIran("\u0628\u064E\u0647 \u0628\u200C\u0647"));
		assertArrayEquals(bytes('(', 0x92, ')'), FarsiBuilder.UnicodeToIran("(\u0628)"));
		assertArrayEquals(new byte[0], FarsiBuilder.UnicodeToIran(""));
	}

	@Test
	public void codePageBytes() {
		String sample = "A\u00e9\u20ac\u0416\u03a9\u05d0\u0634\u0e01\u0105\u0130\u00a5\u2591";
		Object[][] pages = { { 0, "IBM437" }, { 1, "JIS_X0201" }, { 2, "IBM850" }, { 3, "IBM860" }, { 4, "IBM863" },
				{ 5, "IBM865" }, { 16, "windows-1252" }, { 17, "IBM866" }, { 18, "IBM852" }, { 19, "IBM00858" },
				{ 21, "IBM862" }, { 22, "IBM864" }, { 23, "TIS-620" }, { 24, "windows-1253" }, { 25, "windows-1254" },
				{ 26, "windows-1257" }, { 28, "windows-1251" }, { 29, "x-IBM737" }, { 30, "IBM775" }, { 31, "TIS-620" },
				{ 33, "windows-1255" }, { 34, "TIS-620" }, { 35, "TIS-620" }, { 36, "IBM855" }, { 37, "IBM857" },
				{ 38, "ISO-8859-7" }, { 39, "TIS-620" }, { 40, "windows-1256" }, { 41, "windows-1258" },
				{ 47, "windows-1250" } };
		for (Object[] page : pages) {
			assertArrayEquals("page " + page[0], sample.getBytes(Charset.forName((String) page[1])),
					CodePageManager.getBytes(sample, Locale.US, (Integer) page[0]));
		}
		// Farsi: plain letters give their isolated glyphs, in the order written
		assertArrayEquals(bytes('A', 0xA7, 0xF1, 0x90, 0xF4, 0x81, '?'),
				CodePageManager.getBytes("A" + SALAM + "\u0661\u1780", Locale.US, 27));
		assertArrayEquals(bytes('A', 0x80, 0xFF, '?'), CodePageManager.getBytes("A\u1780\u17FF\u0633", Locale.US, 42));

		String text = "\ud55c\u65e5\u4e2dab\u00e9";
		Object[][] locales = { { Locale.KOREAN, "EUC_KR" }, { Locale.JAPANESE, "SHIFT_JIS" },
				{ Locale.SIMPLIFIED_CHINESE, "EUC_CN" }, { Locale.TRADITIONAL_CHINESE, "BIG5" },
				{ Locale.CHINESE, "BIG5" }, { new Locale("hi"), "UTF-16BE" },
				{ Locale.FRENCH, Charset.defaultCharset().name() } };
		for (Object[] locale : locales) {
			assertArrayEquals(locale[0].toString(), text.getBytes(Charset.forName((String) locale[1])),
					CodePageManager.getBytes(text, (Locale) locale[0], 99));
		}
	}
}
