package com.bixolon.mpos.printer.charset;

/** Code page Cp737: the platform's x-IBM737 table. */
public class Cp737 extends JdkCharset {
	public Cp737() {
		super("Cp737", "x-IBM737");
	}
}
