package com.bixolon.mpos.utility;

/**
 * Device ids of the hub's slots, as the strings the controllers parse.
 */
public class Devices {
	/** The receipt printer. */
	public static final String[] DEVICE_10 = { "10" };
	/** The hub itself, for configuration. */
	public static final String[] DEVICE_255 = { "255" };
}
