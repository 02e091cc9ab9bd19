package com.bixolon.mpos.printer.charset;

/** Code page Windows1252: the platform's windows-1252 table. */
public class Windows1252 extends JdkCharset {
	public Windows1252() {
		super("Windows1252", "windows-1252");
	}
}
