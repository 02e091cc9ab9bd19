package standin;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The part of the device stand-in for the label printer (device 1): the ASCII command lines and the "^cu", "^cp", "^PI0" and "^PI2" queries.
 * It records every line it gets and answers the queries from its fields (options labelModel,
 * labelFirmware, labelErrorStatus, labelJobStatus, labelMute).
 */
public class LabelResponder implements Responder {
	public String modelName = "LP-203";
	public String firmwareVersion = "V1.00";
	/** The byte answering "^cu": 0x80 paper empty, 0x40 cover open, 0x20 cutter jammed, 0x10 head overheat, 0x08 gap error, 0x04 ribbon end. */
	public int errorStatus = 0x00;
	/** The two bytes answering "^cp", high byte first; in the second byte 0x80 building, 0x40 printing, 0x20 paused. */
	public int jobStatus = 0x0000;
	/** Leaves the queries unanswered. */
	public boolean mute;
	/** The lines received, ISO-8859-1, without their "\r\n"; a frame's tail without one is a line too. */
	public final List<String> lines = new CopyOnWriteArrayList<>();

	@Override
	public boolean respond(HubStandIn hub, int id, byte[] payload, boolean framed) {
		if (id != 1) return false;
		String text = new String(payload, StandardCharsets.ISO_8859_1);
		for (String line : text.split("\r\n")) {
			lines.add(line);
			if (mute) continue;
			if (line.equals("^cu")) {
				hub.reply(id, new byte[] { (byte) errorStatus }, framed);
			} else if (line.equals("^cp")) {
				hub.reply(id, new byte[] { (byte) (jobStatus >> 8), (byte) jobStatus }, framed);
			} else if (line.equals("^PI0")) {
				hub.reply(id, (modelName + "\r\n").getBytes(StandardCharsets.US_ASCII), framed);
			} else if (line.equals("^PI2")) {
				hub.reply(id, (firmwareVersion + "\r\n").getBytes(StandardCharsets.US_ASCII), framed);
			}
		}
		return true;
	}

	@Override
	public boolean option(String key, String value) {
		switch (key) {
		case "labelModel": modelName = value; return true;
		case "labelFirmware": firmwareVersion = value; return true;
		case "labelErrorStatus": errorStatus = Integer.decode(value); return true;
		case "labelJobStatus": jobStatus = Integer.decode(value); return true;
		case "labelMute": mute = Boolean.parseBoolean(value); return true;
		default: return false;
		}
	}
}
