package com.bixolon.mpos.printer.charset;

/** Code page Windows1254: the platform's windows-1254 table. */
public class Windows1254 extends JdkCharset {
	public Windows1254() {
		super("Windows1254", "windows-1254");
	}
}
