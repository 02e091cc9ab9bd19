package com.bixolon.mpos.printer.charset;

/** Code page Thai16: the platform's TIS-620 table. */
public class Thai16 extends JdkCharset {
	public Thai16() {
		super("Thai16", "TIS-620");
	}
}
