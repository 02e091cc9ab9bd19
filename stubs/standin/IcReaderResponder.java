package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The part of the device stand-in for the IC card readers, whose frames travel through device 10 behind the header 1F 54 00.
 * It tells the reader by its frame and answers in that reader's format:
 * KICC: STX, length (2, high first), count, CMD FB, group 11, node, data, ETX, CRC (2);
 * KSNET: STX, length (2, high first), command | 0x10, data, ETX, LRC;
 * NICE: STX, command, BCD length (2), data (result code first), LRC.
 */
public class IcReaderResponder implements Responder {
	/** Answers every reader command with NAK (0x15). */
	public boolean nak;
	/** Leaves every reader command unanswered. */
	public boolean noAnswer;
	/** A KICC credit transaction asks for the fallback, whose result follows a second later. */
	public boolean fallback;
	/** A NICE credit or fallback transaction waits for a card, until a cancel arrives. */
	public boolean waitForCard;
	/** Result code a NICE credit or fallback transaction ends with when it is cancelled. */
	public int cancelledCode = 0x01;
	/** Result code of the KSNET integrity check, at each of its two steps. */
	public String integrityResult = "00";
	/** What the reader tells about itself. */
	public String readerInfo = "STANDIN-IC V1.00";
	/** The reader's random number in the NICE mutual certification. */
	public byte[] random = { 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88 };

	/** The NICE command waiting for a card, 0 when none. */
	private int pending;

	@Override
	public boolean respond(HubStandIn hub, int id, byte[] payload, boolean framed) {
		if (id != 10 || payload.length < 9 || payload[0] != 0x1F || payload[1] != 0x54 || payload[2] != 0x00) return false;
		if (noAnswer) return true;
		if (nak) {
			hub.push(10, new byte[] { 0x1F, 0x54, 0x00, 1, 0, 0x15 });
			return true;
		}
		int length = u(payload[6]) * 256 + u(payload[7]);
		if (payload.length >= 15 && u(payload[9]) == 0xFB && u(payload[10]) == 0x11) {
			kicc(hub, payload);
		} else if (length == payload.length - 9 && payload[payload.length - 2] == 0x03) {
			ksnet(hub, Arrays.copyOfRange(payload, 9, payload.length - 2), u(payload[8]));
		} else {
			nice(hub, Arrays.copyOfRange(payload, 9, payload.length - 1), u(payload[6]));
		}
		return true;
	}

	private void kicc(HubStandIn hub, byte[] payload) {
		int node = u(payload[11]);
		byte[] data = Arrays.copyOfRange(payload, 12, payload.length - 3);
		// the KICC reader acknowledges each request before it answers
		hub.push(10, new byte[] { 0x1F, 0x54, 0x00, 1, 0, 0x06 });
		switch (node) {
		case 0x20: // credit transaction: result code, then the request
			hub.push(10, kiccFrame(payload[8], node, join(ascii(fallback ? "FB" : "00"), data)));
			if (fallback) later(hub, kiccFrame(payload[8], node, ascii("00" + "FALLBACK")));
			break;
		case 0x30: // integrity
			hub.push(10, kiccFrame(payload[8], node, ascii("00")));
			break;
		case 0x40: // device information
			hub.push(10, kiccFrame(payload[8], node, ascii(readerInfo)));
			break;
		default: // second generate (18), cancel (50): result code, then the request
			hub.push(10, kiccFrame(payload[8], node, join(ascii("00"), data)));
		}
	}

	private static byte[] kiccFrame(byte count, int node, byte[] data) {
		ByteArrayOutputStream inner = new ByteArrayOutputStream();
		int length = data.length + 6;
		inner.write(length >> 8);
		inner.write(length);
		inner.write(count);
		inner.write(0xFB);
		inner.write(0x11);
		inner.write(node);
		inner.writeBytes(data);
		inner.write(0x03);
		byte[] body = inner.toByteArray();
		int crc = kiccCrc(body);
		return envelope(join(new byte[] { 0x02 }, body, new byte[] { (byte) crc, (byte) (crc >> 8) }));
	}

	/** The KICC check sum: start FFFF, shift right, XOR 8005 where the low bits differ, complement. */
	private static int kiccCrc(byte[] bytes) {
		int crc = 0xFFFF;
		for (byte b : bytes) {
			int c = u(b);
			for (int bit = 0; bit < 8; bit++) {
				crc = (((crc ^ c) & 1) != 0) ? (crc >> 1) ^ 0x8005 : crc >> 1;
				c >>= 1;
			}
		}
		return ~crc & 0xFFFF;
	}

	private void ksnet(HubStandIn hub, byte[] data, int command) {
		byte[] reply;
		switch (command) {
		case 0xC0: // device information, or cancel when it carries nothing
			reply = ascii(data.length == 0 ? "00" : readerInfo);
			break;
		case 0xC4: // integrity, asked once with 'K' and once with 'S'
			reply = join(ascii(integrityResult), new byte[] { data[data.length - 1] });
			break;
		default: // credit (C2), second generate (C3), fallback (C5): result code, then the request
			reply = join(ascii("00"), data);
		}
		hub.push(10, ksnetFrame(command | 0x10, reply));
	}

	private static byte[] ksnetFrame(int command, byte[] data) {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(0x02);
		frame.write((data.length + 2) >> 8);
		frame.write(data.length + 2);
		frame.write(command);
		frame.writeBytes(data);
		frame.write(0x03);
		byte[] body = frame.toByteArray();
		return envelope(join(body, new byte[] { lrc(body, 1) }));
	}

	/** Sends the KSNET frame for a card inserted (D6 "INS"); the NICE reader reads it too. */
	public void pushCardInserted(HubStandIn hub) {
		hub.push(10, ksnetFrame(0xD6, ascii("INS")));
	}

	/** Sends the KSNET frame for a card removed (D6 "DEL"). */
	public void pushCardRemoved(HubStandIn hub) {
		hub.push(10, ksnetFrame(0xD6, ascii("DEL")));
	}

	private void nice(HubStandIn hub, byte[] data, int command) {
		byte[] ok = { 0 };
		switch (command) {
		case 0x32: // reset: ACK only
			hub.push(10, new byte[] { 0x1F, 0x54, 0x00, 1, 0, 0x06 });
			return;
		case 0x31: // system information
			hub.push(10, niceFrame(command, ascii(readerInfo)));
			return;
		case 0xA0: // mutual certification: result, system and message type, then the reader's part
			byte[] part = data[1] == '3' ? ascii("OK") : random;
			hub.push(10, niceFrame(command, join(ok, Arrays.copyOfRange(data, 0, 2), part)));
			return;
		case 0x6C: // credit transaction
		case 0x6E: // fallback transaction
			if (waitForCard) {
				pending = command;
				return;
			}
			break;
		case 0x40: // cancel: ends a waiting credit or fallback transaction in the same chunk
			if (pending != 0) {
				hub.push(10, join(niceFrame(command, ok), niceFrame(pending, new byte[] { (byte) cancelledCode })));
				pending = 0;
				return;
			}
			hub.push(10, niceFrame(command, ok));
			return;
		case 0x6B: // safe card key download
			hub.push(10, niceFrame(command, ok));
			return;
		}
		// DIK download (3D), key sync (6A), second generate (6D), integrity (A1), credit, fallback:
		// result code, then the request
		hub.push(10, niceFrame(command, join(ok, data)));
	}

	private static byte[] niceFrame(int command, byte[] data) {
		String bcd = String.format("%04d", data.length);
		byte[] body = join(new byte[] { 0x02, (byte) command, (byte) Integer.parseInt(bcd.substring(0, 2), 16),
				(byte) Integer.parseInt(bcd.substring(2), 16) }, data);
		return envelope(join(body, new byte[] { lrc(body, 0) }));
	}

	/** The header 1F 54 00 and the little-endian length before a reader frame. */
	private static byte[] envelope(byte[] frame) {
		return join(new byte[] { 0x1F, 0x54, 0x00, (byte) frame.length, (byte) (frame.length >> 8) }, frame);
	}

	private static byte lrc(byte[] bytes, int from) {
		int lrc = 0;
		for (int i = from; i < bytes.length; i++) lrc ^= bytes[i];
		return (byte) lrc;
	}

	private static void later(HubStandIn hub, byte[] payload) {
		Thread thread = new Thread(() -> {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
			hub.push(10, payload);
		}, "standin-ic");
		thread.setDaemon(true);
		thread.start();
	}

	private static byte[] join(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) out.writeBytes(part);
		return out.toByteArray();
	}

	private static byte[] ascii(String text) {
		return text.getBytes(StandardCharsets.US_ASCII);
	}

	private static int u(byte b) {
		return b & 0xff;
	}

	@Override
	public boolean option(String key, String value) {
		switch (key) {
		case "icNak": nak = Boolean.parseBoolean(value); return true;
		case "icNoAnswer": noAnswer = Boolean.parseBoolean(value); return true;
		case "icFallback": fallback = Boolean.parseBoolean(value); return true;
		case "icWaitForCard": waitForCard = Boolean.parseBoolean(value); return true;
		case "icInfo": readerInfo = value; return true;
		case "icIntegrity": integrityResult = value; return true;
		case "icRandom": random = HubStandIn.hex(value); return true;
		default: return false;
		}
	}
}
