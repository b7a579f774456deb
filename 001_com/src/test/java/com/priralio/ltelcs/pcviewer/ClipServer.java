package com.priralio.ltelcs.pcviewer;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 테스트용 라이브 스트림: clip.ts(H.264/AAC, 20초)를 실제 속도로 반복해서 HTTP(비실시간 모드) 또는
 * TCP(실시간 모드)로 보낸다.
 * stall() 이후에는 연결을 유지한 채 보내기를 멈춘다.
 */
public class ClipServer implements Closeable {

	private final ServerSocket serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
	private final List<Socket> sockets = new CopyOnWriteArrayList<>();
	private final byte[] clip;
	private volatile boolean stalled = false;
	private final boolean http;

	public ClipServer(boolean http) throws IOException {
		this.http = http;
		clip = ClipServer.class.getResourceAsStream("/clip.ts").readAllBytes();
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
