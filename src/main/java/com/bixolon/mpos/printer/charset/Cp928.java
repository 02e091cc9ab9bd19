package com.bixolon.mpos.printer.charset;

/** Code page Cp928: the platform's ISO-8859-7 table. */
public class Cp928 extends JdkCharset {
	public Cp928() {
		super("Cp928", "ISO-8859-7");
	}
}
