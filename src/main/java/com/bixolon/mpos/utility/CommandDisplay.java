package com.bixolon.mpos.utility;

/**
 * Commands of the customer display (BCD).
 */
public class CommandDisplay {
	public static final byte[] CLEAR_DISPLAY = { 0x0C };
	public static final byte[] LINE_FEED = { 0x0A };
	public static final byte[] MOVE_CURSOR_TO_LEFT_MOST = { 0x0D };
	/** + text, ended by a carriage return. */
	public static final byte[] WRITE_STRING_TO_UPPER_LINE = { 0x1B, 0x51, 0x41 };
	public static final byte[] WRITE_STRING_TO_LOWER_LINE = { 0x1B, 0x51, 0x42 };

	/** + register + width in bytes + height + one bit per dot. */
	public static final byte[] BCD_IMAGE_STORE = { 0x1F, 0x49, 0x53 };
	/** + register. */
	public static final byte[] BCD_IMAGE_REMOVE = { 0x1F, 0x49, 0x44 };
	/** + register; the same length as BCD_IMAGE_REMOVE. */
	public static final byte[] BCD_IMAGE_REMOVE_ALL = { 0x1F, 0x49, 0x43 };
	/** + register + x + y. */
	public static final byte[] BCD_IMAGE_DISPLAY = { 0x1F, 0x49, 0x50 };
}
