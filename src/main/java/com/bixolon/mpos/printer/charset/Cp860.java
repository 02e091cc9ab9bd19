package com.bixolon.mpos.printer.charset;

/** Code page Cp860: the platform's IBM860 table. */
public class Cp860 extends JdkCharset {
	public Cp860() {
		super("Cp860", "IBM860");
	}
}
