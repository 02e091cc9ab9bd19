package com.bixolon.mpos.printer.charset;

/** Code page Cp437: the platform's IBM437 table. */
public class Cp437 extends JdkCharset {
	public Cp437() {
		super("Cp437", "IBM437");
	}
}
