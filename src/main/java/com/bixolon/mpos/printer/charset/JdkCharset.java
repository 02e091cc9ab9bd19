package com.bixolon.mpos.printer.charset;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

/**
 * A printer code page whose table the platform has: encoding and decoding are handed on to the
 * platform's charset of the given name.
 */
abstract class JdkCharset extends Charset {
	private final Charset table;

	JdkCharset(String name, String tableName) {
		super(name, null);
		table = Charset.forName(tableName);
	}

	@Override
	public boolean contains(Charset cs) {
		return table.contains(cs);
	}

	@Override
	public CharsetDecoder newDecoder() {
		return table.newDecoder();
	}

	@Override
	public CharsetEncoder newEncoder() {
		return table.newEncoder();
	}
}
