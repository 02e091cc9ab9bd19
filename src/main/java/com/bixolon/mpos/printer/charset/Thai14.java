package com.bixolon.mpos.printer.charset;

/** Code page Thai14: the platform's TIS-620 table. */
public class Thai14 extends JdkCharset {
	public Thai14() {
		super("Thai14", "TIS-620");
	}
}
