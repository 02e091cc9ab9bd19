package com.bixolon.mpos.printer.charset;

/** Code page Cp857: the platform's IBM857 table. */
public class Cp857 extends JdkCharset {
	public Cp857() {
		super("Cp857", "IBM857");
	}
}
