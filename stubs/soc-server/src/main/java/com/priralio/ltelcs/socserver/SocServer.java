package com.priralio.ltelcs.socserver;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the SOC server that AR memos travel through (TCP port 25490). Frames are a
 * 22-byte header ("TA", version "02", "1" request or "2" response, the command, result "0000",
 * the body length in 8 digits, a space) and the body.
 * A240 joins the room of its MOBILE_NUM and is answered; A250 parts are kept by feature key
 * and relayed to the other connections of the sender's room; A241 sends back the kept parts
 * of each listed key.
 */
public class SocServer implements Closeable {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	private final ServerSocket serverSocket;

	/** MOBILE_NUM - 접속 목록 */
	private final Map<String, List<Connection>> rooms = new HashMap<>();

	/** feature key - 받은 A250 프레임(순서대로) */
	private final Map<String, List<byte[]>> memos = new HashMap<>();

	public SocServer(int port) throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public static void main(String[] args) throws IOException {
		SocServer server = new SocServer(args.length > 0 ? Integer.parseInt(args[0]) : 25490);
		server.logger.info("SOC server stand-in listening on {}", server.serverSocket.getLocalSocketAddress());
		server.start();
	}

	public void start() {
		Thread acceptThread = new Thread(() -> {
			while (!serverSocket.isClosed()) {
				try {
					Connection connection = new Connection(serverSocket.accept());
					new Thread(connection::serve, "soc-connection").start();
				} catch (IOException e) {
					logger.debug("accept stopped: {}", e.toString());
				}
			}
		}, "soc-accept");
		acceptThread.start();
	}

	@Override
	public void close() throws IOException {
		serverSocket.close();
		synchronized (this) {
			for (List<Connection> room : rooms.values()) {
				for (Connection connection : room) {
					connection.socket.close();
				}
			}
		}
	}

	static Map<String, String> params(String body) {
		Map<String, String> params = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) params.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		return params;
	}

	private class Connection {
		final Socket socket;
		String room;

		Connection(Socket socket) {
			this.socket = socket;
		}

		synchronized void send(byte[] frame) throws IOException {
			OutputStream out = socket.getOutputStream();
			out.write(frame);
			out.flush();
		}

		void serve() {
			try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
				while (true) {
					byte[] header = new byte[22];
					in.readFully(header);
					String headerStr = new String(header, StandardCharsets.US_ASCII);
					byte[] body = new byte[Integer.parseInt(headerStr.substring(13, 21))];
					in.readFully(body);
					handle(headerStr.substring(5, 9), header, body);
				}
			} catch (IOException | RuntimeException e) {
				logger.debug("connection closed: {}", e.toString());
			} finally {
				synchronized (SocServer.this) {
					if (room != null) rooms.get(room).remove(this);
				}
			}
		}

		void handle(String command, byte[] header, byte[] body) throws IOException {
			String bodyStr = new String(body, StandardCharsets.UTF_8);
			logger.info("recv {} ({} bytes)", command, body.length);
			switch (command) {
				case "A240":
					room = params(bodyStr).get("MOBILE_NUM");
					synchronized (SocServer.this) {
						rooms.computeIfAbsent(room, k -> new CopyOnWriteArrayList<>()).add(this);
					}
					send(frame("2", command, body));
					break;
				case "A250":
					String dataType = bodyStr.substring(1, 3);
					String key = new String(body, 4, 16, StandardCharsets.US_ASCII).trim();
					byte[] whole = frame("1", command, body);
					List<Connection> others;
					synchronized (SocServer.this) {
						List<byte[]> parts = memos.computeIfAbsent(key, k -> new ArrayList<>());
						// 학습 데이터(01)가 새로 시작되면 그 메모를 새로 받음
						if ("01".equals(dataType) && (parts.isEmpty() || !"01".equals(new String(parts.get(parts.size() - 1), 23, 2, StandardCharsets.US_ASCII)))) {
							parts.clear();
						}
						parts.add(whole);
						others = room == null ? List.of() : new ArrayList<>(rooms.get(room));
					}
					for (Connection other : others) {
						if (other != this) other.send(whole);
					}
					break;
				case "A241":
					for (String listed : params(bodyStr).getOrDefault("FEATURE_KEY_LIST", "").split(",")) {
						List<byte[]> parts;
						synchronized (SocServer.this) {
							parts = new ArrayList<>(memos.getOrDefault(listed.trim(), List.of()));
						}
						for (byte[] part : parts) {
							send(part);
						}
					}
					break;
				default:
					logger.warn("unknown command {}", command);
			}
		}
	}

	static byte[] frame(String requestType, String command, byte[] body) {
		byte[] header = String.format("TA02%s%s0000%08d ", requestType, command, body.length).getBytes(StandardCharsets.US_ASCII);
		byte[] frame = new byte[header.length + body.length];
		System.arraycopy(header, 0, frame, 0, header.length);
		System.arraycopy(body, 0, frame, header.length, body.length);
		return frame;
	}
}
