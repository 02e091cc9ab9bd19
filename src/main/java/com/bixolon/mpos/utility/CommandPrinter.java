package com.bixolon.mpos.utility;

/**
 * ESC/POS commands of the receipt printer, and the line terminator of the label printer's
 * command language.
 */
public class CommandPrinter {
	/** Ends each label printer command line. */
	public static final String TERMINATER = "\r\n";

	public static final byte[] LINE_FEED = { 0x0A };
	public static final byte[] FORM_FEED = { 0x0C };

	/** ESC a n */
	public static final byte[] ALIGNMENT_LEFT = { 0x1B, 0x61, 0x00 };
	public static final byte[] ALIGNMENT_CENTER = { 0x1B, 0x61, 0x01 };
	public static final byte[] ALIGNMENT_RIGHT = { 0x1B, 0x61, 0x02 };

	/** ESC M n, padded with NUL to the four bytes FontAttribute reserves. */
	public static final byte[] DEVICE_FONT_A = { 0x1B, 0x4D, 0x00, 0x00 };
	public static final byte[] DEVICE_FONT_B = { 0x1B, 0x4D, 0x01, 0x00 };
	public static final byte[] DEVICE_FONT_C = { 0x1B, 0x4D, 0x02, 0x00 };

	/** GS !, followed by the size byte. */
	public static final byte[] CHARACTER_SIZE = { 0x1D, 0x21 };

	/** ESC - n */
	public static final byte[] UNDERLINE_OFF = { 0x1B, 0x2D, 0x00 };
	public static final byte[] UNDERLINE_1DOT_THICK = { 0x1B, 0x2D, 0x01 };
	public static final byte[] UNDERLINE_2DOT_THICK = { 0x1B, 0x2D, 0x02 };
	/** ESC E n */
	public static final byte[] EMPHASIZED_OFF = { 0x1B, 0x45, 0x00 };
	public static final byte[] EMPHASIZED_ON = { 0x1B, 0x45, 0x01 };
	/** GS B n */
	public static final byte[] REVERSE_OFF = { 0x1D, 0x42, 0x00 };
	public static final byte[] REVERSE_ON = { 0x1D, 0x42, 0x01 };
	/** ESC G n */
	public static final byte[] DOUBLE_STRIKE_MODE_OFF = { 0x1B, 0x47, 0x00 };
	public static final byte[] DOUBLE_STRIKE_MODE_ON = { 0x1B, 0x47, 0x01 };

	/** GS V 66 0: feed to the cutter and cut partially. */
	public static final byte[] PARTIAL_CUT = { 0x1D, 0x56, 0x42, 0x00 };
	/** GS V 1: cut partially where the paper is. */
	public static final byte[] PARTIAL_CUT_NO_FEED = { 0x1D, 0x56, 0x01 };
	public static final byte[] SELECT_CUT_MODE_CUT_PAPER_EXECUTE_PARTIAL_CUT = { 0x1D, 0x56, 0x01 };

	/** ESC L, ESC S */
	public static final byte[] PAGE_MODE = { 0x1B, 0x4C };
	public static final byte[] STANDARD_MODE = { 0x1B, 0x53 };
	/** ESC W, followed by x, y, width and height, low byte first. */
	public static final byte[] PRINT_AREA = { 0x1B, 0x57 };
	/** ESC T n */
	public static final byte[] PRINT_DIRECION_LEFT_TO_RIGHT = { 0x1B, 0x54, 0x00 };
	public static final byte[] PRINT_DIRECION_BOTTOM_TO_TOP = { 0x1B, 0x54, 0x01 };
	public static final byte[] PRINT_DIRECION_RIGHT_TO_LEFT = { 0x1B, 0x54, 0x02 };
	public static final byte[] PRINT_DIRECION_TOP_TO_BOTTOM = { 0x1B, 0x54, 0x03 };
	/** ESC $, GS $ */
	public static final byte[] ABSOLUTE_POSITION = { 0x1B, 0x24 };
	public static final byte[] ABSOLUTE_VERTICAL_POSITION = { 0x1D, 0x24 };
	/** GS ( Q with ten parameter bytes: function, then x1, y1, x2, y2 and the line type. */
	public static final byte[] PRINT_LINE = { 0x1D, 0x28, 0x51, 0x0A, 0x00, 0x30 };
	public static final byte[] PRINT_BOX = { 0x1D, 0x28, 0x51, 0x0A, 0x00, 0x31 };

	/** GS v 0 0, followed by xL xH yL yH and the raster data. */
	public static final byte[] RASTER_BIT_IMAGE_NORMAL = { 0x1D, 0x76, 0x30, 0x00 };

	/** GS w n, GS h n */
	public static final byte[] BAR_CODE_WIDTH = { 0x1D, 0x77 };
	public static final byte[] BAR_CODE_HEIGHT = { 0x1D, 0x68 };
	/** GS H n */
	public static final byte[] HRI_CHARACTERS_NOT_PRINTED = { 0x1D, 0x48, 0x00 };
	public static final byte[] HRI_CHARACTERS_ABOVE_BAR_CODE = { 0x1D, 0x48, 0x01 };
	public static final byte[] HRI_CHARACTERS_BELOW_BAR_CODE = { 0x1D, 0x48, 0x02 };
	public static final byte[] HRI_CHARACTERS_ABOVE_AND_BELOW_BAR_CODE = { 0x1D, 0x48, 0x03 };
	/** GS k 65 */
	public static final byte[] BAR_CODE_UPC_A = { 0x1D, 0x6B, 0x41 };

	/** DLE EOT 2: bit 2 of the reply is set while the cover is open. */
	public static final byte[] REAL_TIME_OFF_LINE_STATUS = { 0x10, 0x04, 0x02 };
	/** DLE EOT 4: bits 5 and 6 of the reply are set when the paper has run out. */
	public static final byte[] REAL_TIME_PAPER_ROLL_SENSOR_STATUS = { 0x10, 0x04, 0x04 };
	/** The reply's third byte is the battery level, '0' (full) to '3' (low). */
	public static final byte[] BATTERY_STATUS = { 0x1D, 0x49, 0x60 };
	/** GS a n */
	public static final byte[] ENABLE_ASB = { 0x1D, 0x61, (byte) 0xFF };
	public static final byte[] DISABLE_ASB = { 0x1D, 0x61, 0x00 };
	/** The four status bytes of a printer with no fault. */
	public static final byte[] AUTOMATIC_STATUS_BACK_INITIAL_VALUE = { 0x10, 0x00, 0x00, 0x0F };

	/** GS I n: the reply is '_', the text, then NUL. */
	public static final byte[] PRINTER_ID_FIRMWARE_VERSION = { 0x1D, 0x49, 0x41 };
	public static final byte[] PRINTER_ID_MANUFACTURER = { 0x1D, 0x49, 0x42 };
	public static final byte[] PRINTER_ID_PRINTER_MODEL = { 0x1D, 0x49, 0x43 };

	/** ESC p m t1 t2 */
	public static final byte[] DRAWER_CONNECTOR_PIN2 = { 0x1B, 0x70, 0x00, 0x19, (byte) 0xFA };
	public static final byte[] DRAWER_CONNECTOR_PIN5 = { 0x1B, 0x70, 0x01, 0x19, (byte) 0xFA };

	/** ESC t n, with the code page numbers of ServiceManager. */
	public static final byte[] SELECT_CHARACTER_CODE_TABLE_USA = { 0x1B, 0x74, 0 };
	public static final byte[] SELECT_CHARACTER_CODE_TABLE_KATAKANA = { 0x1B, 0x74, 1 };
	public static final byte[] SELECT_CHARACTER_CODE_TABLE_850_MULTILINGUAL = { 0x1B, 0x74, 2 };
	public static final byte[] SELECT_CHARACTER_CODE_TABLE_860_PORTUGUESE = { 0x1B, 0x74, 3 };
	public static final byte[] SELECT_CHARACTER_CODE_TABLE_863_CANADIAN_FRENCH = { 0x1B, 0x74, 4 };
	public static final byte[] SELECT_CHARACTER_CODE_TABLE_865_NORDIC = { 0x1B, 0x74, 5 };
	public static final byte[] SELECT_CHARACTER_CODE_TABLE_1252_LATIN1 = { 0x1B, 0x74, 16 };
	public static final byte[] SELECT_CHARACTER_CODE_TABLE_866_CYRILLIC2 = { 0x1B, 0x74, 17 };
	public static final byte[] SELECT_CHARACTER_CODE_TABLE_852_LATIN2 = { 0x1B, 0x74, 18 };
	public static final byte[] SELECT_CHARACTER_CODE_TABLE_858_EURO = { 0x1B, 0x74, 19 };
	public static final byte[] SELECT_CHARACTER_CODE_TABLE_862_HEBREW_DOS_CODE = { 0x1B, 0x74, 21 };
	public static final byte[] SELECT_CHARACTER_CODE_TABLE_864_ARABIC = { 0x1B, 0x74, 22 };
	public static final byte[] SELECT_CHARACTER_CODE_TABLE_THAI42 = { 0x1B, 0x74, 23 };
	public static final byte[] SELECT_CHARACTER_CODE_TABLE_1253_GREEK = { 0x1B, 0x74, 24 };
	public static final byte[] SELECT_CHARACTER_CODE_TABLE_1254_TURKISH = { 0x1B, 0x74, 25 };
	public static final byte[] SELECT_CHARACTER_CODE_TABLE_1257_BALTIC = { 0x1B, 0x74, 26 };
	public static final byte[] SELECT_CHARACTER_CODE_TABLE_FARSI = { 0x1B, 0x74, 27 };
	public static final byte[] SELECT_CHARACTER_CODE_TABLE_1251_CYRILLIC = { 0x1B, 0x74, 28 };
	public static final byte[] SELECT_CHARACTER_CODE_TABLE_737_GREEK = { 0x1B, 0x74, 29 };
	public static final byte[] SELECT_CHARACTER_CODE_TABLE_775_BALTIC = { 0x1B, 0x74, 30 };
	public static final byte[] SELECT_CHARACTER_CODE_TABLE_THAI14 = { 0x1B, 0x74, 31 };
	public static final byte[] SELECT_CHARACTER_CODE_TABLE_1255_HEBREW_NEW_CODE = { 0x1B, 0x74, 33 };
	public static final byte[] SELECT_CHARACTER_CODE_TABLE_THAI11 = { 0x1B, 0x74, 34 };
	public static final byte[] SELECT_CHARACTER_CODE_TABLE_THAI18 = { 0x1B, 0x74, 35 };
	public static final byte[] SELECT_CHARACTER_CODE_TABLE_855_CYRILLIC = { 0x1B, 0x74, 36 };
	public static final byte[] SELECT_CHARACTER_CODE_TABLE_857_TURKISH = { 0x1B, 0x74, 37 };
	public static final byte[] SELECT_CHARACTER_CODE_TABLE_928_GREEK = { 0x1B, 0x74, 38 };
	public static final byte[] SELECT_CHARACTER_CODE_TABLE_THAI16 = { 0x1B, 0x74, 39 };
	public static final byte[] SELECT_CHARACTER_CODE_TABLE_1256_ARABIC = { 0x1B, 0x74, 40 };
	public static final byte[] SELECT_CHARACTER_CODE_TABLE_1258_VIETNAM = { 0x1B, 0x74, 41 };
	public static final byte[] SELECT_CHARACTER_CODE_TABLE_KHMER_CAMBODIA = { 0x1B, 0x74, 42 };
	public static final byte[] SELECT_CHARACTER_CODE_TABLE_1250_CZECH = { 0x1B, 0x74, 47 };
	public static final byte[] SELECT_CHARACTER_CODE_TABLE_TCVN_3_VIETNAMESE1 = { 0x1B, 0x74, 49 };
	public static final byte[] SELECT_CHARACTER_CODE_TABLE_TCVN_3_VIETNAMESE2 = { 0x1B, 0x74, 50 };
}
