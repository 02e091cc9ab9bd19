package com.bixolon.mpos.utility;

/**
 * Commands of the hub (device 0 and 255). Every frame in command mode 0 starts with HEADER, then
 * the device id, a two-byte big-endian length and the payload. Single-byte hub opcodes lie in
 * 0x02-0x2F or 0x40-0x7F, the ranges directIO routes to the hub.
 */
public class Command {
	/** Frame header: three bytes that start every frame in command mode 0. */
	public static final byte[] HEADER = { (byte) 0xA5, (byte) 0x5A, (byte) 0xC3 };

	/** + device id + read mode (0 off, 1 on, 2 once). */
	public static final byte[] READ_DEVICE_INFO = { 0x10 };
	/** + device id: opens a transaction (page) for that device. */
	public static final byte[] START_PAGE = { 0x11 };
	/** + device id: closes the transaction and lets the device print. */
	public static final byte[] FINISH_PAGE = { 0x12 };

	public static final byte[] PNP_ENABLE = { 0x20 };
	/** Also asks the hub for the list of attached device ids. */
	public static final byte[] PNP_DISABLE = { 0x21 };
	/** + device id. */
	public static final byte[] GET_CUSTOM_DEVICE = { 0x22 };
	/** + device id + vendor id (2) + product id (2). */
	public static final byte[] ADD_CUSTOM_DEVICE = { 0x23 };
	/** + device id + vendor id (2) + product id (2). */
	public static final byte[] DEL_CUSTOM_DEVICE = { 0x24 };
	public static final byte[] RE_INIT_CUSTOM_DEVICE = { 0x25 };
	public static final byte[] LIST_USB_ID = { 0x26 };
	/** + index in the USB id list. */
	public static final byte[] FIND_DEVICE_MATCH_USB_VID_PID = { 0x27 };
	/** The reply starts with the same byte. */
	public static final byte[] MPOS_ID_FIRMWARE_VERSION = { 0x28 };
	/** + device id + baud rate, data bits, stop bits, parity, flow control. */
	public static final byte[] SET_SERIAL_CONFIG_FLOW = { 0x29 };
	/** + device id. */
	public static final byte[] GET_SERIAL_CONFIG_FLOW = { 0x2A };
	public static final byte[] PRINTER_READ_SERIAL_NUMBER = { 0x2B };
	/** + device id: the hub passes the following raw bytes to that device. */
	public static final byte[] PRINTER_BYPASS_ON = { 0x2C };
	public static final byte[] PRINTER_BYPASS_OFF = { 0x2D };

	/** First bytes of a firmware file in block (FLS) format. */
	public static final byte[] HEADER_FW = { 'M', 'P', 'F', 'W', '1' };
	/** First bytes of a firmware file in BFS format. */
	public static final byte[] HEADER_FW_BFS = { 'M', 'P', 'B', 'F', 'S' };
}
