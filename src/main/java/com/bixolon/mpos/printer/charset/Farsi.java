package com.bixolon.mpos.printer.charset;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

public class Farsi extends Charset {
	public Farsi() {
		super("Farsi", null);
	}

	@Override
	public boolean contains(Charset cs) {
		throw new UnsupportedOperationException("Text in every code page: the Farsi and Khmer tables and the Farsi text builders");
	}

	@Override
	public CharsetDecoder newDecoder() {
		throw new UnsupportedOperationException("Text in every code page: the Farsi and Khmer tables and the Farsi text builders");
	}

	@Override
	public CharsetEncoder newEncoder() {
		throw new UnsupportedOperationException("Text in every code page: the Farsi and Khmer tables and the Farsi text builders");
	}
}
