package com.bixolon.mpos.printer.charset;

/** Code page Windows1255: the platform's windows-1255 table. */
public class Windows1255 extends JdkCharset {
	public Windows1255() {
		super("Windows1255", "windows-1255");
	}
}
