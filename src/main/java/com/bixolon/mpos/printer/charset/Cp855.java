package com.bixolon.mpos.printer.charset;

/** Code page Cp855: the platform's IBM855 table. */
public class Cp855 extends JdkCharset {
	public Cp855() {
		super("Cp855", "IBM855");
	}
}
