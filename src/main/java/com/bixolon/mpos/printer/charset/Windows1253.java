package com.bixolon.mpos.printer.charset;

/** Code page Windows1253: the platform's windows-1253 table. */
public class Windows1253 extends JdkCharset {
	public Windows1253() {
		super("Windows1253", "windows-1253");
	}
}
