package com.bixolon.mpos.printer.charset;

/** Code page Thai42: the platform's TIS-620 table. */
public class Thai42 extends JdkCharset {
	public Thai42() {
		super("Thai42", "TIS-620");
	}
}
