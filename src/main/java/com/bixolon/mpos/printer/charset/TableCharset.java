package com.bixolon.mpos.printer.charset;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.util.HashMap;
import java.util.Map;

/**
 * A single-byte printer code page that the platform lacks: ASCII below 0x80 and the given table
 * for bytes 0x80 to 0xFF. A char the table lacks encodes as unmappable, so String.getBytes puts
 * '?' in its place.
 */
abstract class TableCharset extends Charset {
	private final char[] table = new char[256];
	private final Map<Character, Byte> bytes = new HashMap<Character, Byte>();

	/** high holds the chars of bytes 0x80 to 0xFF in order. */
	TableCharset(String name, String high) {
		super(name, null);
		for (int b = 0; b < 256; b++) {
			table[b] = b < 0x80 ? (char) b : high.charAt(b - 0x80);
			bytes.put(table[b], (byte) b);
		}
	}

	/** Lets one more char encode as byte b, unless the table already maps it. */
	void alias(char c, int b) {
		if (!bytes.containsKey(c))
			bytes.put(c, (byte) b);
	}

	@Override
	public boolean contains(Charset cs) {
		return cs.name().equals(name()) || cs.name().equals("US-ASCII");
	}

	@Override
	public CharsetDecoder newDecoder() {
		return new CharsetDecoder(this, 1f, 1f) {
			@Override
			protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out) {
				while (in.hasRemaining()) {
					if (!out.hasRemaining())
						return CoderResult.OVERFLOW;
					out.put(table[in.get() & 0xFF]);
				}
				return CoderResult.UNDERFLOW;
			}
		};
	}

	@Override
	public CharsetEncoder newEncoder() {
		return new CharsetEncoder(this, 1f, 1f) {
			@Override
			protected CoderResult encodeLoop(CharBuffer in, ByteBuffer out) {
				while (in.hasRemaining()) {
					Byte b = bytes.get(in.get(in.position()));
					if (b == null)
						return CoderResult.unmappableForLength(1);
					if (!out.hasRemaining())
						return CoderResult.OVERFLOW;
					out.put(b);
					in.get();
				}
				return CoderResult.UNDERFLOW;
			}
		};
	}
}
