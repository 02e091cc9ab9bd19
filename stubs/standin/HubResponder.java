package standin;

import com.bixolon.mpos.utility.Command;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The part of the device stand-in for the hub itself (devices 0 and 255): PnP list, custom devices, USB ids, serial settings, serial number, firmware version and download.
 * Each query is answered to the id it came on. List replies (custom devices, USB ids) are the
 * opcode, the entry count, then vendor and product id (two bytes each, high byte first) per entry.
 * Firmware bytes come raw (unframed) and are kept and logged: after PRINTER_BYPASS_ON + device id
 * until a chunk ends with PRINTER_BYPASS_OFF, or from a chunk that starts with HEADER_FW or
 * HEADER_FW_BFS; any frame to the hub ends a download. Other raw chunks go on to the printer.
 */
public class HubResponder implements Responder {
	/** Device ids the PnP list (reply to PNP_DISABLE) names. */
	public int[] attachedDevices = { 10, 30, 40 };
	/** The hub's USB id list: vendor id, product id. */
	public int[][] usbDevices = { { 0x0419, 0x3C01 }, { 0x05E0, 0x1200 } };
	/**
	 * Text after the opcode in the firmware version reply: the library takes a device id from
	 * "..NN.NN" (0101 = 101) and the suffix after the blank.
	 */
	public String firmwareVersion = "FW01.02 MSR";
	public String serialNumber = "STANDIN00001";
	/** Serial settings of a device id that none were set for (baud, data, parity, stop, flow). */
	public byte[] serialDefault = { 6, 8, 0, 1, 0 };
	public volatile boolean pnp = true;
	/** Custom devices by the device index of the command: vendor id, product id. */
	public final Map<Integer, List<int[]>> customDevices = new ConcurrentHashMap<>();
	/** Serial settings by device id, as SET_SERIAL_CONFIG_FLOW stored them. */
	public final Map<Integer, byte[]> serialConfigs = new ConcurrentHashMap<>();
	/** Every firmware byte taken, bypass commands left out. */
	public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
	/** Device id of the last PRINTER_BYPASS_ON, -1 before any. */
	public volatile int bypassDevice = -1;
	/** Set while raw chunks are firmware bytes. */
	public volatile boolean downloading;
	private boolean bypass;

	@Override
	public boolean respond(HubStandIn hub, int id, byte[] payload, boolean framed) {
		if (!framed) return takeRaw(payload);
		if ((id != 0 && id != 255) || payload.length == 0) return false;
		downloading = bypass = false;
		int op = payload[0];
		int arg = payload.length > 1 ? payload[1] & 0xff : 0;
		if (op == Command.PNP_ENABLE[0]) {
			pnp = true;
		} else if (op == Command.PNP_DISABLE[0]) {
			pnp = false;
			byte[] ids = new byte[attachedDevices.length];
			for (int i = 0; i < ids.length; i++) ids[i] = (byte) attachedDevices[i];
			hub.push(id, ids);
		} else if (op == Command.GET_CUSTOM_DEVICE[0]) {
			hub.push(id, list(op, customDevices.getOrDefault(arg, new ArrayList<>())));
		} else if ((op == Command.ADD_CUSTOM_DEVICE[0] || op == Command.DEL_CUSTOM_DEVICE[0]) && payload.length >= 6) {
			int[] entry = { (payload[2] & 0xff) << 8 | payload[3] & 0xff, (payload[4] & 0xff) << 8 | payload[5] & 0xff };
			List<int[]> entries = customDevices.computeIfAbsent(arg, k -> new ArrayList<>());
			entries.removeIf(e -> Arrays.equals(e, entry));
			if (op == Command.ADD_CUSTOM_DEVICE[0]) entries.add(entry);
		} else if (op == Command.RE_INIT_CUSTOM_DEVICE[0]) {
			customDevices.clear();
		} else if (op == Command.LIST_USB_ID[0]) {
			hub.push(id, list(op, Arrays.asList(usbDevices)));
		} else if (op == Command.FIND_DEVICE_MATCH_USB_VID_PID[0]) {
			if (arg < usbDevices.length) hub.push(id, entry(usbDevices[arg]));
		} else if (op == Command.MPOS_ID_FIRMWARE_VERSION[0]) {
			hub.push(id, (((char) op) + firmwareVersion).getBytes(StandardCharsets.ISO_8859_1));
		} else if (op == Command.SET_SERIAL_CONFIG_FLOW[0] && payload.length >= 7) {
			serialConfigs.put(arg, Arrays.copyOfRange(payload, 2, 7));
		} else if (op == Command.GET_SERIAL_CONFIG_FLOW[0]) {
			hub.push(id, serialConfigs.getOrDefault(arg, serialDefault));
		} else if (op == Command.PRINTER_READ_SERIAL_NUMBER[0]) {
			hub.push(id, serialNumber.getBytes(StandardCharsets.US_ASCII));
		} else if (op == Command.PRINTER_BYPASS_ON[0]) {
			startBypass(arg);
		}
		return true;
	}

	private void startBypass(int device) {
		bypassDevice = device;
		downloading = bypass = true;
	}

	/** Takes a raw chunk while a download runs or when it starts one; others go to the printer. */
	private boolean takeRaw(byte[] payload) {
		int from = 0, to = payload.length;
		if (!downloading) {
			if (payload.length >= 2 && payload[0] == Command.PRINTER_BYPASS_ON[0]) {
				startBypass(payload[1] & 0xff);
				from = 2;
			} else if (startsWith(payload, Command.HEADER_FW) || startsWith(payload, Command.HEADER_FW_BFS)) {
				downloading = true;
				bypass = false;
			} else {
				return false;
			}
		}
		String target = bypass ? " for device " + bypassDevice : "";
		if (bypass && to > from && payload[to - 1] == Command.PRINTER_BYPASS_OFF[0]) {
			to--;
			downloading = bypass = false;
		}
		firmware.write(payload, from, to - from);
		System.out.println("standin hub firmware: " + (to - from) + " bytes" + target + ", " + firmware.size()
				+ " in all" + (downloading ? "" : ", done"));
		return true;
	}

	private static boolean startsWith(byte[] data, byte[] prefix) {
		return data.length >= prefix.length && Arrays.equals(Arrays.copyOf(data, prefix.length), prefix);
	}

	/** Opcode, entry count, then vendor and product id of each entry. */
	private static byte[] list(int op, List<int[]> entries) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(op);
		out.write(entries.size());
		for (int[] e : entries) out.writeBytes(entry(e));
		return out.toByteArray();
	}

	private static byte[] entry(int[] e) {
		return new byte[] { (byte) (e[0] >> 8), (byte) e[0], (byte) (e[1] >> 8), (byte) e[1] };
	}

	@Override
	public boolean option(String key, String value) {
		switch (key) {
		case "attached":
			attachedDevices = Arrays.stream(value.split(",")).mapToInt(v -> Integer.parseInt(v.trim())).toArray();
			return true;
		case "usbDevices":
			usbDevices = Arrays.stream(value.split(",")).map(v -> v.trim().split(":"))
					.map(v -> new int[] { Integer.parseInt(v[0], 16), Integer.parseInt(v[1], 16) }).toArray(int[][]::new);
			return true;
		case "hubFirmware": firmwareVersion = value; return true;
		case "serialNumber": serialNumber = value; return true;
		case "serialConfig": serialDefault = HubStandIn.hex(value); return true;
		default: return false;
		}
	}
}
