package com.bixolon.mpos.printer.charset;

/** Code page Windows1251: the platform's windows-1251 table. */
public class Windows1251 extends JdkCharset {
	public Windows1251() {
		super("Windows1251", "windows-1251");
	}
}
