/*
 * Turns a string into the bytes a printer expects for a numbered code page. getBytes is the single
 * entry point. Each number with a case in its switch is also listed in SINGLE_BYTE_CODE_PAGE_NAME
 * and maps to a single-byte Charset from the charset package. Any other number falls through to an
 * encoding chosen from the caller's Locale, with the platform default charset as the last resort.
 * getBytes keeps no state between calls and builds a fresh Charset object each time, so calls need
 * no ordering.
 */
package com.bixolon.mpos.printer.property;

import android.util.Log;

import com.bixolon.mpos.printer.charset.Cp437;
import com.bixolon.mpos.printer.charset.Cp737;
import com.bixolon.mpos.printer.charset.Cp775;
import com.bixolon.mpos.printer.charset.Cp850;
import com.bixolon.mpos.printer.charset.Cp852;
import com.bixolon.mpos.printer.charset.Cp855;
import com.bixolon.mpos.printer.charset.Cp857;
import com.bixolon.mpos.printer.charset.Cp858;
import com.bixolon.mpos.printer.charset.Cp860;
import com.bixolon.mpos.printer.charset.Cp862;
import com.bixolon.mpos.printer.charset.Cp863;
import com.bixolon.mpos.printer.charset.Cp864;
import com.bixolon.mpos.printer.charset.Cp865;
import com.bixolon.mpos.printer.charset.Cp866;
import com.bixolon.mpos.printer.charset.Cp928;
import com.bixolon.mpos.printer.charset.Farsi;
import com.bixolon.mpos.printer.charset.Katakana;
import com.bixolon.mpos.printer.charset.KhmerCambodia;
import com.bixolon.mpos.printer.charset.Thai11;
import com.bixolon.mpos.printer.charset.Thai14;
import com.bixolon.mpos.printer.charset.Thai16;
import com.bixolon.mpos.printer.charset.Thai18;
import com.bixolon.mpos.printer.charset.Thai42;
import com.bixolon.mpos.printer.charset.Windows1250;
import com.bixolon.mpos.printer.charset.Windows1251;
import com.bixolon.mpos.printer.charset.Windows1252;
import com.bixolon.mpos.printer.charset.Windows1253;
import com.bixolon.mpos.printer.charset.Windows1254;
import com.bixolon.mpos.printer.charset.Windows1255;
import com.bixolon.mpos.printer.charset.Windows1256;
import com.bixolon.mpos.printer.charset.Windows1257;
import com.bixolon.mpos.printer.charset.Windows1258;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public final class CodePageManager {
	
	private static final String TAG = CodePageManager.class.getSimpleName();

	/**
	 * Four consecutive values, 124 to 127, in the same order as DOUBLE_BYTE_CODE_PAGE_NAME, so a
	 * constant minus 124 gives its name's index; for example DOUBLE_BYTE_FONT_CHINESE_GB2312 (126)
	 * gives index 2, GB2312. None of them has a case in getBytes, so passing one takes the
	 * locale-based default branch.
	 */
	public static final byte DOUBLE_BYTE_FONT_KOREAN           = 124;
	public static final byte DOUBLE_BYTE_FONT_CHINESE_BIG5     = 125;
	public static final byte DOUBLE_BYTE_FONT_CHINESE_GB2312   = 126;
	public static final byte DOUBLE_BYTE_FONT_JAPANESE         = 127;
	
	
	/**
	 * Display labels for the single-byte pages. The number after "Page" in each label is the value
	 * getBytes switches on, and the figure after it matches the charset class used; for example
	 * Page 16 goes with Windows1252.
	 */
	private final static String[] SINGLE_BYTE_CODE_PAGE_NAME = {
	"Page 0 437(USA, standard Europe)",
	"Page 1 Katakana",
	"Page 2 850 (Multilingual)",
	"Page 3 860 (Portuguese)",
	"Page 4 863 (Canadian-French)",
	"Page 5 865 (Nordic)",
	"Page 16 1252 (Latin I)",
	"Page 17 866 (Cyrillic #2)",
	"Page 18 852 (Latin 2)",
	"Page 19 858 (Euro)",
	"Page 21 862 (Hebrew DOS code)",
	"Page 22 864 (Arabic)",
	"Page 23 Thai42",
	"Page 24 1253 (Greek)",
	"Page 25 1254 (Turkish)",
	"Page 26 1257 (Baltic)",
	"Page 27 Farsi",
	"Page 28 1251 (Cyrillic)",
	"Page 29 737 (Greek)",
	"Page 30 775 (Baltic)",
	"Page 31 Thai14",
	"Page 32 Hebrew Old code",
	"Page 33 1255 (Hebrew Newcode)",
	"Page 34 Thai11",
	"Page 35 Thai18",
	"Page 36 855 (Cyrillic)",
	"Page 37 857 (Turkish)",
	"Page 38 928 (Greek)",
	"Page 39 Thai16",
	"Page 40 1256 (ARB)",
	"Page 41 1258 (Vietnam)",
	"Page 42 Khmer (Cambodia)",
	"Page 47 1250 (Czech)" };
	
	/*Double*/
	private static String[] DOUBLE_BYTE_CODE_PAGE_NAME = {
		"KS5601",
		"BIG5",
		"GB2312",
		"SHIFT-JIS"	
	};
		
	/**
	 * Returns text encoded for the given code page, reading locale only when codepage has no case
	 * below. Expects non-null text, since each case calls text.getBytes directly, and a non-null
	 * locale whenever the default branch is taken, since the locale is read before the try.
	 */
	public static byte[] getBytes(String text, Locale locale, int codepage) {
		byte[] byteData;
		switch (codepage) {
		case 0:
			// String.getBytes(Charset) replaces characters the code page cannot map with that
			// charset's replacement bytes instead of throwing, so the single-byte cases never fail
			// on unmappable text.
			byteData = text.getBytes(new Cp437());
			break;
		case 1:
			byteData = text.getBytes(new Katakana());
			break;
		case 2:
			byteData = text.getBytes(new Cp850());
			break;
		case 3:
			byteData = text.getBytes(new Cp860());
			break;
		case 4:
			byteData = text.getBytes(new Cp863());
			break;
		case 5:
			byteData = text.getBytes(new Cp865());
			break;
		case 16:
			byteData = text.getBytes(new Windows1252());
			break;
		case 17:
			byteData = text.getBytes(new Cp866());
			break;
		case 18:
			byteData = text.getBytes(new Cp852());
			break;
		case 19:
			byteData = text.getBytes(new Cp858());
			break;
		case 21:
	        byteData = text.getBytes(new Cp862());
			break;
		case 22:
	        byteData = text.getBytes(new Cp864());
			break;
		case 23:
	        byteData = text.getBytes(new Thai42());
			break;
		case 24:
	        byteData = text.getBytes(new Windows1253());
			break;
		case 25:
	        byteData = text.getBytes(new Windows1254());
			break;
		case 26:
	        byteData = text.getBytes(new Windows1257());
			break;
		case 27:
	        byteData = text.getBytes(new Farsi());
			break;
		case 28:
			byteData = text.getBytes(new Windows1251());
			break;
		case 29:
			byteData = text.getBytes(new Cp737());
			break;
		case 30:
			byteData = text.getBytes(new Cp775());
			break;
		case 31:
	        byteData = text.getBytes(new Thai14());
			break;
		case 33:
			byteData = text.getBytes(new Windows1255());
			break;
		case 34:
	        byteData = text.getBytes(new Thai11());
			break;
		case 35:
	        byteData = text.getBytes(new Thai18());
			break;
		case 36:
			byteData = text.getBytes(new Cp855());
			break;
		case 37:
			byteData = text.getBytes(new Cp857());
            break;
		case 38:
            byteData = text.getBytes(new Cp928());
            break;
		case 39:
	        byteData = text.getBytes(new Thai16());
			break;
		case 40:
	        byteData = text.getBytes(new Windows1256());
			break;
		case 41:
			byteData = text.getBytes(new Windows1258());
			break;
		case 42:
	        byteData = text.getBytes(new KhmerCambodia());
			break;
		case 47:
			byteData = text.getBytes(new Windows1250());
			break;
		// Reached for any number without a case, including 6 to 15, 20 and the double-byte
		// constants. The encoding here comes from the locale's language, not from codepage, so for
		// example codepage 124 with a French locale yields platform-default bytes.
		default:
			String language = locale.getLanguage();
			String country = locale.getCountry();
			Log.d(TAG, "Default Locale: " + locale + ", Language: " + language + ", Country: " + country);
			try {
				// Comparing against new Locale(code).getLanguage() puts both sides through the
				// same Locale normalization, so the match does not depend on how the caller built
				// its Locale.
				if (language.equals(new Locale("ko").getLanguage())) {
					byteData = text.getBytes("EUC_KR");
					Log.d(TAG, "EUC_KR: " + new String(byteData, "EUC_KR"));
				} else if (language.equals(new Locale("ja").getLanguage())) {
					byteData = text.getBytes("SHIFT_JIS");
					Log.d(TAG, "SHIFT_JIS: " + new String(byteData, "SHIFT_JIS"));
				} else if (language.equals(new Locale("zh").getLanguage())) {
					// Only country CN selects EUC_CN; zh_TW, zh_HK and a bare zh locale with an
					// empty country all get BIG5.
					if (country.equals("CN")) {
						byteData = text.getBytes("EUC_CN");
						Log.d(TAG, "EUC_CN: " + new String(byteData, "EUC_CN"));
					} else {
						byteData = text.getBytes("BIG5");
						Log.d(TAG, "BIG5: " + new String(byteData, "BIG5"));
					}
				} else if (language.equals(new Locale("hi").getLanguage())) {
					// UTF-16BE writes two bytes per character in the Basic Multilingual Plane and
					// no byte-order mark, so a 3-character Hindi string becomes 6 bytes.
					byteData = text.getBytes("UTF-16BE");
					Log.d(TAG, "UTF-16BE: " + new String(byteData, "UTF-16BE"));
				} else {
					// Every language other than ko, ja, zh and hi ends here, and no-argument
					// getBytes uses the platform default charset.
					byteData = text.getBytes();
				}
			} catch (UnsupportedEncodingException | NullPointerException e) {
				e.printStackTrace();
				byteData = text.getBytes();
			}

		}
		// Logs the character count beside the byte count, which shows when an encoding used more
		// than one byte per character; for example 2 Korean syllables give 4 EUC_KR bytes.
		if (text != null) {
			Log.d(TAG, "Text length: " + text.length() + ", Bytes Length: " + byteData.length);
		}
    	return byteData;
    }
	
}
