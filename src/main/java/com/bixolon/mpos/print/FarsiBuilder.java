package com.bixolon.mpos.print;

public class FarsiBuilder {
	public static byte[] UnicodeToIran(String text) {
		throw new UnsupportedOperationException("Text in every code page: the Farsi and Khmer tables and the Farsi text builders");
	}
}
