package com.bixolon.mpos.printer.charset;

/** Code page Thai18: the platform's TIS-620 table. */
public class Thai18 extends JdkCharset {
	public Thai18() {
		super("Thai18", "TIS-620");
	}
}
