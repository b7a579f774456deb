/*
 * Connects a SocketProcess client to a SocketThread over loopback port 25490 and checks how framed
 * messages end up in the applet's AR memo history. A memo is sent as three sendBinaryData parts
 * under one key (learn data, position JSON, then a JPEG), and repeated receiveMessage calls read
 * them. A malformed header is passed over. A bad body size makes receiveMessage throw IOException,
 * while run() keeps reading after it. Sending without a connection makes SocketProcess try to
 * connect again. Each test binds a new server and applet in connect() and closes the client and
 * server in close().
 */
package com.priralio.ltelcs.pcviewer.view.thread;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.priralio.ltelcs.pcviewer.PCViewerApplet;
import com.priralio.ltelcs.pcviewer.SocketProcess;
import com.priralio.ltelcs.pcviewer.domain.ar.ArMemoHistory;
import com.priralio.ltelcs.pcviewer.model.LearnModel;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * SocketThread가 SocketProcess가 쓴 프레임을 읽는 규칙: 여러 번에 나뉜 읽기, 한 번에 온 여러 프레임,
 * 여러 패킷으로 나뉜 데이터, 잘못된 헤더와 본문 크기.
 */
class SocketThreadTest {

	ServerSocketChannel server;
	SocketProcess socketProcess;
	SocketThread socketThread;
	PCViewerApplet applet;

	@BeforeEach
	void connect() throws Exception {
		// The port is fixed, so the server must be bound before SocketProcess is created, and
		// close() must unbind it before the next test.
		server = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 25490));
		socketProcess = new SocketProcess("127.0.0.1");
		applet = new PCViewerApplet();
		// The client's connection is already queued from SocketProcess's constructor, so accept
		// returns without waiting.
		socketThread = new SocketThread(applet, server.accept());
		// 이력 등록 수신: 추적은 시작하지 않고 이력에 넣는다
		socketThread.setArCnt(1);
	}

	@AfterEach
	void close() throws IOException {
		// The client channel is closed first, then the listening socket.
		socketProcess.getSocketChannel().close();
		server.close();
	}

	/**
	 * Each receiveMessage call handles what is available; up to 20 calls are made until the memo
	 * has its image data, the last of the three parts. Passing true leaves the history order
	 * unchanged.
	 */
	ArMemoHistory receive(String featureKey) throws Exception {
		for (int i = 0; i < 20; i++) {
			ArMemoHistory history = applet.getArMemoHistoryList().get(featureKey, true);
			if (history != null && history.getImgData() != null) {
				return history;
			}
			socketThread.receiveMessage();
		}
		throw new AssertionError("memo " + featureKey + " not received");
	}

	@Test
	void memoPartsSplitOverReadsAndPacketsAreJoined() throws Exception {
		LearnModel learnModel = new LearnModel("01012345678", "1,0,3");
		learnModel.setKey("MI_9");
		// More than a megabyte of learn data, so the body cannot arrive in a single read or
		// packet.
		byte[] learnData = new byte[1048576 + 500000];
		new Random(1).nextBytes(learnData);
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(32, 24, BufferedImage.TYPE_3BYTE_BGR), "jpg", jpg);

		// Part numbers 1, 2 and 3 fill the learn data, the position data and the image, as the
		// assertions below show.
		socketProcess.sendBinaryData(learnModel, learnData, 1);
		socketProcess.sendBinaryData(learnModel, "{\"shapes\":[]}".getBytes("utf-8"), 2);
		socketProcess.sendBinaryData(learnModel, jpg.toByteArray(), 3);

		ArMemoHistory history = receive("MI_9");
		assertArrayEquals(learnData, history.getLearnData());
		assertEquals("{\"shapes\":[]}", history.getPosData());
		assertEquals(32, history.getImageInfo().getWidth());
		// The image is stored decoded at 3 bytes per pixel: 32 * 24 * 3 = 2304 bytes.
		assertEquals(32 * 24 * 3, history.getImageInfo().getBytes().length);
	}

	@Test
	void badHeaderIsDroppedAndBadBodySizeStopsReading() throws Exception {
		SocketChannel channel = socketProcess.getSocketChannel();
		// Malformed bytes written raw ahead of a valid memo; the memo must still arrive whole
		// afterwards.
		channel.write(ByteBuffer.wrap("XA021A241000000000005 12345".getBytes()));
		LearnModel learnModel = new LearnModel("01012345678", "1,0,3");
		learnModel.setKey("MI_8");
		socketProcess.sendBinaryData(learnModel, new byte[] {1, 2, 3}, 1);
		socketProcess.sendBinaryData(learnModel, "{}".getBytes(), 2);
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_3BYTE_BGR), "jpg", jpg);
		socketProcess.sendBinaryData(learnModel, jpg.toByteArray(), 3);
		assertArrayEquals(new byte[] {1, 2, 3}, receive("MI_8").getLearnData());

		// A frame with a bad body size must make receiveMessage throw IOException within 20 calls
		// instead of waiting for more data.
		channel.write(ByteBuffer.wrap("TA021A2500000-0000001 and more".getBytes()));
		assertThrows(IOException.class, () -> {
			for (int i = 0; i < 20; i++) {
				socketThread.receiveMessage();
			}
		});
	}

	@Test
	void readingGoesOnAfterABadPacket() throws Exception {
		// Runs the thread's own loop, which, unlike direct receiveMessage calls, must carry on
		// after the same bad frame.
		Thread thread = new Thread(socketThread);
		thread.start();
		SocketChannel channel = socketProcess.getSocketChannel();
		channel.write(ByteBuffer.wrap("TA021A2500000-0000001 and more".getBytes()));
		// Gives the loop time to reach the bad frame before the valid memo is sent.
		Thread.sleep(500);
		LearnModel learnModel = new LearnModel("01012345678", "1,0,3");
		learnModel.setKey("MI_7");
		socketProcess.sendBinaryData(learnModel, new byte[] {7}, 1);
		socketProcess.sendBinaryData(learnModel, "{}".getBytes(), 2);
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_3BYTE_BGR), "jpg", jpg);
		socketProcess.sendBinaryData(learnModel, jpg.toByteArray(), 3);
		ArMemoHistory history = null;
		// Polls for up to 5 s until the memo has its image data.
		for (int i = 0; i < 50 && (history == null || history.getImgData() == null); i++) {
			Thread.sleep(100);
			history = applet.getArMemoHistoryList().get("MI_7", true);
		}
		assertArrayEquals(new byte[] {7}, history.getLearnData());
		socketThread.close();
	}

	@Test
	void sendWithoutConnectionConnectsAgainOnce() throws Exception {
		server.close();
		SocketProcess unconnected = new SocketProcess("127.0.0.1");
		// With the server closed, construction leaves the channel null.
		assertNull(unconnected.getSocketChannel());
		// 다시 연결하지 못해도 예외 없이 끝난다
		unconnected.sendA241(1, "MI_1");
		// Rebinding the server lets the next send connect.
		server = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 25490));
		// The send connects first and then writes a 22-byte frame; only its first 13 header bytes
		// are compared.
		unconnected.sendA240("01012345678", "1", "0");
		try (SocketChannel accepted = server.accept()) {
			ByteBuffer received = ByteBuffer.allocate(22);
			// Reads until 22 bytes are in or the stream ends.
			while (received.hasRemaining() && accepted.read(received) > 0) {
			}
			assertEquals("TA021A2400000", new String(received.array(), 0, 13));
		}
		unconnected.getSocketChannel().close();
	}
}
