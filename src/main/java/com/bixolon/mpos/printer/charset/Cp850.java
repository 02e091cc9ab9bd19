package com.bixolon.mpos.printer.charset;

/** Code page Cp850: the platform's IBM850 table. */
public class Cp850 extends JdkCharset {
	public Cp850() {
		super("Cp850", "IBM850");
	}
}
