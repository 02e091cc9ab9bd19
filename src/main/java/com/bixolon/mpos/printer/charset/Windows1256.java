package com.bixolon.mpos.printer.charset;

/** Code page Windows1256: the platform's windows-1256 table. */
public class Windows1256 extends JdkCharset {
	public Windows1256() {
		super("Windows1256", "windows-1256");
	}
}
