package com.bixolon.mpos.printer.charset;

/** Code page Thai11: the platform's TIS-620 table. */
public class Thai11 extends JdkCharset {
	public Thai11() {
		super("Thai11", "TIS-620");
	}
}
