package com.bixolon.mpos.utility;

import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * The SEED block cipher (RFC 4269), one 16-byte block at a time, done by BouncyCastle's
 * SEEDEngine. SEEDEngine derives its round keys itself, so the roundKey array that callers pass
 * from SeedRoundKey to SeedEncrypt carries the 16-byte user key in its first four words.
 */
public class SeedEncryption {
	public static void SeedRoundKey(int[] roundKey, byte[] userKey) {
		for (int i = 0; i < 4; i++) {
			roundKey[i] = ((userKey[4 * i] & 0xff) << 24) | ((userKey[4 * i + 1] & 0xff) << 16)
					| ((userKey[4 * i + 2] & 0xff) << 8) | (userKey[4 * i + 3] & 0xff);
		}
	}

	public static void SeedEncrypt(byte[] in, int[] roundKey, byte[] out) {
		byte[] key = new byte[16];
		for (int i = 0; i < 16; i++) {
			key[i] = (byte) (roundKey[i / 4] >>> (24 - 8 * (i % 4)));
		}
		SEEDEngine engine = new SEEDEngine();
		engine.init(true, new KeyParameter(key));
		engine.processBlock(in, 0, out, 0);
	}
}
