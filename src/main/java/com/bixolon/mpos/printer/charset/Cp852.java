package com.bixolon.mpos.printer.charset;

/** Code page Cp852: the platform's IBM852 table. */
public class Cp852 extends JdkCharset {
	public Cp852() {
		super("Cp852", "IBM852");
	}
}
