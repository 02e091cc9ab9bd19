package com.bixolon.mpos.printer.charset;

/** Code page Cp858: the platform's IBM00858 table. */
public class Cp858 extends JdkCharset {
	public Cp858() {
		super("Cp858", "IBM00858");
	}
}
