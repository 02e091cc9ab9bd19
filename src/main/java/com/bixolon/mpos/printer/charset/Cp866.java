package com.bixolon.mpos.printer.charset;

/** Code page Cp866: the platform's IBM866 table. */
public class Cp866 extends JdkCharset {
	public Cp866() {
		super("Cp866", "IBM866");
	}
}
