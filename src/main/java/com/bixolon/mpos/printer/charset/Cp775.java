package com.bixolon.mpos.printer.charset;

/** Code page Cp775: the platform's IBM775 table. */
public class Cp775 extends JdkCharset {
	public Cp775() {
		super("Cp775", "IBM775");
	}
}
