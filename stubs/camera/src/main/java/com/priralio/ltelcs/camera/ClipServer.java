package com.priralio.ltelcs.camera;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a live camera: sends an MPEG-TS clip (the tests' clip.ts: H.264/AAC, 20 s) at real
 * speed, in a loop, over HTTP (the viewer's non-real-time mode) or TCP (real-time mode) on
 * 127.0.0.1. After stall() it keeps the connections open but stops sending.
 * Start: java -cp stubs/camera/target/classes com.priralio.ltelcs.camera.ClipServer CLIP PORT tcp|http
 */
public class ClipServer implements Closeable {

	private final ServerSocket serverSocket;
	private final List<Socket> sockets = new CopyOnWriteArrayList<>();
	private final byte[] clip;
	private volatile boolean stalled = false;
	private final boolean http;

	/** port 0: 빈 포트 */
	public ClipServer(Path clipFile, int port, boolean http) throws IOException {
		this.http = http;
		clip = Files.readAllBytes(clipFile);
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					Socket socket = serverSocket.accept();
					sockets.add(socket);
					new Thread(() -> serve(socket)).start();
				}
			} catch (IOException e) {
				// 종료
			}
		});
		accept.setDaemon(true);
		accept.start();
	}

	public static void main(String[] args) throws Exception {
		ClipServer server = new ClipServer(Path.of(args[0]), Integer.parseInt(args[1]), "http".equals(args[2]));
		System.out.println("serving " + server.url());
		Thread.sleep(Long.MAX_VALUE);
	}

	public String url() {
		return (http ? "http" : "tcp") + "://127.0.0.1:" + serverSocket.getLocalPort() + "/clip.ts";
	}

	public void stall() {
		stalled = true;
	}

	private void serve(Socket socket) {
		try {
			OutputStream out = socket.getOutputStream();
			if (http) {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				while (!in.readLine().isEmpty()) {
					// 요청 헤더는 읽고 버림
				}
				out.write("HTTP/1.0 200 OK\r\nContent-Type: video/mp2t\r\n\r\n".getBytes());
			}
			int chunk = 188 * 4;
			long sleepNs = 20_000_000_000L * chunk / clip.length;
			while (true) {
				for (int pos = 0; pos < clip.length; pos += chunk) {
					while (stalled) {
						Thread.sleep(100);
					}
					out.write(clip, pos, Math.min(chunk, clip.length - pos));
					out.flush();
					Thread.sleep(sleepNs / 1_000_000, (int) (sleepNs % 1_000_000));
				}
			}
		} catch (Exception e) {
			// 연결 종료
		}
	}

	@Override
	public void close() throws IOException {
		serverSocket.close();
		for (Socket socket : sockets) {
			socket.close();
		}
	}
}
