/*
 * Maps an encoding number to a Charset with one switch. Numbers equal to a code page give the
 * matching table class from the charset package. A few small numbers give the Katakana, Thai,
 * Farsi and Khmer tables, and five multi-byte encodings are looked up by name.
 */
package com.bixolon.mpos.print;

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

import java.nio.charset.Charset;

/**
 * The charset of a text encoding, numbered as FontAttribute.getTextEncodingValue numbers them.
 * An encoding it doesn't know gives Cp437, the default encoding.
 */
public class CharsetBuilder {

	/**
	 * Each call builds a new object for the table classes; for example, 850 returns a Cp850 and
	 * 1252 returns a Windows1252.
	 */
	public static Charset getCharset(int encoding) {
		switch (encoding) {
		case 737: return new Cp737();
		case 775: return new Cp775();
		case 850: return new Cp850();
		case 852: return new Cp852();
		case 855: return new Cp855();
		case 857: return new Cp857();
		case 858: return new Cp858();
		case 860: return new Cp860();
		case 862: return new Cp862();
		case 863: return new Cp863();
		case 864: return new Cp864();
		case 865: return new Cp865();
		case 866: return new Cp866();
		case 928: return new Cp928();
		case 1250: return new Windows1250();
		case 1251: return new Windows1251();
		case 1252: return new Windows1252();
		case 1253: return new Windows1253();
		case 1254: return new Windows1254();
		case 1255: return new Windows1255();
		case 1256: return new Windows1256();
		case 1257: return new Windows1257();
		case 1258: return new Windows1258();
		// Small numbers do not match a code page; each selects one table class as listed.
		case 1: return new Katakana();
		case 23: return new Thai42();
		case 31: return new Thai14();
		case 34: return new Thai11();
		case 35: return new Thai18();
		case 39: return new Thai16();
		// 27 and 28 both give the Farsi table.
		case 27:
		case 28: return new Farsi();
		case 42: return new KhmerCambodia();
		// Looked up by standard name; Charset.forName throws UnsupportedCharsetException when the
		// runtime lacks that charset.
		case 932: return Charset.forName("SHIFT_JIS");
		case 936: return Charset.forName("GB2312");
		case 949: return Charset.forName("EUC_KR");
		case 950: return Charset.forName("BIG5");
		case 54936: return Charset.forName("GB18030");
		// Any other number, including 437 itself, 0 or a negative, gives Cp437, so an unknown
		// encoding number prints in Cp437 without an error.
		default: return new Cp437();
		}
	}
}
