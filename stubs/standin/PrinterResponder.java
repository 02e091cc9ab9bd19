package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The receipt printer (device 10) of the device stand-in: answers the real-time status, battery
 * and GS I queries from its options. Everything else it only takes.
 */
public class PrinterResponder implements Responder {
	public String modelName = "SRP-350III";
	public String firmwareVersion = "V01.00";
	public String manufacturer = "STANDIN";
	/** Reply to DLE EOT 2; 0x16 has the cover open. */
	public int offlineStatus = 0x12;
	/** Reply to DLE EOT 4; 0x72 has the paper end. */
	public int paperStatus = 0x12;
	/** '0' (full) to '3' (low). */
	public char battery = '0';
	/** Unframed replies go out in two pieces. */
	public boolean splitReplies;
	/** false: the printer takes queries and answers none. */
	public boolean answers = true;

	@Override
	public boolean respond(HubStandIn hub, int id, byte[] payload, boolean framed) {
		if (id != 10) return false;
		for (int i = 0; answers && i + 2 < payload.length; i++) {
			int a = payload[i] & 0xff, b = payload[i + 1] & 0xff, c = payload[i + 2] & 0xff;
			if (a == 0x10 && b == 0x04 && c == 0x02) {
				hub.reply(id, new byte[] { (byte) offlineStatus }, framed);
			} else if (a == 0x10 && b == 0x04 && c == 0x04) {
				hub.reply(id, new byte[] { (byte) paperStatus }, framed);
			} else if (a == 0x1D && b == 0x49 && c == 0x60) {
				answer(hub, id, "B" + battery, framed);
			} else if (a == 0x1D && b == 0x49 && c == 0x41) {
				answer(hub, id, firmwareVersion, framed);
			} else if (a == 0x1D && b == 0x49 && c == 0x42) {
				answer(hub, id, manufacturer, framed);
			} else if (a == 0x1D && b == 0x49 && c == 0x43) {
				answer(hub, id, modelName, framed);
			}
		}
		return true;
	}

	/** A GS I style reply: '_', the text, NUL. */
	private void answer(HubStandIn hub, int id, String text, boolean framed) {
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		reply.write('_');
		reply.writeBytes(text.getBytes(StandardCharsets.US_ASCII));
		reply.write(0);
		byte[] bytes = reply.toByteArray();
		if (framed || !splitReplies) {
			hub.reply(id, bytes, framed);
			return;
		}
		int half = bytes.length / 2;
		hub.sendRaw(java.util.Arrays.copyOfRange(bytes, 0, half));
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		hub.sendRaw(java.util.Arrays.copyOfRange(bytes, half, bytes.length));
	}

	@Override
	public boolean option(String key, String value) {
		switch (key) {
		case "model": modelName = value; return true;
		case "firmware": firmwareVersion = value; return true;
		case "manufacturer": manufacturer = value; return true;
		case "offlineStatus": offlineStatus = Integer.decode(value); return true;
		case "paperStatus": paperStatus = Integer.decode(value); return true;
		case "battery": battery = value.charAt(0); return true;
		case "splitReplies": splitReplies = Boolean.parseBoolean(value); return true;
		default: return false;
		}
	}
}
