package com.bixolon.mpos.printer.charset;

/** Code page Cp862: the platform's IBM862 table. */
public class Cp862 extends JdkCharset {
	public Cp862() {
		super("Cp862", "IBM862");
	}
}
