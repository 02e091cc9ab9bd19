package com.bixolon.mpos.printer.charset;

/** Code page Cp864: the platform's IBM864 table. */
public class Cp864 extends JdkCharset {
	public Cp864() {
		super("Cp864", "IBM864");
	}
}
