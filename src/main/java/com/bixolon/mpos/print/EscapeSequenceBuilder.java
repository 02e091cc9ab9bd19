/*
 * Converts text that mixes printable characters with escape sequences into one byte array of text
 * and printer commands. A sequence is either the ESC character and '|' followed by a short code,
 * or, in the Farsi form, the code followed by ESC and '|'. build picks a path from the code page
 * and finds every sequence with one large regex alternation. It asks getCommand or getCommandFarsi
 * for each sequence's command string and joins the command bytes with the encoded text between
 * them, and getCharacterSetData supplies the code-table selection bytes that may open the result.
 * The character width and height fields are static, so size sequences in one build call change the
 * size byte written by later calls.
 */
package com.bixolon.mpos.print;

import android.util.Log;

import com.bixolon.mpos.utility.CommandPrinter;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EscapeSequenceBuilder {

	/**
	 * Tag for the Log.d and Log.v trace output that build writes for every match.
	 */
	private static final String TAG = EscapeSequenceBuilder.class
			.getSimpleName();

	/** Escape sequence: ESC character followed by '|' */
	private static final String ESC = new StringBuilder(new String(
			new byte[] { 27 })).append("\\|").toString();

	/** Escape sequence for arabic: '|' followed by ESC character */
	private static final String ESC_ARABIC = "\\|" + new String(new byte[] { 27 });
	
	/**
	 * Regex fragments that the sequence patterns below are built from. This one is a class
	 * matching a single digit, and the next three are quantifiers that apply to whatever comes
	 * just before them.
	 */
	private static final String ANY_DIGIT_CHARACTER = "[0-9]";
	
	private static final String ZERO_OR_MORE = "*";
	
	private static final String ONE_OR_MORE = "+";
	
	private static final String ZERO_OR_ONE = "?";
	
	/**
	 * A literal '!' that, followed by ZERO_OR_ONE, marks the optional switch-off form; for example
	 * ESC, '|', "!bC" makes getCommand return EMPHASIZED_OFF.
	 */
	private static final String DISABLED = "!";
	
	
	/** Paper cut */
	private static final String PAPER_CUT = ESC + ANY_DIGIT_CHARACTER + ZERO_OR_MORE + "P";

	/** Feed and paper cut */
	private static final String FEED_PAPER_CUT = ESC + ANY_DIGIT_CHARACTER
			+ ZERO_OR_MORE + "fP";

	/** Feed, paper cut and stamp */
	private static final String FEED_PAPER_CUT_STAMP = ESC + ANY_DIGIT_CHARACTER
			+ ZERO_OR_MORE + "sP";

	/** Fire stamp */
	private static final String FIRE_STAMP = ESC + "sL";

	/** Print bitmap */
	private static final String PRINT_BITMAP = ESC + ANY_DIGIT_CHARACTER
			+ ZERO_OR_MORE + "B";

	/** Print top log */
	private static final String PRINT_TOP_LOGO = ESC + "tL";

	/** Print bottom log */
	private static final String PRINT_BOTTOM_LOGO = ESC + "bL";

	/** Feed lines */
	private static final String FEED_LINES = ESC + ANY_DIGIT_CHARACTER
			+ ZERO_OR_MORE + "lF";

	/** Feed units */
	private static final String FEED_UNITS = ESC + ANY_DIGIT_CHARACTER
			+ ZERO_OR_MORE + "uF";

	/** Feed reverse */
	private static final String FEED_REVERSE = ESC + ANY_DIGIT_CHARACTER
			+ ZERO_OR_MORE + "rF";

	/** Pass-through embedded data */
	private static final String PASS_THROUGH_EMBEDDED_DATA = ESC + ANY_DIGIT_CHARACTER
			+ ONE_OR_MORE + "E";

	/** Print in-line barcode */
	private static final String PRINT_IN_LINE_BARCODE = ESC + ANY_DIGIT_CHARACTER
			+ ONE_OR_MORE + "R";

	/** Print in-line ruled line */
	private static final String PRINT_IN_LINE_RULED_LINE = ESC + "\\*" + ANY_DIGIT_CHARACTER + ONE_OR_MORE + "dL";

	/** Font typeface selection */
	private static final String FONT_TYPEFACE_SELECTION = ESC + ANY_DIGIT_CHARACTER
			+ ONE_OR_MORE + "fT";

	/** Bold */
	private static final String BOLD = ESC + DISABLED + ZERO_OR_ONE + "bC";

	/** Underline */
	private static final String UNDERLINE = ESC + DISABLED + ZERO_OR_ONE
			+ ANY_DIGIT_CHARACTER + ZERO_OR_ONE + "uC";

	/** Italic */
	private static final String ITALIC = ESC + DISABLED + ZERO_OR_ONE + "iC";

	/** Alternate color */
	private static final String ALTERNATE_COLOR = ESC + ANY_DIGIT_CHARACTER
			+ ZERO_OR_MORE + "rC";

	/** Reverse video */
	private static final String REVERSE_VIDEO = ESC + DISABLED + ZERO_OR_ONE
			+ "rvC";

	/** Shading */
	private static final String SHADING = ESC + ANY_DIGIT_CHARACTER
			+ ZERO_OR_MORE + "sC";

	/** Single height wide */
	private static final String SINGLE_HIGH_WIDE = ESC + "1C";

	/** Double wide */
	private static final String DOUBLE_WIDE = ESC + "2C";

	/** Double height */
	private static final String DOUBLE_HIGH = ESC + "3C";

	/** Double height wide */
	private static final String DOUBLE_HIGH_WIDE = ESC + "4C";

	/** Scale horizontal */
	private static final String SCALE_HORIZONTALLY = ESC + ANY_DIGIT_CHARACTER
			+ "hC";

	/** Scale vertical */
	private static final String SCALE_VERTICALLY = ESC + ANY_DIGIT_CHARACTER
			+ "vC";

	/** RGB color */
	private static final String RGB_COLOR = ESC + ANY_DIGIT_CHARACTER
			+ ZERO_OR_MORE + "fC";

	/** Subscript */
	private static final String SUB_SCRIPT = ESC + DISABLED + ZERO_OR_ONE
			+ "tbC";

	/** Superscript */
	private static final String SUPER_SCRIPT = ESC + DISABLED + ZERO_OR_ONE
			+ "tpC";

	/** Center */
	private static final String CENTER = ESC + "cA";

	/** Right justify */
	private static final String RIGHT_JUSTIFY = ESC + "rA";

	/** Left justify */
	private static final String LEFT_JUSTIFY = ESC + "lA";

	/** Strike-through */
	private static final String STRIKE_THROUGH = ESC + DISABLED + ZERO_OR_ONE
			+ ANY_DIGIT_CHARACTER + ZERO_OR_MORE + "stC";

	/** Font a */
	private static final String FONT_A = ESC + "aM";

	/** Font b */
	private static final String FONT_B = ESC + "bM";

	/** Font c */
	private static final String FONT_C = ESC + "cM";

	/** Normal */
	private static final String NORMAL = ESC + "N";
	
	
	
	/** Paper cut */
	private static final String PAPER_CUT_ARABIC = ESC_ARABIC + ANY_DIGIT_CHARACTER + ZERO_OR_MORE + "P";

	/** Feed and paper cut */
	private static final String FEED_PAPER_CUT_ARABIC = ESC_ARABIC + ANY_DIGIT_CHARACTER + ZERO_OR_MORE + "fP";

	/** Feed, paper cut and stamp */
	private static final String FEED_PAPER_CUT_STAMP_ARABIC = ESC_ARABIC + ANY_DIGIT_CHARACTER + ZERO_OR_MORE + "sP";

	/** Fire stamp */
	private static final String FIRE_STAMP_ARABIC = ESC_ARABIC + "sL";

	/** Print bitmap */
	private static final String PRINT_BITMAP_ARABIC = ESC_ARABIC + ANY_DIGIT_CHARACTER+ ZERO_OR_MORE + "B";

	/** Print top log */
	private static final String PRINT_TOP_LOGO_ARABIC = ESC_ARABIC + "tL";

	/** Print bottom log */
	private static final String PRINT_BOTTOM_LOGO_ARABIC = ESC_ARABIC + "bL";

	/** Feed lines */
	private static final String FEED_LINES_ARABIC = ESC_ARABIC + ANY_DIGIT_CHARACTER + ZERO_OR_MORE + "lF";

	/** Feed units */
	private static final String FEED_UNITS_ARABIC = ESC_ARABIC + ANY_DIGIT_CHARACTER + ZERO_OR_MORE + "uF";

	/** Feed reverse */
	private static final String FEED_REVERSE_ARABIC = ESC_ARABIC + ANY_DIGIT_CHARACTER + ZERO_OR_MORE + "rF";

	/** Pass-through embedded data */
	private static final String PASS_THROUGH_EMBEDDED_DATA_ARABIC = ESC_ARABIC + ANY_DIGIT_CHARACTER + ONE_OR_MORE + "E";

	/** Print in-line barcode */
	private static final String PRINT_IN_LINE_BARCODE_ARABIC = ESC_ARABIC + ANY_DIGIT_CHARACTER+ ONE_OR_MORE + "R";

	/** Print in-line ruled line */
	private static final String PRINT_IN_LINE_RULED_LINE_ARABIC = ESC_ARABIC + "\\*" + ANY_DIGIT_CHARACTER + ONE_OR_MORE + "dL";

	/** Font typeface selection */
	private static final String FONT_TYPEFACE_SELECTION_ARABIC = ESC_ARABIC + ANY_DIGIT_CHARACTER + ONE_OR_MORE + "fT";

	/** Bold */
	private static final String BOLD_ARABIC = ESC_ARABIC + DISABLED + ZERO_OR_ONE + "bC";

	/** Underline */
	private static final String UNDERLINE_ARABIC = ESC_ARABIC + DISABLED + ZERO_OR_ONE + ANY_DIGIT_CHARACTER + ZERO_OR_ONE + "uC";

	/** Italic */
	private static final String ITALIC_ARABIC = ESC_ARABIC + DISABLED + ZERO_OR_ONE + "iC";

	/** Alternate color */
	private static final String ALTERNATE_COLOR_ARABIC = ESC_ARABIC + ANY_DIGIT_CHARACTER + ZERO_OR_MORE + "rC";
	
	/**
	 * Same as ALTERNATE_COLOR_ARABIC without the escape prefix, so it matches only the digits and
	 * "rC"; it is spliced into PATTERN_FOR_ARABIC_EXCEPTION, whose other alternatives likewise
	 * lack the prefix.
	 */
	private static final String ALTERNATE_COLOR_ARABIC_EXCEPTION = ANY_DIGIT_CHARACTER + ZERO_OR_MORE + "rC";

	/** Reverse video */
	private static final String REVERSE_VIDEO_ARABIC = ESC_ARABIC + DISABLED + ZERO_OR_ONE + "rvC";
	
	/**
	 * Same as REVERSE_VIDEO_ARABIC without the escape prefix: an optional '!' and "rvC", used
	 * inside PATTERN_FOR_ARABIC_EXCEPTION.
	 */
	private static final String REVERSE_VIDEO_ARABIC_EXCEPTION = DISABLED + ZERO_OR_ONE + "rvC";

	/** Shading */
	private static final String SHADING_ARABIC = ESC_ARABIC + ANY_DIGIT_CHARACTER + ZERO_OR_MORE + "sC";

	/** Single height wide */
	private static final String SINGLE_HIGH_WIDE_ARABIC = ESC_ARABIC + "1C";

	/** Double wide */
	private static final String DOUBLE_WIDE_ARABIC = ESC_ARABIC + "2C";

	/** Double height */
	private static final String DOUBLE_HIGH_ARABIC = ESC_ARABIC + "3C";

	/** Double height wide */
	private static final String DOUBLE_HIGH_WIDE_ARABIC = ESC_ARABIC + "4C";

	/** Scale horizontal */
	private static final String SCALE_HORIZONTALLY_ARABIC = ESC_ARABIC + ANY_DIGIT_CHARACTER + "hC";

	/** Scale vertical */
	private static final String SCALE_VERTICALLY_ARABIC = ESC_ARABIC + ANY_DIGIT_CHARACTER + "vC";

	/** RGB color */
	private static final String RGB_COLOR_ARABIC = ESC_ARABIC + ANY_DIGIT_CHARACTER + ZERO_OR_MORE + "fC";

	/** Subscript */
	private static final String SUB_SCRIPT_ARABIC = ESC_ARABIC + DISABLED + ZERO_OR_ONE + "tbC";

	/** Superscript */
	private static final String SUPER_SCRIPT_ARABIC = ESC_ARABIC + DISABLED + ZERO_OR_ONE + "tpC";

	/** Center */
	private static final String CENTER_ARABIC = ESC_ARABIC + "cA";

	/** Right justify */
	private static final String RIGHT_JUSTIFY_ARABIC = ESC_ARABIC + "rA";

	/** Left justify */
	private static final String LEFT_JUSTIFY_ARABIC = ESC_ARABIC + "lA";

	/** Strike-through */
	private static final String STRIKE_THROUGH_ARABIC = ESC_ARABIC + DISABLED + ZERO_OR_ONE + ANY_DIGIT_CHARACTER + ZERO_OR_MORE + "stC";

	/** Font a */
	private static final String FONT_A_ARABIC = ESC_ARABIC + "aM";

	/** Font b */
	private static final String FONT_B_ARABIC = ESC_ARABIC + "bM";

	/** Font c */
	private static final String FONT_C_ARABIC = ESC_ARABIC + "cM";

	/** Normal */
	private static final String NORMAL_ARABIC = ESC_ARABIC + "N";
	
	
	/** Feed, paper cut and stamp */
	private static final String FEED_PAPER_CUT_STAMP_ARABIC_EXCEPTION = ESC_ARABIC + "[0-9]*sP";
	
	


	/** Paper cut */
	private static final String PAPER_CUT_FARSI = "[0-9]*P" + ESC;

	/** Feed and paper cut */
	private static final String FEED_PAPER_CUT_FARSI = "[0-9]*fP" + ESC;

	/** Feed, paper cut and stamp */
	private static final String FEED_PAPER_CUT_STAMP_FARSI = "[0-9]*sP" + ESC;

	/** Fire stamp */
	private static final String FIRE_STAMP_FARSI = "sL" + ESC;

	/** Print bitmap */
	private static final String PRINT_BITMAP_FARSI = "[0-9]*B" + ESC;

	/** Print top log */
	private static final String PRINT_TOP_LOGO_FARSI = "tL" + ESC;

	/** Print bottom log */
	private static final String PRINT_BOTTOM_LOGO_FARSI = "bL" + ESC;

	/** Feed lines */
	private static final String FEED_LINES_FARSI = "[0-9]*lF" + ESC;

	/** Feed units */
	private static final String FEED_UNITS_FARSI = "[0-9]*uF" + ESC;

	/** Feed reverse */
	private static final String FEED_REVERSE_FARSI = "[0-9]*rF" + ESC;

	/** Pass-through embedded data */
	private static final String PASS_THROUGH_EMBEDDED_DATA_FARSI = ANY_DIGIT_CHARACTER
			+ ONE_OR_MORE + "E" + ESC;

	/** Print in-line barcode */
	private static final String PRINT_IN_LINE_BARCODE_FARSI = ANY_DIGIT_CHARACTER
			+ ONE_OR_MORE + "R" + ESC;

	/** Print in-line ruled line */
	private static final String PRINT_IN_LINE_RULED_LINE_FARSI = "\\*"
			+ ANY_DIGIT_CHARACTER + ONE_OR_MORE + "dL" + ESC;

	/** Font typeface selection */
	private static final String FONT_TYPEFACE_SELECTION_FARSI = ANY_DIGIT_CHARACTER
			+ ONE_OR_MORE + "fT" + ESC;

	/** Bold */
	private static final String BOLD_FARSI = DISABLED + ZERO_OR_ONE + "bC" + ESC;

	/** Underline */
	private static final String UNDERLINE_FARSI = DISABLED + ZERO_OR_ONE
			+ ANY_DIGIT_CHARACTER + ZERO_OR_ONE + "uC" + ESC;

	/** Italic */
	private static final String ITALIC_FARSI = DISABLED + ZERO_OR_ONE + "iC" + ESC;

	/** Alternate color */
	private static final String ALTERNATE_COLOR_FARSI = ANY_DIGIT_CHARACTER
			+ ZERO_OR_MORE + "rC" + ESC;

	/** Reverse video */
	private static final String REVERSE_VIDEO_FARSI = DISABLED + ZERO_OR_ONE
			+ "rvC" + ESC;

	/** Shading */
	private static final String SHADING_FARSI = ANY_DIGIT_CHARACTER
			+ ZERO_OR_MORE + "sC" + ESC;

	/** Single height wide */
	private static final String SINGLE_HIGH_WIDE_FARSI = "1C" + ESC;

	/** Double wide */
	private static final String DOUBLE_WIDE_FARSI = "2C" + ESC;

	/** Double height */
	private static final String DOUBLE_HIGH_FARSI = "3C" + ESC;

	/** Double height wide */
	private static final String DOUBLE_HIGH_WIDE_FARSI = "4C" + ESC;

	/** Scale horizontal */
	private static final String SCALE_HORIZONTALLY_FARSI = ANY_DIGIT_CHARACTER
			+ "hC" + ESC;

	/** Scale vertical */
	private static final String SCALE_VERTICALLY_FARSI = ANY_DIGIT_CHARACTER
			+ "vC" + ESC;

	/** RGB color */
	private static final String RGB_COLOR_FARSI = ANY_DIGIT_CHARACTER
			+ ZERO_OR_MORE + "fC" + ESC;

	/** Subscript */
	private static final String SUB_SCRIPT_FARSI = DISABLED + ZERO_OR_ONE
			+ "tbC" + ESC;

	/** Superscript */
	private static final String SUPER_SCRIPT_FARSI = DISABLED + ZERO_OR_ONE
			+ "tpC" + ESC;

	/** Center */
	private static final String CENTER_FARSI = "cA" + ESC;

	/** Right justify */
	private static final String RIGHT_JUSTIFY_FARSI = "rA" + ESC;

	/** Left justify */
	private static final String LEFT_JUSTIFY_FARSI = "lA" + ESC;

	/** Strike-through */
	private static final String STRIKE_THROUGH_FARSI = DISABLED + ZERO_OR_ONE
			+ ANY_DIGIT_CHARACTER + ZERO_OR_MORE + "stC" + ESC;

	/** Font a */
	private static final String FONT_A_FARSI = "aM" + ESC;

	/** Font b */
	private static final String FONT_B_FARSI = "bM" + ESC;

	/** Font c */
	private static final String FONT_C_FARSI = "cM" + ESC;

	/** Normal */
	private static final String NORMAL_FARSI = "N" + ESC;

	/** Pattern */
	private static final String PATTERN = "(" + PAPER_CUT + ")" + "|" + "("
			+ FEED_PAPER_CUT + ")" + "|" + "(" + FEED_PAPER_CUT_STAMP + ")"
			+ "|" + "(" + FIRE_STAMP + ")" + "|" + "(" + PRINT_BITMAP + ")"
			+ "|" + "(" + PRINT_TOP_LOGO + ")" + "|" + "(" + PRINT_BOTTOM_LOGO
			+ ")" + "|" + "(" + FEED_LINES + ")" + "|" + "(" + FEED_UNITS
			+ ")" + "|" + "(" + FEED_REVERSE + ")" + "|" + "("
			+ PASS_THROUGH_EMBEDDED_DATA + ")" + "|" + "("
			+ PRINT_IN_LINE_BARCODE + ")" + "|" + "("
			+ PRINT_IN_LINE_RULED_LINE + ")" + "|" + "("
			+ FONT_TYPEFACE_SELECTION + ")" + "|" + "(" + BOLD + ")" + "|"
			+ "(" + UNDERLINE + ")" + "|" + "(" + ITALIC + ")" + "|" + "("
			+ ALTERNATE_COLOR + ")" + "|" + "(" + REVERSE_VIDEO + ")" + "|"
			+ "(" + SHADING + ")" + "|" + "(" + SINGLE_HIGH_WIDE + ")" + "|"
			+ "(" + DOUBLE_WIDE + ")" + "|" + "(" + DOUBLE_HIGH + ")" + "|"
			+ "(" + DOUBLE_HIGH_WIDE + ")" + "|" + "(" + SCALE_HORIZONTALLY
			+ ")" + "|" + "(" + SCALE_VERTICALLY + ")" + "|" + "(" + RGB_COLOR
			+ ")" + "|" + "(" + SUB_SCRIPT + ")" + "|" + "(" + SUPER_SCRIPT
			+ ")" + "|" + "(" + CENTER + ")" + "|" + "(" + RIGHT_JUSTIFY + ")"
			+ "|" + "(" + LEFT_JUSTIFY + ")" + "|" + "(" + STRIKE_THROUGH + ")"
			+ "|" + "(" + FONT_A + ")" + "|" + "(" + FONT_B + ")" + "|" + "("
			+ FONT_C + ")" + "|" + "(" + NORMAL + ")";



	// for arabic support
	/** Pattern for exception */
	private static final String PATTERN_FOR_ARABIC_EXCEPTION = "([0-9]*P)|([0-9]*fP)|("
			+ FEED_PAPER_CUT_STAMP_ARABIC_EXCEPTION
			+ ")|(sL)|([0-9]*B)|(tL)|(bL)|([0-9]*lF)|([0-9]*uF)|([0-9]*rF)|([0-9]+E)|([0-9]+R)|(\\*[0-9]+dL)|([0-9]+fT)|(!?bC)|(!?[0-9]?uC)|(!?iC)|("
			+ ALTERNATE_COLOR_ARABIC_EXCEPTION + ")|(" + REVERSE_VIDEO_ARABIC_EXCEPTION
			+ ")|([0-9]*sC)|(1C)|(2C)|(3C)|(4C)|([0-9]hC)|([0-9]vC)|([0-9]*fC)|(!?tbC)|(!?tpC)|(cA)|(rA)|(lA)|(!?[0-9]*stC)|(aM)|(bM)|(cM)|(N)";


	/** Pattern for arabic */
	private static final String PATTERN_ARABIC = "|" + "(" + PAPER_CUT_ARABIC + ")" + "|" + "("
	+ FEED_PAPER_CUT_ARABIC + ")" + "|" + "(" + FEED_PAPER_CUT_STAMP_ARABIC + ")"
	+ "|" + "(" + FIRE_STAMP_ARABIC + ")" + "|" + "(" + PRINT_BITMAP_ARABIC + ")"
	+ "|" + "(" + PRINT_TOP_LOGO_ARABIC + ")" + "|" + "(" + PRINT_BOTTOM_LOGO_ARABIC
	+ ")" + "|" + "(" + FEED_LINES_ARABIC + ")" + "|" + "(" + FEED_UNITS_ARABIC
	+ ")" + "|" + "(" + FEED_REVERSE_ARABIC + ")" + "|" + "("
	+ PASS_THROUGH_EMBEDDED_DATA_ARABIC + ")" + "|" + "("
	+ PRINT_IN_LINE_BARCODE_ARABIC + ")" + "|" + "("
	+ PRINT_IN_LINE_RULED_LINE_ARABIC + ")" + "|" + "("
	+ FONT_TYPEFACE_SELECTION_ARABIC + ")" + "|" + "(" + BOLD_ARABIC + ")" + "|"
	+ "(" + UNDERLINE_ARABIC + ")" + "|" + "(" + ITALIC_ARABIC + ")" + "|" + "("
	+ ALTERNATE_COLOR_ARABIC + ")" + "|" + "(" + REVERSE_VIDEO_ARABIC + ")" + "|"
	+ "(" + SHADING_ARABIC + ")" + "|" + "(" + SINGLE_HIGH_WIDE_ARABIC + ")" + "|"
	+ "(" + DOUBLE_WIDE_ARABIC + ")" + "|" + "(" + DOUBLE_HIGH_ARABIC + ")" + "|"
	+ "(" + DOUBLE_HIGH_WIDE_ARABIC + ")" + "|" + "(" + SCALE_HORIZONTALLY_ARABIC
	+ ")" + "|" + "(" + SCALE_VERTICALLY_ARABIC + ")" + "|" + "(" + RGB_COLOR_ARABIC
	+ ")" + "|" + "(" + SUB_SCRIPT_ARABIC + ")" + "|" + "(" + SUPER_SCRIPT_ARABIC
	+ ")" + "|" + "(" + CENTER_ARABIC + ")" + "|" + "(" + RIGHT_JUSTIFY_ARABIC + ")"
	+ "|" + "(" + LEFT_JUSTIFY_ARABIC + ")" + "|" + "(" + STRIKE_THROUGH_ARABIC + ")"
	+ "|" + "(" + FONT_A_ARABIC + ")" + "|" + "(" + FONT_B_ARABIC + ")" + "|" + "("
	+ FONT_C_ARABIC + ")" + "|" + "(" + NORMAL_ARABIC + ")";

	
	
	/** Pattern for farsi */
	private static final String PATTERN_FARSI = "|" + "(" + PAPER_CUT_FARSI + ")" + "|"
			+ "(" + FEED_PAPER_CUT_FARSI + ")" + "|" + "("
			+ FEED_PAPER_CUT_STAMP_FARSI + ")" + "|" + "(" + FIRE_STAMP_FARSI
			+ ")" + "|" + "(" + PRINT_BITMAP_FARSI + ")" + "|" + "("
			+ PRINT_TOP_LOGO_FARSI + ")" + "|" + "(" + PRINT_BOTTOM_LOGO_FARSI
			+ ")" + "|" + "(" + FEED_LINES_FARSI + ")" + "|" + "("
			+ FEED_UNITS_FARSI + ")" + "|" + "(" + FEED_REVERSE_FARSI + ")"
			+ "|" + "(" + PASS_THROUGH_EMBEDDED_DATA_FARSI + ")" + "|" + "("
			+ PRINT_IN_LINE_BARCODE_FARSI + ")" + "|" + "("
			+ PRINT_IN_LINE_RULED_LINE_FARSI + ")" + "|" + "("
			+ FONT_TYPEFACE_SELECTION_FARSI + ")" + "|" + "(" + BOLD_FARSI
			+ ")" + "|" + "(" + UNDERLINE_FARSI + ")" + "|" + "(" + ITALIC_FARSI
			+ ")" + "|" + "(" + ALTERNATE_COLOR_FARSI + ")" + "|" + "("
			+ REVERSE_VIDEO_FARSI + ")" + "|" + "(" + SHADING_FARSI + ")" + "|"
			+ "(" + SINGLE_HIGH_WIDE_FARSI + ")" + "|" + "(" + DOUBLE_WIDE_FARSI
			+ ")" + "|" + "(" + DOUBLE_HIGH_FARSI + ")" + "|" + "("
			+ DOUBLE_HIGH_WIDE_FARSI + ")" + "|" + "("
			+ SCALE_HORIZONTALLY_FARSI + ")" + "|" + "("
			+ SCALE_VERTICALLY_FARSI + ")" + "|" + "(" + RGB_COLOR_FARSI + ")"
			+ "|" + "(" + SUB_SCRIPT_FARSI + ")" + "|" + "(" + SUPER_SCRIPT_FARSI
			+ ")" + "|" + "(" + CENTER_FARSI + ")" + "|" + "(" + RIGHT_JUSTIFY_FARSI
			+ ")" + "|" + "(" + LEFT_JUSTIFY_FARSI + ")" + "|" + "("
			+ STRIKE_THROUGH_FARSI + ")" + "|" + "(" + FONT_A_FARSI + ")" + "|"
			+ "(" + FONT_B_FARSI + ")" + "|" + "(" + FONT_C_FARSI + ")" + "|"
			+ "(" + NORMAL_FARSI + ")";

	/**
	 * build sets these three flags from the code page on each call, exactly one of them true; of
	 * the three, build reads only inputFarsi to pick its path.
	 */
	private static boolean inputNormal = false;
	private static boolean inputArabic = false;
	private static boolean inputFarsi = false;
	/**
	 * Starts null; getPtrData hands back whatever array was last given to setPtrData.
	 */
	private static byte[] strPtrData = null;
	/**
	 * Starts at 0 and changes only through setOptReorderForFarsi; build does not read it.
	 */
	private static int optReorderForFarsi = 0;
	/**
	 * Width part of the character-size byte, kept in the upper nibble: 0x00 for normal width and
	 * 0x10 per extra multiple, up to 0x70. The byte sent after CHARACTER_SIZE is width plus
	 * height.
	 */
	private static int characterWidth;
	/**
	 * Height part of the character-size byte, kept in the lower nibble from 0x00 to 0x07. Being
	 * static, it and characterWidth keep their values between build calls until a size sequence or
	 * the normal sequence changes them.
	 */
	private static int characterHeight;
	
	/**
	 * Returns the array last stored by setPtrData, or null if none was stored.
	 */
	public static byte[] getPtrData() {
		return strPtrData;
	}
	
	/**
	 * Stores the reference as given; getPtrData returns that same reference.
	 */
	public static void setPtrData(byte[] strPtrData) {
		EscapeSequenceBuilder.strPtrData = strPtrData;
	}
	
	
	/**
	 * Returns the value last set by setOptReorderForFarsi, 0 by default.
	 */
	public static int getOptReorderForFarsi() {
		return optReorderForFarsi;
	}
	
	/**
	 * Only stores the value; nothing else in this class reacts to it.
	 */
	public static void setOptReorderForFarsi(int optReorderForFarsi) {
		EscapeSequenceBuilder.optReorderForFarsi = optReorderForFarsi; 
	}


	/**
	 * Returns the printer bytes for text, with its escape sequences replaced by commands.
	 * codePage is a code page number: 27 and 28 choose the Farsi path, and
	 * every other value takes the path through charset.
	 */
	public static byte[] build(String text, Charset charset, int codePage) {
		
		// check type of character to print
		if( codePage == 864 || codePage == 1256) {
			// 864 and 1256 set the Arabic flag, but build still takes the same path as the normal
			// case below, because only inputFarsi is tested.
			inputArabic = true;
			inputFarsi = false;
			inputNormal = false;
		} else if(codePage == 27 || codePage == 28) {
			inputFarsi = true;
			inputArabic = false;
			inputNormal = false;
		} else {
			inputNormal = true;
			inputFarsi = false;
			inputArabic = false;
		}
        
		// Farsi path, taken for code pages 27 and 28, in which every text piece goes through a
		// Farsi converter rather than through charset.
		if (inputFarsi) {
			String bs = null;
				
			// PATTERN_FARSI begins with '|', so appending it to PATTERN extends one alternation
			// that finds both the ESC-first forms and the ESC-last Farsi forms. At any start
			// position the alternatives are tried left to right, so an ESC-first form beats a
			// Farsi form that starts at the same place. The pattern is compiled anew on every
			// call.
			Matcher matcher = Pattern.compile(PATTERN + PATTERN_FARSI).matcher(text);
			Log.d(TAG, "groupCount: " + matcher.groupCount());

			// For 27 this is SELECT_CHARACTER_CODE_TABLE_FARSI. For 28 getCharacterSetData returns
			// null, so the result starts directly with command bytes.
			byte[] characterSetData = getCharacterSetData(codePage);
			// In this branch buffer feeds only the log. The returned bytes come from byteList
			// alone, which starts with the code-table selection.
			StringBuffer buffer = new StringBuffer();
			// Stays false until the first match, which is what lets the loop skip the text before
			// that match.
			boolean found = false;
			List<byte[]> byteList = new LinkedList<byte[]>();
			// The converted text between one sequence and the next, in text order.
			List<byte[]> middleList = new LinkedList<byte[]>();
			// Running sum of the lengths of all arrays in byteList, so the ByteBuffer allocated
			// from it is exactly full and array() carries no trailing zero bytes.
			int totalLength = 0;
			if (characterSetData != null) {
				buffer.append(new String(characterSetData));
				byteList.add(characterSetData);
				totalLength += characterSetData.length;
			}
			int i = 0;

			// end is where the previous match stopped, 0 before any match. start holds where the
			// first match began, and Integer.MAX_VALUE means no match yet.
			int end = 0;
			int start = Integer.MAX_VALUE;

			while (matcher.find()) {

				int begin = matcher.start();
				// Text between two matches is collected only from the second match on. The text
				// before the first match is converted after the loop, once start is known. The
				// piece is collected even when the earlier sequence produced no command, and it
				// never includes the sequence itself.
				if (found) {
					middleList.add(codePage == 27 ? FarsiBuilder.UnicodeToIran(text.substring(end, begin))
							: FarsiBuilderforEng.UnicodeToIranforEng(text.substring(end, begin)));
				}
				// Updating end on every match, not only on matches that give a command, is what
				// drops unsupported sequences from the Farsi output: the next middle piece starts
				// after them.
				end = matcher.end();
				
				String text1 = text.substring(begin, end);
				
				// Set once, at the first match, and never moved afterwards.
				if (start == Integer.MAX_VALUE) {
					start = begin;
				}
				found = true;

				Log.d(TAG, "action: " + text1 + "(" + begin + ", " + end + ")");
				// When getCommandFarsi returns null, neither buffer nor byteList gets anything for
				// this match, so the sequence vanishes from the result.
				bs = getCommandFarsi(text1);
				if (bs != null) {
					
					// quoteReplacement keeps a '$' or '\' inside the command text from being read
					// as a group reference. appendReplacement also copies the text before the
					// match into buffer.
					matcher.appendReplacement(buffer, Matcher.quoteReplacement(bs));
					
					// The no-argument getBytes encodes the command string with the platform
					// default charset.
					byte[] bArray = bs.getBytes();
					byteList.add(bArray);
					totalLength += bArray.length;
				}

				// Counts every match, including those with no command; it is used only to number
				// the log lines.
				i++;
				Log.v(TAG, "[" + i + "] buffer: " + buffer);
			}

			// Order of the Farsi result: the code-table selection, then every command's bytes, in
			// match order. The converted text before the first match follows, then the converted
			// text between matches, then the converted text after the last match. Code page 27
			// converts with FarsiBuilder and 28 with FarsiBuilderforEng.
			if (found) {
				// Inside this branch inputFarsi is true, so bs always becomes the text before the
				// first match. For example, "AB", then ESC, '|', "bC", gives "AB".
				if (inputFarsi) {
					bs = text.substring(0, start);
				}
				
				byte[] unicodeToIran = null;
				if (codePage == 27) {
					unicodeToIran = FarsiBuilder.UnicodeToIran(bs);
				} else {
					unicodeToIran = FarsiBuilderforEng.UnicodeToIranforEng(bs);					
				}
				// Example with code page 27: "A", ESC|bC, "B", ESC|N, "C" gives the table
				// selection, the bold-on bytes and the reset bytes, then the converted "A", "B"
				// and "C", in that order.
				byteList.add(unicodeToIran);
				totalLength += unicodeToIran.length;
				for (byte[] bArray : middleList) {
					byteList.add(bArray);
					totalLength += bArray.length;
				}
			}

			// Covers the text after the last match. When nothing matched, end is still 0, so the
			// whole text is converted here. Empty text with no match adds nothing, leaving only
			// the table selection, or an empty array for code page 28.
			if (end < text.length()) {
				buffer.append(text.substring(end, text.length()));
				
				// As above, always true here, so bs is the tail after the last match, whatever the
				// last getCommandFarsi returned.
				if (inputFarsi) {
					bs = text.substring(end, text.length());
				}
				

				byte[] unicodeToIran = null;
				if (codePage == 27) {
					unicodeToIran = FarsiBuilder.UnicodeToIran(bs);
				} else {
					unicodeToIran = FarsiBuilderforEng.UnicodeToIranforEng(bs);					
				}
				byteList.add(unicodeToIran);
				totalLength += unicodeToIran.length;
				

				Log.v(TAG, "[" + (i+1) + "] buffer: " + buffer);
			}

			// Concatenates byteList in insertion order, which is the order described in the
			// comment before the found check.
			ByteBuffer byteBuffer = ByteBuffer.allocate(totalLength);
			for (byte[] bArray : byteList) {
				byteBuffer.put(bArray);
			}
			
			return byteBuffer.array();
		}

		// Non-Farsi path, also used for the Arabic code pages. Only the ESC-first forms in PATTERN
		// are recognised here.
		Matcher matcher = Pattern.compile(PATTERN).matcher(text);
		Log.d(TAG, "groupCount: " + matcher.groupCount());
		
		// characterSetData goes only into buffer, never into byteList. So only the result built
		// with charset starts with the code-table selection.
		byte[] characterSetData = getCharacterSetData(codePage);
		StringBuffer buffer = new StringBuffer();
		if (characterSetData != null) {
			buffer.append(new String(characterSetData));
		}
		int i = 0;

		List<byte[]> byteList = new LinkedList<byte[]>();
		int totalLength = 0;
		// mark is where text that has not yet been emitted begins. It moves to the match end only
		// when a command is produced, so an unsupported sequence stays inside the text emitted at
		// the next command or at the tail.
		int mark = 0;
		int end = 0;

		while (matcher.find()) {

			int begin = matcher.start();
			end = matcher.end();
			String text1 = text.substring(begin, end);

			Log.d(TAG, "action: " + text1 + "(" + begin + ", " + end + ")");
			
			// Unlike the Farsi path, a null result here changes nothing: the sequence's characters
			// stay in both buffer and the pending text.
			String bs = getCommand(text1);
			if (bs != null) {
				
				matcher.appendReplacement(buffer, Matcher.quoteReplacement(bs));
				// Everything from mark to this match, including any unsupported sequences passed
				// over since mark. For example, "A", ESC|iC, "B", ESC|bC gives, at the bold match,
				// "A" followed by ESC, "|iC" and "B".
				text1 = text.substring(mark, begin);
				
				// With a null charset the text is encoded with the platform default charset, like
				// the command strings.
				byte[] txt = charset != null ? text1.getBytes(charset) : text1.getBytes();
				byteList.add(txt);
				totalLength += txt.length;
				
				byte[] bArray = bs.getBytes();
				byteList.add(bArray);
				totalLength += bArray.length;
				
				// Matches the append position that appendReplacement just moved, so buffer and
				// byteList stay in step.
				mark = end;
			}

			i++;
			Log.v(TAG, "[" + i + "] buffer: " + buffer);
		}

		// Text after the last sequence that produced a command is added to both buffer and byteList.
		if (mark < text.length()) {
			// The append position of appendReplacement equals mark here, so this works like
			// appendTail and leaves buffer holding the whole converted text.
			buffer.append(text.substring(mark, text.length()));

			byte[] txt = charset != null ? text.substring(mark, text.length()).getBytes(charset) : text.substring(mark, text.length()).getBytes();
			byteList.add(txt);
			totalLength += txt.length;
			
			Log.v(TAG, "[" + (i + 1) + "] buffer: " + buffer);
		}
		
		// With a charset, the result is the whole buffer encoded at once: table selection, text
		// and command strings, with byteList left aside. Without one, the result is byteList's
		// arrays joined, with no table selection.
		if(charset != null) {
			return buffer.toString().getBytes(charset);
		} else {
			ByteBuffer byteBuffer = ByteBuffer.allocate(totalLength);
			for (byte[] bArray : byteList) {
				byteBuffer.put(bArray);
			}
			return byteBuffer.array();
		}
	}

	/**
	 * Maps one ESC-first sequence to its command string. Each test is a full-string match, tried
	 * in order, and returns at the first pattern that fits. Flags and digits begin at index 2,
	 * just after ESC and '|'. Size sequences also update characterWidth and characterHeight. The
	 * method returns null both for recognised sequences that have no command and for text that
	 * fits no pattern.
	 */
	private static String getCommand(String action) {

		if (Pattern.matches(PAPER_CUT, action)) {
			return new String(
					CommandPrinter.SELECT_CUT_MODE_CUT_PAPER_EXECUTE_PARTIAL_CUT);
		}

		if (Pattern.matches(FEED_PAPER_CUT, action)) {
			return new StringBuilder(new String(CommandPrinter.LINE_FEED))
					.append(
							new String(
									CommandPrinter.SELECT_CUT_MODE_CUT_PAPER_EXECUTE_PARTIAL_CUT))
					.toString();
		}

		// Recognised but given no command. The null makes build leave the sequence as text in the
		// normal path and drop it in the Farsi path; the same holds for every other branch below
		// that returns null.
		if (Pattern.matches(FEED_PAPER_CUT_STAMP, action)) {
			return null;
		}

		if (Pattern.matches(FIRE_STAMP, action)) {
			return null;
		}

		if (Pattern.matches(PRINT_BITMAP, action)) {
			return null;
		}

		if (Pattern.matches(PRINT_TOP_LOGO, action)) {
			return null;
		}

		if (Pattern.matches(PRINT_BOTTOM_LOGO, action)) {
			return null;
		}

		if (Pattern.matches(FEED_LINES, action)) {
			int lines;
			try {
				// digits between the escape prefix and "lF"
				lines = Integer.parseInt(action.substring(2, action.length() - 2));
			} catch (NumberFormatException e) {
				// With no digits (ESC, '|', "lF"), or a number too large for int, the feed falls
				// back to one line. A count of 0 returns an empty string, so the sequence is
				// consumed and produces no bytes.
				lines = 1;
				e.printStackTrace();
			}
			String bs = "";
			// For example, ESC, '|', "3lF" gives substring(2, 3) = "3", so three copies of
			// LINE_FEED are joined.
			for (int i = 0; i < lines; i++) {
				bs += new String(CommandPrinter.LINE_FEED);
			}
			return bs;
		}

		if (Pattern.matches(FEED_UNITS, action)) {
			return null;
		}

		if (Pattern.matches(FEED_REVERSE, action)) {
			return null;
		}

		if (Pattern.matches(PASS_THROUGH_EMBEDDED_DATA, action)) {
			return null;
		}

		if (Pattern.matches(PRINT_IN_LINE_BARCODE, action)) {
			return null;
		}

		if (Pattern.matches(PRINT_IN_LINE_RULED_LINE, action)) {
			return null;
		}

		if (Pattern.matches(FONT_TYPEFACE_SELECTION, action)) {
			return null;
		}

		if (Pattern.matches(BOLD, action)) {
			// A '!' right after the prefix selects the off command; without it the on command is
			// returned.
			if (action.charAt(2) == '!') {
				return new String(CommandPrinter.EMPHASIZED_OFF);
			}
			return new String(CommandPrinter.EMPHASIZED_ON);
		}

		if (Pattern.matches(UNDERLINE, action)) {
			if (action.charAt(2) == '!') {
				return new String(CommandPrinter.UNDERLINE_OFF);
			}
			// The optional digit is never examined: ESC|1uC and ESC|2uC both give
			// UNDERLINE_2DOT_THICK.
			return new String(CommandPrinter.UNDERLINE_2DOT_THICK);
		}

		if (Pattern.matches(ITALIC, action)) {
			return null;
		}

		if (Pattern.matches(ALTERNATE_COLOR, action)) {
			return null;
		}

		if (Pattern.matches(REVERSE_VIDEO, action)) {
			if (action.charAt(2) == '!') {
				return new String(CommandPrinter.REVERSE_OFF);
			}
			return new String(CommandPrinter.REVERSE_ON);
		}

		if (Pattern.matches(SHADING, action)) {
			return null;
		}

		// Resets both nibbles, so the size byte is 0x00 whatever earlier sequences set.
		if (Pattern.matches(SINGLE_HIGH_WIDE, action)) {
			characterWidth = 0;
			characterHeight = 0;
			return new StringBuilder(new String(
					CommandPrinter.CHARACTER_SIZE)).append(
					(char) (characterWidth + characterHeight)).toString();
		}

		// Changes only the width and keeps the current height. After ESC|3C has set the height to
		// 0x01, this gives 0x10 + 0x01 = 0x11.
		if (Pattern.matches(DOUBLE_WIDE, action)) {
			characterWidth = 0x10;
			return new StringBuilder(new String(
					CommandPrinter.CHARACTER_SIZE)).append(
					(char) (characterWidth + characterHeight)).toString();
		}

		if (Pattern.matches(DOUBLE_HIGH, action)) {
			// Changes only the height and keeps the current width, for example 0x10 + 0x01 = 0x11
			// after an earlier double-wide sequence.
			characterHeight = 0x01;
			return new StringBuilder(new String(
					CommandPrinter.CHARACTER_SIZE)).append(
					(char) (characterWidth + characterHeight)).toString();
		}

		if (Pattern.matches(DOUBLE_HIGH_WIDE, action)) {
			characterWidth = 0x10;
			characterHeight = 0x01;
			return new StringBuilder(new String(
					CommandPrinter.CHARACTER_SIZE)).append(
					(char) (characterWidth + characterHeight)).toString();
		}

		if (Pattern.matches(SCALE_HORIZONTALLY, action)) {
			// Digits '2' to '8' give (digit − 1) × 0x10, and '0', '1' and '9' fall to the default
			// 0x00. For example, ESC|3hC sets 0x20, and with a height of 0x01 already set the byte
			// sent is 0x21.
			switch (action.charAt(2)) {
			case '2':
				characterWidth = 0x10;
				break;
			case '3':
				characterWidth = 0x20;
				break;
			case '4':
				characterWidth = 0x30;
				break;
			case '5':
				characterWidth = 0x40;
				break;
			case '6':
				characterWidth = 0x50;
				break;
			case '7':
				characterWidth = 0x60;
				break;
			case '8':
				characterWidth = 0x70;
				break;
			default:
				characterWidth = 0x00;
				break;
			}
			return new StringBuilder(new String(
					CommandPrinter.CHARACTER_SIZE)).append(
					(char) (characterWidth + characterHeight)).toString();
		}

		if (Pattern.matches(SCALE_VERTICALLY, action)) {
			// Same digit scheme for the lower nibble, (digit − 1): ESC|4vC sets 0x03, and '0', '1'
			// and '9' reset the height to 0x00.
			switch (action.charAt(2)) {
			case '2':
				characterHeight = 0x01;
				break;
			case '3':
				characterHeight = 0x02;
				break;
			case '4':
				characterHeight = 0x03;
				break;
			case '5':
				characterHeight = 0x04;
				break;
			case '6':
				characterHeight = 0x05;
				break;
			case '7':
				characterHeight = 0x06;
				break;
			case '8':
				characterHeight = 0x07;
				break;
			default:
				characterHeight = 0x00;
				break;
			}
			return new StringBuilder(new String(
					CommandPrinter.CHARACTER_SIZE)).append(
					(char) (characterWidth + characterHeight)).toString();
		}

		if (Pattern.matches(RGB_COLOR, action)) {
			return null;
		}

		if (Pattern.matches(SUB_SCRIPT, action)) {
			return null;
		}

		if (Pattern.matches(SUPER_SCRIPT, action)) {
			return null;
		}

		// The three alignment sequences map one-to-one to ALIGNMENT_CENTER, ALIGNMENT_RIGHT and
		// ALIGNMENT_LEFT.
		if (Pattern.matches(CENTER, action)) {
			return new String(CommandPrinter.ALIGNMENT_CENTER);
		}

		if (Pattern.matches(RIGHT_JUSTIFY, action)) {
			return new String(CommandPrinter.ALIGNMENT_RIGHT);
		}

		if (Pattern.matches(LEFT_JUSTIFY, action)) {
			return new String(CommandPrinter.ALIGNMENT_LEFT);
		}

		// Maps to the DOUBLE_STRIKE_MODE commands. As with underline, the optional digit is
		// ignored and only the '!' at index 2 matters.
		if (Pattern.matches(STRIKE_THROUGH, action)) {
			if (action.charAt(2) == '!') {
				return new String(CommandPrinter.DOUBLE_STRIKE_MODE_OFF);
			}
			return new String(CommandPrinter.DOUBLE_STRIKE_MODE_ON);
		}

		if (Pattern.matches(NORMAL, action)) {
			// The sizes are cleared before the buffer is filled, so the size byte written below is
			// 0x00 and later size sequences start from normal size.
			characterHeight = 0;
			characterWidth = 0;
			// The capacity is the sum of the parts plus 1 for the single size byte, so the buffer
			// is exactly full when array() is taken.
			ByteBuffer byteBuffer = ByteBuffer.allocate(
					CommandPrinter.EMPHASIZED_OFF.length
							+ CommandPrinter.UNDERLINE_OFF.length
							+ CommandPrinter.REVERSE_OFF.length
							+ CommandPrinter.CHARACTER_SIZE.length
							+ 1
							+ CommandPrinter.ALIGNMENT_LEFT.length
							+ CommandPrinter.DOUBLE_STRIKE_MODE_OFF.length
							+ CommandPrinter.DEVICE_FONT_A.length);
			byteBuffer.put(CommandPrinter.EMPHASIZED_OFF);
			byteBuffer.put(CommandPrinter.UNDERLINE_OFF);
			byteBuffer.put(CommandPrinter.REVERSE_OFF);
			byteBuffer.put(CommandPrinter.CHARACTER_SIZE);
			byteBuffer.put((byte) (characterWidth + characterHeight));
			byteBuffer.put(CommandPrinter.ALIGNMENT_LEFT);
			byteBuffer.put(CommandPrinter.DOUBLE_STRIKE_MODE_OFF);
			byteBuffer.put(CommandPrinter.DEVICE_FONT_A);
			// new String(byte[]) decodes with the platform default charset, and build encodes the
			// string again with getBytes.
			return new String(byteBuffer.array());
		}

		// The three font sequences map directly to DEVICE_FONT_A, DEVICE_FONT_B and DEVICE_FONT_C.
		if (Pattern.matches(FONT_A, action)) {
			return new String(CommandPrinter.DEVICE_FONT_A);
		}

		if (Pattern.matches(FONT_B, action)) {
			return new String(CommandPrinter.DEVICE_FONT_B);
		}

		if (Pattern.matches(FONT_C, action)) {
			return new String(CommandPrinter.DEVICE_FONT_C);
		}

		// Reached when the action fits none of the ESC-first patterns, as with every Farsi-form
		// match passed in by getCommandFarsi.
		return null;
	}

	/**
	 * Handles any match from the Farsi pattern. It first tries getCommand for ESC-first forms,
	 * then the Farsi forms, where the code comes first and ESC and '|' end the text, so flags and
	 * digits sit at index 0. The size and reset branches update the same shared width and height
	 * as getCommand.
	 */
	private static String getCommandFarsi(String action) {

		// getCommand runs a second time to produce the returned value. Each of its size branches
		// assigns fixed values, so the repeat leaves characterWidth and characterHeight as the
		// first call did.
		if (getCommand(action) != null)
			return getCommand(action);

		// Each Farsi test mirrors the ESC-first branch of the same name in getCommand and returns
		// the same command or null.
		if (Pattern.matches(PAPER_CUT_FARSI, action)) {
			return new String(
					CommandPrinter.SELECT_CUT_MODE_CUT_PAPER_EXECUTE_PARTIAL_CUT);
		}

		if (Pattern.matches(FEED_PAPER_CUT_FARSI, action)) {
			return new StringBuilder(new String(CommandPrinter.LINE_FEED))
					.append(
							new String(
									CommandPrinter.SELECT_CUT_MODE_CUT_PAPER_EXECUTE_PARTIAL_CUT))
					.toString();
		}

		if (Pattern.matches(FEED_PAPER_CUT_STAMP_FARSI, action)) {
			return null;
		}

		if (Pattern.matches(FIRE_STAMP_FARSI, action)) {
			return null;
		}

		if (Pattern.matches(PRINT_BITMAP_FARSI, action)) {
			return null;
		}

		if (Pattern.matches(PRINT_TOP_LOGO_FARSI, action)) {
			return null;
		}

		if (Pattern.matches(PRINT_BOTTOM_LOGO_FARSI, action)) {
			return null;
		}

		// Mirrors the ESC-first line feed, but the digits come first.
		if (Pattern.matches(FEED_LINES_FARSI, action)) {
			int lines;
			try {
				// digits before "lF" and the trailing escape sequence
				lines = Integer.parseInt(action.substring(0, action.length() - 4));
			} catch (NumberFormatException e) {
				// Reached for "lF" with no digits, or for a count too large for int; the feed
				// falls back to one line.
				lines = 1;
				e.printStackTrace();
			}
			// For example, "3lF" followed by ESC and '|' is 6 characters; substring(0, 2) gives
			// "3", so three LINE_FEED copies are joined.
			String bs = "";
			for (int i = 0; i < lines; i++) {
				bs += new String(CommandPrinter.LINE_FEED);
			}
			return bs;
		}

		if (Pattern.matches(FEED_UNITS_FARSI, action)) {
			return null;
		}

		if (Pattern.matches(FEED_REVERSE_FARSI, action)) {
			return null;
		}

		if (Pattern.matches(PASS_THROUGH_EMBEDDED_DATA_FARSI, action)) {
			return null;
		}

		if (Pattern.matches(PRINT_IN_LINE_BARCODE_FARSI, action)) {
			return null;
		}

		if (Pattern.matches(PRINT_IN_LINE_RULED_LINE_FARSI, action)) {
			return null;
		}

		if (Pattern.matches(FONT_TYPEFACE_SELECTION_FARSI, action)) {
			return null;
		}

		if (Pattern.matches(BOLD_FARSI, action)) {
			// In the Farsi form the optional '!' is the first character, not the third.
			if (action.charAt(0) == '!') {
				return new String(CommandPrinter.EMPHASIZED_OFF);
			}
			return new String(CommandPrinter.EMPHASIZED_ON);
		}

		if (Pattern.matches(UNDERLINE_FARSI, action)) {
			if (action.charAt(0) == '!') {
				return new String(CommandPrinter.UNDERLINE_OFF);
			}
			// The optional digit between '!' and "uC" is not examined, as in getCommand.
			return new String(CommandPrinter.UNDERLINE_2DOT_THICK);
		}

		if (Pattern.matches(ITALIC_FARSI, action)) {
			return null;
		}

		if (Pattern.matches(ALTERNATE_COLOR_FARSI, action)) {
			return null;
		}

		if (Pattern.matches(REVERSE_VIDEO_FARSI, action)) {
			if (action.charAt(0) == '!') {
				return new String(CommandPrinter.REVERSE_OFF);
			}
			return new String(CommandPrinter.REVERSE_ON);
		}

		if (Pattern.matches(SHADING_FARSI, action)) {
			return null;
		}

		if (Pattern.matches(SINGLE_HIGH_WIDE_FARSI, action)) {
			characterWidth = 0;
			characterHeight = 0;
			return new StringBuilder(new String(
					CommandPrinter.CHARACTER_SIZE)).append(
					(char) (characterWidth + characterHeight)).toString();
		}

		if (Pattern.matches(DOUBLE_WIDE_FARSI, action)) {
			characterWidth = 0x10;
			// Width only, height kept, giving the same sums as the ESC-first double-wide sequence.
			return new StringBuilder(new String(
					CommandPrinter.CHARACTER_SIZE)).append(
					(char) (characterWidth + characterHeight)).toString();
		}

		if (Pattern.matches(DOUBLE_HIGH_FARSI, action)) {
			characterHeight = 0x01;
			return new StringBuilder(new String(
					CommandPrinter.CHARACTER_SIZE)).append(
					(char) (characterWidth + characterHeight)).toString();
		}

		if (Pattern.matches(DOUBLE_HIGH_WIDE_FARSI, action)) {
			characterWidth = 0x10;
			characterHeight = 0x01;
			return new StringBuilder(new String(
					CommandPrinter.CHARACTER_SIZE)).append(
					(char) (characterWidth + characterHeight)).toString();
		}

		if (Pattern.matches(SCALE_HORIZONTALLY_FARSI, action)) {
			// Same digit-to-nibble table as getCommand, read at index 0: "5hC" followed by ESC and
			// '|' sets the width to 0x40.
			switch (action.charAt(0)) {
			case '2':
				characterWidth = 0x10;
				break;
			case '3':
				characterWidth = 0x20;
				break;
			case '4':
				characterWidth = 0x30;
				break;
			case '5':
				characterWidth = 0x40;
				break;
			case '6':
				characterWidth = 0x50;
				break;
			case '7':
				characterWidth = 0x60;
				break;
			case '8':
				characterWidth = 0x70;
				break;
			default:
				characterWidth = 0x00;
				break;
			}
			return new StringBuilder(new String(
					CommandPrinter.CHARACTER_SIZE)).append(
					(char) (characterWidth + characterHeight)).toString();
		}

		if (Pattern.matches(SCALE_VERTICALLY_FARSI, action)) {
			// Lower-nibble table read at index 0: "2vC" followed by ESC and '|' sets the height to
			// 0x01.
			switch (action.charAt(0)) {
			case '2':
				characterHeight = 0x01;
				break;
			case '3':
				characterHeight = 0x02;
				break;
			case '4':
				characterHeight = 0x03;
				break;
			case '5':
				characterHeight = 0x04;
				break;
			case '6':
				characterHeight = 0x05;
				break;
			case '7':
				characterHeight = 0x06;
				break;
			case '8':
				characterHeight = 0x07;
				break;
			default:
				characterHeight = 0x00;
				break;
			}
			return new StringBuilder(new String(
					CommandPrinter.CHARACTER_SIZE)).append(
					(char) (characterWidth + characterHeight)).toString();
		}

		if (Pattern.matches(RGB_COLOR_FARSI, action)) {
			return null;
		}

		if (Pattern.matches(SUB_SCRIPT_FARSI, action)) {
			return null;
		}

		if (Pattern.matches(SUPER_SCRIPT_FARSI, action)) {
			return null;
		}

		if (Pattern.matches(CENTER_FARSI, action)) {
			return new String(CommandPrinter.ALIGNMENT_CENTER);
		}

		if (Pattern.matches(RIGHT_JUSTIFY_FARSI, action)) {
			return new String(CommandPrinter.ALIGNMENT_RIGHT);
		}

		if (Pattern.matches(LEFT_JUSTIFY_FARSI, action)) {
			return new String(CommandPrinter.ALIGNMENT_LEFT);
		}

		if (Pattern.matches(STRIKE_THROUGH_FARSI, action)) {
			if (action.charAt(0) == '!') {
				return new String(CommandPrinter.DOUBLE_STRIKE_MODE_OFF);
			}
			return new String(CommandPrinter.DOUBLE_STRIKE_MODE_ON);
		}

		if (Pattern.matches(NORMAL_FARSI, action)) {
			// Same reset as the ESC-first normal sequence: both sizes cleared, then the same seven
			// commands plus a zero size byte.
			characterHeight = 0;
			characterWidth = 0;
			ByteBuffer byteBuffer = ByteBuffer.allocate(
					CommandPrinter.EMPHASIZED_OFF.length
							+ CommandPrinter.UNDERLINE_OFF.length
							+ CommandPrinter.REVERSE_OFF.length
							+ CommandPrinter.CHARACTER_SIZE.length
							+ 1
							+ CommandPrinter.ALIGNMENT_LEFT.length
							+ CommandPrinter.DOUBLE_STRIKE_MODE_OFF.length
							+ CommandPrinter.DEVICE_FONT_A.length);
			byteBuffer.put(CommandPrinter.EMPHASIZED_OFF);
			byteBuffer.put(CommandPrinter.UNDERLINE_OFF);
			byteBuffer.put(CommandPrinter.REVERSE_OFF);
			byteBuffer.put(CommandPrinter.CHARACTER_SIZE);
			byteBuffer.put((byte) (characterWidth + characterHeight));
			byteBuffer.put(CommandPrinter.ALIGNMENT_LEFT);
			byteBuffer.put(CommandPrinter.DOUBLE_STRIKE_MODE_OFF);
			byteBuffer.put(CommandPrinter.DEVICE_FONT_A);
			return new String(byteBuffer.array());
		}

		if (Pattern.matches(FONT_A_FARSI, action)) {
			return new String(CommandPrinter.DEVICE_FONT_A);
		}

		if (Pattern.matches(FONT_B_FARSI, action)) {
			return new String(CommandPrinter.DEVICE_FONT_B);
		}

		if (Pattern.matches(FONT_C_FARSI, action)) {
			return new String(CommandPrinter.DEVICE_FONT_C);
		}

		return null;
	}

	/**
	 * Maps a code-page number to the printer's code-table selection bytes, and build puts them at
	 * the start of the output. Any number not listed, including 28 from build's Farsi path, gives
	 * null, and build then adds no selection.
	 */
	public static byte[] getCharacterSetData(int codePage) {
		switch (codePage) {
		case 437:
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_USA;
		case 850:
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_850_MULTILINGUAL;
		case 860:
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_860_PORTUGUESE;
		case 863:
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_863_CANADIAN_FRENCH;
		case 865:
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_865_NORDIC;
		case 1:
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_KATAKANA;
		case 775:
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_775_BALTIC;
		case 737:
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_737_GREEK;
		case 852:
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_852_LATIN2;
		case 857:
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_857_TURKISH;
		case 858:
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_858_EURO;
		case 862:
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_862_HEBREW_DOS_CODE;
		// 864 and 1256 have selections here even though build gives them no separate handling.
		case 864:
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_864_ARABIC;
		case 23:
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_THAI42;
		case 855:
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_855_CYRILLIC;
		case 866:
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_866_CYRILLIC2;
		case 928:
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_928_GREEK;
		case 34:
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_THAI11;
		case 35:
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_THAI18;
		case 49:
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_TCVN_3_VIETNAMESE1;
		case 50:
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_TCVN_3_VIETNAMESE2;
		case 1252:
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_1252_LATIN1;
		case 1250:
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_1250_CZECH;
		case 1251:
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_1251_CYRILLIC;
		case 1254:
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_1254_TURKISH;
		case 1257:
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_1257_BALTIC;
		case 1255:
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_1255_HEBREW_NEW_CODE;
		case 1256:
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_1256_ARABIC;
		case 1253:
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_1253_GREEK;
		case 1258:
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_1258_VIETNAM;
		case 42:
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_KHMER_CAMBODIA;
		case 31:
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_THAI14;
		case 39:
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_THAI16;
		// The only Farsi code page with a selection; 28 falls to the default.
		case 27:
			return CommandPrinter.SELECT_CHARACTER_CODE_TABLE_FARSI;
		// The null result reaches both branches of build, which test for it before using the
		// bytes.
		default:
			return null;
		}
	}

}
