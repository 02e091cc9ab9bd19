package com.bixolon.mpos.printer.charset;

/** Code page Windows1250: the platform's windows-1250 table. */
public class Windows1250 extends JdkCharset {
	public Windows1250() {
		super("Windows1250", "windows-1250");
	}
}
