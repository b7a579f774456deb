/*
 * Checks that a stream which stops delivering frames is reported broken, both for a local file and
 * for a stalled clip server. Also checks that the call client logs in, follows call state and
 * shuts down. The two tests share one static applet opened in the first test, so the second must
 * run after it.
 */
package com.priralio.ltelcs.pcviewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.priralio.ltelcs.camera.ClipServer;
import com.priralio.ltelcs.pcviewer.controller.MediaController;
import com.priralio.wcp.call.CallManager;

import java.security.Permission;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * 끊긴 스트림과 통화 클라이언트.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StreamAndCallJobsTest {

	static PCViewerApplet applet;

	@Test
	@Order(1)
	void streamThatStopsSendingIsReportedBroken() throws Exception {
		applet = Page.open();
		// 파일은 끝까지 읽고 나면 더 이상 프레임이 오지 않는다
		applet.addMedia("f1", Page.CLIP.toString());
		Page.await("onLoadViewer(f1, 22000000)", 20000);
		Page.waitUntil(() -> applet.getMediaControllerMap().get("f1").getVideoSurface().getImage() != null, 5000, "a frame of the file");
		Page.await("onStreamPipeBroken(f1)", 10000);
		// The broken file media is removed and the calls are cleared, so the server case starts
		// with no onStreamPipeBroken recorded.
		assertEquals("{\"resVal\":true,\"resCd\":0}", applet.removeMedia("f1"));
		Page.calls.clear();

		try (ClipServer clipServer = new ClipServer(Page.CLIP, 0, true)) {
			applet.addMedia("m1", clipServer.url());
			Page.await("onLoadViewer(m1, 22000000)", 20000);
			// Two seconds of playing from a live server must raise no onStreamPipeBroken.
			Thread.sleep(2000);
			assertEquals("{\"resVal\":\"PLAYING\",\"resCd\":0}", applet.playStatus("m1"));
			assertEquals("[]", Page.calls.stream().filter(c -> c.startsWith("onStreamPipeBroken")).toList().toString());

			// Once stall stops the server from sending, the applet must report m1 broken and
			// playStatus must answer BROKEN.
			clipServer.stall();
			Page.await("onStreamPipeBroken(m1)", 10000);
			assertEquals("{\"resVal\":\"BROKEN\",\"resCd\":0}", applet.playStatus("m1"));
		}
	}

	@Test
	@Order(2)
	void callClientLogsInFollowsCallStateAndShutsDown() throws Exception {
		Page.calls.clear();
		applet.setWebRTC("user", "secret");
		// The login result arrives as a page call. With an empty password, as below, it starts
		// with false.
		assertTrue(Page.await("getLoginResult(", 1000).startsWith("getLoginResult(true"));
		assertTrue(applet.connectionManager.isConnected());
		// setResultCall(true) accepts the call and hangup moves it to HANGUP. A later false leaves
		// it at HANGUP.
		applet.setResultCall(true);
		assertEquals(CallManager.CallState.ACCEPTED, applet.callManager.getCallState());
		applet.hangup();
		assertEquals(CallManager.CallState.HANGUP, applet.callManager.getCallState());
		applet.setResultCall(false);
		assertEquals(CallManager.CallState.HANGUP, applet.callManager.getCallState());

		Page.calls.clear();
		applet.setWebRTC("user", "");
		assertTrue(Page.await("getLoginResult(", 1000).startsWith("getLoginResult(false"));

		applet.setWebRTC("user", "secret");
		applet.setResultCall(true);
		// 끊긴 m1은 자기 닫기 스레드가 아직 돌 수 있으므로, 재생 중인 m2로 종료를 확인한다
		try (ClipServer clipServer = new ClipServer(Page.CLIP, 0, false)) {
			applet.addMedia("m2", clipServer.url());
			Page.await("onLoadViewer(m2, 22000000)", 20000);
			// A security manager that allows everything except exit turns the System.exit inside
			// shutdown into a SecurityException. That lets the test check the exit status and the
			// state shutdown leaves behind.
			System.setSecurityManager(new SecurityManager() {
				@Override
				public void checkPermission(Permission perm) {
				}

				@Override
				public void checkExit(int status) {
					throw new SecurityException("exit " + status);
				}
			});
			MediaController m2 = applet.getMediaControllerMap().get("m2");
			SecurityException exit = assertThrows(SecurityException.class, applet::shutdown);
			// Removed at once so that later code in the JVM can exit normally.
			System.setSecurityManager(null);
			assertEquals("exit 0", exit.getMessage());
			// Before exiting with status 0, shutdown must have hung up the call, disconnected and
			// stopped m2.
			assertEquals(CallManager.CallState.HANGUP, applet.callManager.getCallState());
			assertFalse(applet.connectionManager.isConnected());
			assertEquals(MediaController.PlayingStatus.STOPPED, m2.getStatus());
		}
	}
}
