/*
 * Tests the MPosIcKICC, MPosIcKSNET and MPosIcNICE readers, each reached as device 10 through an
 * open receipt printer. A job test opens the printer, then the reader, arranges the hub's PnP
 * reply, and checks directIO. It then runs jobs and inspects the newest reader frame standIn
 * received for its framing. Flags on standIn.icReader (fallback, nak, noAnswer, integrityResult,
 * waitForCard) steer the replies. NICE's key derivations are checked against a local SEED
 * encryption from Bouncy Castle. Its cancel path is run from a second thread while a transaction
 * waits for a card.
 */
package com.bixolon.mpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.bixolon.mpos.connectivity.ConnectivityManager;
import com.bixolon.mpos.utility.Command;

import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import standin.HubStandIn;

/** The IC card readers (KICC, KSNET, NICE) behind the receipt printer, against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IcReaderTest extends StandInSupport {

	/**
	 * This uses the platform default charset; every text passed here is ASCII.
	 */
	private static byte[] a(String text) {
		return text.getBytes();
	}

	/**
	 * Encrypts one 16-byte block under a 16-byte key, giving expected values computed apart from
	 * the library.
	 */
	private static byte[] seed(byte[] key, byte[] plain) {
		SEEDEngine engine = new SEEDEngine();
		engine.init(true, new KeyParameter(key));
		byte[] out = new byte[16];
		engine.processBlock(plain, 0, out, 0);
		return out;
	}

	/** The hub's PnP reply (device 10 attached) when the readers ask for it and nothing else answered. */
	private void answerPnp() {
		// physicallyConnectedListCNT is static; when a device is already counted, no reply is
		// pushed.
		if (ConnectivityManager.physicallyConnectedListCNT != 0) return;
		// Polls every 100 ms, up to 100 times (about 10 s), for a PNP_DISABLE frame to id 0. It
		// then waits 300 ms and pushes device list {10} on id 0, unless a device was connected in
		// the meantime.
		Thread thread = new Thread(() -> {
			try {
				for (int i = 0; i < 100; i++) {
					Thread.sleep(100);
					for (HubStandIn.Frame frame : standIn.frames()) {
						if (frame.id == 0 && Arrays.equals(frame.payload, Command.PNP_DISABLE)) {
							Thread.sleep(300);
							if (ConnectivityManager.physicallyConnectedListCNT == 0) standIn.push(0, new byte[] { 10 });
							// Returning after the first match pushes at most one reply.
							return;
						}
					}
				}
			} catch (InterruptedException e) {
				// test over
			}
		});
		// As a daemon, a watcher that never sees PNP_DISABLE does not hold the JVM open.
		thread.setDaemon(true);
		thread.start();
	}

	/** The last reader frame (1F 54 00 ...) the device got. */
	private byte[] lastIc() {
		List<HubStandIn.Frame> frames = standIn.frames();
		// Scanning backwards makes the newest matching frame win.
		for (int i = frames.size() - 1; i >= 0; i--) {
			byte[] p = frames.get(i).payload;
			// The 1F 54 00 prefix and the length check skip other traffic to id 10, such as
			// directIO's 1B 40.
			if (frames.get(i).id == 10 && p.length > 5 && p[0] == 0x1F && p[1] == 0x54 && p[2] == 0) return p;
		}
		return new byte[0];
	}

	private void directIOReaches(MPosControllerDevices reader) throws InterruptedException {
		// Clearing first means received(10, 2) sees only this write.
		standIn.clear();
		assertEquals(0, reader.directIO(new byte[] { 0x1B, 0x40 }));
		assertArrayEquals(new byte[] { 0x1B, 0x40 }, received(10, 2));
	}

	@Test
	public void seedMatchesRfc4269ThroughNice() {
		// Each row is key, plaintext and expected ciphertext in hex; v[0] is passed as the key.
		String[][] vectors = {
				{ "00000000000000000000000000000000", "000102030405060708090A0B0C0D0E0F", "5EBAC6E0054E166819AFF1CC6D346CDB" },
				{ "000102030405060708090A0B0C0D0E0F", "00000000000000000000000000000000", "C11F22F20140505084483597E4370F43" },
				{ "4706480851E61BE85D74BFB3FD956185", "83A2F8A288641FB9A4E9A5CC2F131C7D", "EE54D13EBCAE706D226BC3142CD40D4A" },
				{ "28DBC3BC49FFD87DCFA509B11D422BE7", "B41E6BE2EBA84A148E2EED84593C5EC7", "9B9B7BFCD1813CB95D0B3618F40F5122" } };
		MPosIcNICE nice = new MPosIcNICE();
		for (String[] v : vectors) {
			byte[] plain = HubStandIn.hex(v[1]);
			// the block is RND_R2[0..4] RND_P2[4..8] RND_R2[4..8] RND_P2[0..4]
			byte[] r2 = concat(Arrays.copyOfRange(plain, 0, 4), Arrays.copyOfRange(plain, 8, 12));
			// And p2 = plain[12..16] + plain[4..8], so the library reassembles exactly plain.
			byte[] p2 = concat(Arrays.copyOfRange(plain, 12, 16), Arrays.copyOfRange(plain, 4, 8));
			byte[] ask = new byte[16];
			assertEquals(0, nice.createAuthenticationSessionKey(p2, r2, HubStandIn.hex(v[0]), ask));
			assertArrayEquals(HubStandIn.hex(v[2]), ask);
		}
		// A 7-byte p2 is refused with 1004.
		assertEquals(1004, nice.createAuthenticationSessionKey(new byte[7], new byte[8], new byte[16], new byte[16]));
	}

	@Test
	public void kiccJobsNakAndTimeout() throws Exception {
		// The printer is opened first and closed last, since the reader's frames go through its
		// link.
		MPosControllerPrinter printer = openPrinter();
		MPosIcKICC kicc = opened(new MPosIcKICC());
		kicc.addStatusUpdateListener(this::statusUpdate);
		// The watcher is armed before openService so it is already polling when PNP_DISABLE goes
		// out.
		answerPnp();
		assertEquals(0, kicc.openService(context));
		expectStatus(2001);
		directIOReaches(kicc);

		byte[] response = new byte[1024];
		assertEquals(0, kicc.getDeviceInformation(response));
		byte[] frame = lastIc();
		// header with little-endian length, STX, inner length 6, count, FB 11, node 40, ETX, CRC
		assertEquals(15, frame.length);
		assertArrayEquals(new byte[] { 0x1F, 0x54, 0x00, 10, 0, 0x02, 0, 6 }, Arrays.copyOf(frame, 8));
		// Byte 8, the count, is left out of both checks.
		assertArrayEquals(new byte[] { (byte) 0xFB, 0x11, 0x40, 0x03 }, Arrays.copyOfRange(frame, 9, 13));
		// trim() drops the zero bytes after the reply, since String.trim removes every char up to
		// a space.
		assertEquals(standIn.icReader.readerInfo, new String(response).trim());

		assertEquals(0, kicc.secondGenerate(a("01"), response));
		assertEquals("0001", new String(response, 0, 4));

		// An empty first argument is refused with 1004.
		assertEquals(1004, kicc.creditTransaction("", "0", "00000000001000", "000000000", "00000000", "1", "0", "0",
				"0000000000000000", 10, response));
		standIn.icReader.fallback = true;
		assertEquals(0, kicc.creditTransaction("1", "0", "00000000001000", "000000091", "00000000", "1", "0", "0",
				"STAFF00000000001", 10, response));
		// Byte 11 differs per job: 0x20 for credit here, 0x50 for cancel below.
		assertEquals(0x20, lastIc()[11]);
		assertEquals("FB100000000000100000000009", new String(response, 0, 26));
		// The buffer is cleared because trim() only removes trailing zeros, not an older, longer
		// reply.
		Arrays.fill(response, (byte) 0);
		assertEquals(0, kicc.fallbackTransaction(response));
		assertEquals("00FALLBACK", new String(response).trim());

		assertEquals(0, kicc.checkIntegrity(response));
		assertEquals("00", new String(response, 0, 2));
		assertEquals(0, kicc.cancelTransaction(response));
		assertEquals(0x50, lastIc()[11]);

		standIn.icReader.nak = true;
		// A NAK from the reader returns 1004.
		assertEquals(1004, kicc.getDeviceInformation(response));
		// nak is cleared before noAnswer is set, so each case is tested alone.
		standIn.icReader.nak = false;
		standIn.icReader.noAnswer = true;
		// No reply at all returns 1017.
		assertEquals(1017, kicc.checkIntegrity(response));

		assertEquals(0, kicc.closeService(0));
		expectStatus(2000);
		printer.closeService(0);
	}

	@Test
	public void ksnetJobsAndCardEvents() throws Exception {
		MPosControllerPrinter printer = openPrinter();
		MPosIcKSNET ksnet = opened(new MPosIcKSNET());
		ksnet.addStatusUpdateListener(this::statusUpdate);
		answerPnp();
		assertEquals(0, ksnet.openService(context));
		expectStatus(2001);
		directIOReaches(ksnet);

		byte[] response = new byte[2048];
		int[] size = new int[1];
		// size[] receives the reply length from the jobs that take it.
		assertEquals(0, ksnet.getDeviceInformation(a("01"), response));
		// header, STX, length 5 (high first), C0, data, ETX, LRC
		byte[] frame = lastIc();
		assertArrayEquals(new byte[] { 0x1F, 0x54, 0x00, 9, 0, 0x02, 0, 5, (byte) 0xC0, '0', '1', '1', 0x03 },
				Arrays.copyOf(frame, 13));
		// The LRC XORs from the length through ETX, leaving out STX. Here that is 0x05 ^ 0xC0 =
		// 0xC5, ^ '0' = 0xF5, ^ '1' = 0xC4, ^ '1' = 0xF5, ^ 0x03 = 0xF6. & 0xff undoes byte sign
		// extension.
		assertEquals(0x05 ^ 0xC0 ^ '0' ^ '1' ^ '1' ^ 0x03, frame[13] & 0xff);
		assertEquals(standIn.icReader.readerInfo, new String(response).trim());

		Arrays.fill(response, (byte) 0);
		assertEquals(0, ksnet.creditTransaction(a("SIGNED000001"), a("171218001"), 10, response, size));
		// 25 chars: "00", the 12-char and 9-char arguments echoed back, then "10".
		assertEquals("00SIGNED00000117121800110", new String(response, 0, size[0]));
		Arrays.fill(response, (byte) 0);
		assertEquals(0, ksnet.secondGenerate(a("PRODUCT00001"), a("171218001"), a("00"), a("001"), a("T1"), response));
		// Byte 8 is the command byte: C3 here, C0 for device information.
		assertEquals((byte) 0xC3, lastIc()[8]);
		assertEquals("00PRODUCT0000117121800100001T1", new String(response).trim());
		Arrays.fill(response, (byte) 0);
		assertEquals(0, ksnet.checkIntegrity(a("PRODUCT000000001"), response));
		assertEquals("00S", new String(response).trim());
		// a failed first step ('K') keeps its result code
		standIn.icReader.integrityResult = "01";
		Arrays.fill(response, (byte) 0);
		assertEquals(0, ksnet.checkIntegrity(a("PRODUCT000000001"), response));
		assertEquals("01K", new String(response).trim());
		standIn.icReader.integrityResult = "00";
		Arrays.fill(response, (byte) 0);
		assertEquals(0, ksnet.fallbackTransaction(a("CAT000000001"), 0x0102, 10, response, size));
		assertEquals((byte) 0xC5, lastIc()[8]);
		assertEquals(25, size[0]);
		Arrays.fill(response, (byte) 0);
		assertEquals(0, ksnet.cancelTransaction(response));
		// 11 bytes are header 5, STX, two length bytes, command, ETX and LRC, so cancel carries no
		// data.
		assertEquals(9 + 2, lastIc().length);
		assertEquals("00", new String(response).trim());

		// a detection frame that is neither INS nor DEL leaves the next one readable
		standIn.push(10, HubStandIn.hex("1F54000900020005D64552520395"));
		standIn.icReader.pushCardInserted(standIn);
		// Insertion raises 1003 and removal raises 1002.
		expectStatus(1003);
		standIn.icReader.pushCardRemoved(standIn);
		expectStatus(1002);

		assertEquals(0, ksnet.closeService(0));
		expectStatus(2000);
		printer.closeService(0);
	}

	@Test
	public void niceJobsCardEventAndCancelDuringCredit() throws Exception {
		MPosControllerPrinter printer = openPrinter();
		MPosIcNICE nice = opened(new MPosIcNICE());
		nice.addStatusUpdateListener(this::statusUpdate);
		answerPnp();
		assertEquals(0, nice.openService(context));
		expectStatus(2001);
		directIOReaches(nice);

		byte[] result = new byte[512];
		assertEquals(0, nice.getSystemInformation(result));
		// header, STX, command 31, BCD length 0000, LRC
		assertArrayEquals(new byte[] { 0x1F, 0x54, 0x00, 5, 0, 0x02, 0x31, 0, 0, 0x02 ^ 0x31 }, lastIc());
		assertEquals(standIn.icReader.readerInfo, new String(result).trim());

		// reset(10) is refused with 1004, while reset(1) sends command 32, BCD length 0001 and the
		// data byte 1.
		assertEquals(1004, nice.reset(10));
		assertEquals(0, nice.reset(1));
		assertArrayEquals(new byte[] { 0x02, 0x32, 0, 1, 1 }, Arrays.copyOfRange(lastIc(), 5, 10));

		byte[] key = a("KEYINFO-12345678901234567890");
		Arrays.fill(result, (byte) 0);
		assertEquals(0, nice.DIKDownload(key, result));
		// The key is 28 bytes ("KEYINFO-" plus 20 digits), sent as the BCD length 00 28.
		assertArrayEquals(new byte[] { 0x02, 0x3D, 0, 0x28 }, Arrays.copyOfRange(lastIc(), 5, 9));
		assertArrayEquals(key, Arrays.copyOf(result, key.length));

		// mutual certification: P1 -> RND_R1, the message session key, P2 -> RND_R2, the encrypted RND, F1
		byte[] rnd = new byte[8];
		assertEquals(0, nice.createMessageSessionKey(a("P1P1P1P1"), rnd));
		// The data after the length starts with F1 and carries P1 unchanged.
		assertArrayEquals(a("F1P1P1P1P1"), Arrays.copyOfRange(lastIc(), 9, 19));
		assertArrayEquals(standIn.icReader.random, rnd);
		byte[] p = a("ABCDEFGH"), tmk = a("0123456789ABCDEF"), msk = new byte[16];
		// Computed locally; the expected value encrypts R1[0..4] + "EFGHABCD" + R1[4..8] under
		// tmk, since P[4..8] + P[0..4] of "ABCDEFGH" is "EFGHABCD".
		assertEquals(0, nice.createMessageSessionKey2(p, rnd, tmk, msk));
		// R1[0..4] P1[4..8] P1[0..4] R1[4..8]
		assertArrayEquals(seed(tmk, concat(Arrays.copyOf(rnd, 4), a("EFGHABCD"), Arrays.copyOfRange(rnd, 4, 8))), msk);
		assertEquals(0, nice.initializeCertification(a("P2P2P2P2"), rnd));
		assertArrayEquals(standIn.icReader.random, rnd);
		byte[] f2 = new byte[16], r2 = a("rstuvwxy");
		assertEquals(0, nice.createEncryptedRND(p, r2, tmk, f2));
		// The block is P[0..4] R2[4..8] P[4..8] R2[0..4]: "ABCD" + "vwxy" + "EFGH" + "rstu".
		assertArrayEquals(seed(tmk, a("ABCDvwxyEFGHrstu")), f2);
		byte[] f1 = new byte[16];
		assertEquals(0, nice.completeCertification(f2, f1));
		assertEquals("OK", new String(f1).trim());

		Arrays.fill(result, (byte) 0);
		assertEquals(0, nice.safeCardKeySync(a("SYNC"), result));
		assertEquals("SYNC", new String(result).trim());
		assertEquals(0, nice.safeCardKeyDownload(a("LOCALKEY")));
		// In NICE frames, byte 6 is the command byte: 6B here, A1 for integrity, 40 for cancel.
		assertEquals(0x6B, lastIc()[6]);
		Arrays.fill(result, (byte) 0);
		assertEquals(0, nice.creditTransaction(a("05CREDIT"), result));
		assertArrayEquals(a("05CREDIT"), Arrays.copyOf(result, 8));
		// Byte 8 stays zero, so nothing is written past the 8-byte reply.
		assertEquals(0, result[8]);
		Arrays.fill(result, (byte) 0);
		assertEquals(0, nice.secondGenerate(a("2NDGEN"), result));
		assertEquals("2NDGEN", new String(result).trim());
		assertEquals(0, nice.checkIntegrity(result));
		assertEquals((byte) 0xA1, lastIc()[6]);
		Arrays.fill(result, (byte) 0);
		assertEquals(0, nice.fallbackTransaction(a("05SWIPE"), result));
		assertEquals("05SWIPE", new String(result).trim());
		assertEquals(0, nice.cancelTransaction(result));
		assertEquals(0x40, lastIc()[6]);

		standIn.icReader.pushCardInserted(standIn);
		expectStatus(1003);

		// a credit transaction waiting for the card, cancelled from another thread
		standIn.icReader.waitForCard = true;
		// -1 marks "not yet returned"; the worker thread sets the real value.
		AtomicLong credit = new AtomicLong(-1);
		byte[] creditResult = new byte[64];
		Thread waiting = new Thread(() -> credit.set(nice.creditTransaction(a("05WAIT"), creditResult)));
		waiting.start();
		// Waits up to 5 s for the credit command 6C to go out, then 200 ms more so the job is
		// inside its wait.
		for (int i = 0; i < 50 && lastIc()[6] != 0x6C; i++) Thread.sleep(100);
		Thread.sleep(200);
		long cancel = nice.cancelTransaction(result);
		waiting.join(10000);
		// The waiting credit returns standIn's cancelledCode and also writes it as the first
		// result byte.
		assertEquals(standIn.icReader.cancelledCode, credit.get());
		assertEquals(standIn.icReader.cancelledCode, creditResult[0]);
		assertEquals(0, cancel);
		// a fallback waiting for the card, cancelled; the next command reads its own reply
		Thread swiping = new Thread(() -> nice.fallbackTransaction(a("05WAIT"), new byte[64]));
		swiping.start();
		// 6E is the fallback command; the same wait-then-cancel pattern follows.
		for (int i = 0; i < 50 && lastIc()[6] != 0x6E; i++) Thread.sleep(100);
		Thread.sleep(200);
		assertEquals(0, nice.cancelTransaction(result));
		swiping.join(10000);
		Arrays.fill(result, (byte) 0);
		// secondGenerate must return its own reply and not a leftover from the cancelled fallback.
		assertEquals(0, nice.secondGenerate(a("AFTER"), result));
		assertEquals("AFTER", new String(result).trim());

		assertEquals(0, nice.closeService(0));
		expectStatus(2000);
		printer.closeService(0);
	}
}
