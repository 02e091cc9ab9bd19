package standin;

import com.bixolon.mpos.config.util.NetworkSearcher;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a device answering the library's network search (NetworkSearcher), which is
 * hardware: listens on UDP at 127.0.0.1, logs and records every datagram, and answers a search
 * request (NetworkSearcher.REQUEST + type) with NetworkSearcher.ANSWER + the same type.
 */
public class SearchResponder implements Closeable {
	private final List<byte[]> requests = new CopyOnWriteArrayList<>();
	private DatagramSocket socket;

	/** Listens on 127.0.0.1 at UDP port (0 for a free one) and returns the port. */
	public int listenUdp(int port) throws SocketException {
		socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
		Thread reader = new Thread(() -> {
			byte[] buffer = new byte[512];
			try {
				while (true) {
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					socket.receive(packet);
					byte[] request = Arrays.copyOf(buffer, packet.getLength());
					requests.add(request);
					System.out.println("standin search got " + new HubStandIn.Frame(-1, request) + " from " + packet.getSocketAddress());
					int n = NetworkSearcher.REQUEST.length;
					if (request.length == n + 1 && Arrays.equals(Arrays.copyOf(request, n), NetworkSearcher.REQUEST)) {
						byte[] answer = Arrays.copyOf(NetworkSearcher.ANSWER, n + 1);
						answer[n] = request[n];
						socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
					}
				}
			} catch (IOException e) {
				// closed
			}
		}, "standin-search");
		reader.setDaemon(true);
		reader.start();
		return socket.getLocalPort();
	}

	/** Every datagram received so far. */
	public List<byte[]> requests() {
		return new ArrayList<>(requests);
	}

	@Override
	public void close() {
		if (socket != null) socket.close();
	}
}
