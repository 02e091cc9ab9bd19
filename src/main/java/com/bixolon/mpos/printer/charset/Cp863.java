package com.bixolon.mpos.printer.charset;

/** Code page Cp863: the platform's IBM863 table. */
public class Cp863 extends JdkCharset {
	public Cp863() {
		super("Cp863", "IBM863");
	}
}
