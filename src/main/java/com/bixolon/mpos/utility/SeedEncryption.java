package com.bixolon.mpos.utility;

public class SeedEncryption {
	public static void SeedRoundKey(int[] roundKey, byte[] userKey) {
		throw new UnsupportedOperationException("IC card readers: MPosIcKICC, MPosIcKSNET, MPosIcNICE and the SEED cipher");
	}

	public static void SeedEncrypt(byte[] in, int[] roundKey, byte[] out) {
		throw new UnsupportedOperationException("IC card readers: MPosIcKICC, MPosIcKSNET, MPosIcNICE and the SEED cipher");
	}
}
