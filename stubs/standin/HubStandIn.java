package standin;

import com.bixolon.mpos.utility.Command;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the mPOS hub and the devices plugged into it, which are hardware. It speaks the
 * library's frame format (Command.HEADER, device id, two-byte big-endian length, payload) over
 * TCP or over a pair of streams, logs every frame it gets, answers the queries through its
 * responders, and pushes a frame for a device id when told. Unframed bytes (command mode 1) go
 * to the receipt printer and are answered unframed.
 *
 * Run alone: {@code HubStandIn [--port=N] [--key=value ...]}; then a line
 * {@code push <id> <hex bytes>} or {@code text <id> <text>} on standard input pushes a frame.
 */
public class HubStandIn implements Closeable {

	/** One frame that the library sent. id is -1 for unframed bytes. */
	public static class Frame {
		public final int id;
		public final byte[] payload;

		Frame(int id, byte[] payload) {
			this.id = id;
			this.payload = payload;
		}

		@Override
		public String toString() {
			StringBuilder hex = new StringBuilder();
			StringBuilder text = new StringBuilder();
			for (byte b : payload) {
				hex.append(String.format("%02X ", b & 0xff));
				text.append(b >= 0x20 && b < 0x7f ? (char) b : '.');
			}
			return "[" + id + "] " + hex.toString().trim() + " | " + text;
		}
	}

	public final PrinterResponder printer = new PrinterResponder();
	public final HubResponder hub = new HubResponder();
	public final LabelResponder label = new LabelResponder();
	public final IcReaderResponder icReader = new IcReaderResponder();
	private final List<Responder> responders = Arrays.asList(icReader, label, hub, printer);

	private final List<Frame> frames = new CopyOnWriteArrayList<>();
	private final List<OutputStream> peers = new CopyOnWriteArrayList<>();
	private PrintStream log = System.out;
	private ServerSocket server;

	public void setLog(PrintStream log) {
		this.log = log;
	}

	/** Listens on 127.0.0.1 at port (0 for a free one) and returns the port. */
	public int listen(int port) throws IOException {
		server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					Socket socket = server.accept();
					attach(socket.getInputStream(), socket.getOutputStream());
				}
			} catch (IOException e) {
				// closed
			}
		}, "standin-accept");
		accept.setDaemon(true);
		accept.start();
		return server.getLocalPort();
	}

	/** Serves one link over a pair of streams (a socket, or a Bluetooth or USB peer). */
	public void attach(InputStream in, OutputStream out) {
		peers.add(out);
		Thread reader = new Thread(() -> {
			ByteArrayOutputStream pending = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			try {
				int n;
				while ((n = in.read(buffer)) > 0) {
					pending.write(buffer, 0, n);
					byte[] rest = take(pending.toByteArray(), out);
					pending.reset();
					pending.write(rest, 0, rest.length);
				}
			} catch (IOException e) {
				// link closed
			}
			peers.remove(out);
		}, "standin-link");
		reader.setDaemon(true);
		reader.start();
	}

	/** Cuts whole frames off data and handles them; returns what is left of a partial frame. */
	private byte[] take(byte[] data, OutputStream out) {
		int pos = 0;
		while (pos < data.length) {
			if (!startsWithHeader(data, pos)) {
				handle(-1, Arrays.copyOfRange(data, pos, data.length), false, out);
				return new byte[0];
			}
			if (data.length - pos < Command.HEADER.length + 3) break;
			int id = data[pos + 3] & 0xff;
			int length = (data[pos + 4] & 0xff) * 256 + (data[pos + 5] & 0xff);
			int end = pos + Command.HEADER.length + 3 + length;
			if (end > data.length) break;
			handle(id, Arrays.copyOfRange(data, pos + Command.HEADER.length + 3, end), true, out);
			pos = end;
		}
		return Arrays.copyOfRange(data, pos, data.length);
	}

	private static boolean startsWithHeader(byte[] data, int pos) {
		if (data.length - pos < Command.HEADER.length) return startsPartialHeader(data, pos);
		for (int i = 0; i < Command.HEADER.length; i++)
			if (data[pos + i] != Command.HEADER[i]) return false;
		return true;
	}

	private static boolean startsPartialHeader(byte[] data, int pos) {
		for (int i = pos; i < data.length; i++)
			if (data[i] != Command.HEADER[i - pos]) return false;
		return true;
	}

	private void handle(int id, byte[] payload, boolean framed, OutputStream out) {
		Frame frame = new Frame(id, payload);
		frames.add(frame);
		log.println("standin got " + frame);
		for (Responder responder : responders) {
			if (responder.respond(this, framed ? id : 10, payload, framed)) break;
		}
	}

	/** Answers device id: framed as a frame, otherwise the bytes as they are. */
	public void reply(int id, byte[] payload, boolean framed) {
		if (framed) push(id, payload);
		else sendRaw(payload);
	}

	/** Sends a frame for device id to every link. */
	public void push(int id, byte[] payload) {
		byte[] frame = new byte[Command.HEADER.length + 3 + payload.length];
		System.arraycopy(Command.HEADER, 0, frame, 0, Command.HEADER.length);
		frame[Command.HEADER.length] = (byte) id;
		frame[Command.HEADER.length + 1] = (byte) (payload.length >> 8);
		frame[Command.HEADER.length + 2] = (byte) payload.length;
		System.arraycopy(payload, 0, frame, Command.HEADER.length + 3, payload.length);
		log.println("standin sends " + new Frame(id, payload));
		sendRaw(frame);
	}

	/** Sends bytes to every link as they are. */
	public synchronized void sendRaw(byte[] bytes) {
		for (OutputStream out : peers) {
			try {
				out.write(bytes);
				out.flush();
			} catch (IOException e) {
				peers.remove(out);
			}
		}
	}

	/** Every frame received so far. */
	public List<Frame> frames() {
		return new ArrayList<>(frames);
	}

	/** The payloads received for device id, joined in order. */
	public byte[] received(int id) {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (Frame frame : frames)
			if (frame.id == id) all.write(frame.payload, 0, frame.payload.length);
		return all.toByteArray();
	}

	public void clear() {
		frames.clear();
	}

	/** Stops listening and closes every link. */
	@Override
	public void close() throws IOException {
		if (server != null) server.close();
		for (OutputStream out : peers) out.close();
		peers.clear();
	}

	/** Takes "--key=value" options; returns false for a key that no part knows. */
	public boolean option(String key, String value) {
		for (Responder responder : responders)
			if (responder.option(key, value)) return true;
		return false;
	}

	public static void main(String[] args) throws IOException {
		HubStandIn standIn = new HubStandIn();
		int port = 9100;
		for (String arg : args) {
			String[] kv = arg.replaceFirst("^--", "").split("=", 2);
			if (kv[0].equals("port")) port = Integer.parseInt(kv[1]);
			else if (kv.length < 2 || !standIn.option(kv[0], kv[1])) System.err.println("unknown option " + arg);
		}
		System.out.println("standin listening on 127.0.0.1:" + standIn.listen(port));
		System.out.println("standin answering the network search on UDP 127.0.0.1:" + new SearchResponder().listenUdp(Integer.getInteger("mpos.search.port", com.bixolon.mpos.config.util.NetworkSearcher.PORT)));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			String[] words = line.trim().split("\\s+", 3);
			if (words.length == 3 && words[0].equals("push")) {
				standIn.push(Integer.parseInt(words[1]), hex(words[2]));
			} else if (words.length == 3 && words[0].equals("text")) {
				standIn.push(Integer.parseInt(words[1]), words[2].getBytes(StandardCharsets.UTF_8));
			} else if (!line.trim().isEmpty()) {
				System.out.println("push <id> <hex bytes> | text <id> <text>");
			}
		}
	}

	/** "1B 40" or "1b40" to bytes. */
	public static byte[] hex(String hex) {
		String digits = hex.replaceAll("\\s", "");
		byte[] bytes = new byte[digits.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}
}
