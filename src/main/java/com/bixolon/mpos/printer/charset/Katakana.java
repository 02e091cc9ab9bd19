package com.bixolon.mpos.printer.charset;

/** Code page Katakana: the platform's JIS_X0201 table. */
public class Katakana extends JdkCharset {
	public Katakana() {
		super("Katakana", "JIS_X0201");
	}
}
