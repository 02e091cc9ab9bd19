package com.bixolon.mpos.printer.charset;

/** Code page Windows1257: the platform's windows-1257 table. */
public class Windows1257 extends JdkCharset {
	public Windows1257() {
		super("Windows1257", "windows-1257");
	}
}
