package com.bixolon.mpos.printer.charset;

/** Code page Windows1258: the platform's windows-1258 table. */
public class Windows1258 extends JdkCharset {
	public Windows1258() {
		super("Windows1258", "windows-1258");
	}
}
