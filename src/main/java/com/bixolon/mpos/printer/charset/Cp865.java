package com.bixolon.mpos.printer.charset;

/** Code page Cp865: the platform's IBM865 table. */
public class Cp865 extends JdkCharset {
	public Cp865() {
		super("Cp865", "IBM865");
	}
}
