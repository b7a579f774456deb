/*
 * Drives one applet the way a host page would, against a local clip server, in the fixed order
 * that @Order sets, so each test starts from the media, selection and layout the earlier tests
 * left. Page.open starts the applet, and Page.calls collects the page calls it makes, as text such
 * as "onMouseClicked(m2)". Tests clear that list before an action and then check it or wait on it.
 * Applet methods answer with JSON text whose resCd is 0 on success and an error code otherwise.
 * play() is the shared entry: add a media, wait for its load callback, then wait for a first
 * frame.
 */
package com.priralio.ltelcs.pcviewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.priralio.ltelcs.camera.ClipServer;
import com.priralio.ltelcs.pcviewer.controller.MediaController;
import com.priralio.ltelcs.pcviewer.controller.MediaController.PlayingStatus;
import com.priralio.ltelcs.pcviewer.view.component.ImagePanel;
import com.priralio.ltelcs.pcviewer.view.component.VideoSurface;
import com.priralio.ltelcs.pcviewer.view.listener.SoundPlayListener;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IContainer;
import com.xuggle.xuggler.IPacket;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * 페이지가 하듯이 애플릿을 시작하고 공개 메서드를 호출한다.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ViewerJobsTest {

	static ClipServer clipServer;
	/**
	 * A single instance for the whole class, whose state carries from one ordered test to the
	 * next.
	 */
	static PCViewerApplet applet;

	@BeforeAll
	static void open() throws Exception {
		clipServer = new ClipServer(Page.CLIP, 0, false);
		applet = Page.open("id", "viewer-test");
	}

	@AfterAll
	static void close() throws Exception {
		// Only the server is closed here, because the last test already stops and destroys the
		// applet.
		clipServer.close();
	}

	/**
	 * Throws NullPointerException when no controller is mapped to the id, so it is only used after
	 * addMedia.
	 */
	static VideoSurface surface(String mediaId) {
		return applet.getMediaControllerMap().get(mediaId).getVideoSurface();
	}

	static void play(String mediaId) {
		// Cleared first so that the wait below can only match the callback of this addMedia.
		Page.calls.clear();
		assertEquals("{\"resVal\":true,\"resCd\":0}", applet.addMedia(mediaId, clipServer.url()));
		assertEquals("onLoadViewer(" + mediaId + ", 22000000)", Page.await("onLoadViewer(" + mediaId, 20000));
		// Frame checks in later tests need at least one decoded image on the surface, so this
		// waits up to 10 s for it.
		Page.waitUntil(() -> surface(mediaId) != null && surface(mediaId).getImage() != null, 10000, "a frame of " + mediaId);
	}

	/**
	 * Paints the surface offscreen at its current size so that single pixels, such as the
	 * selection border, can be read.
	 */
	static BufferedImage paint(VideoSurface surface) {
		BufferedImage image = new BufferedImage(surface.getWidth(), surface.getHeight(), BufferedImage.TYPE_INT_RGB);
		surface.paint(image.createGraphics());
		return image;
	}

	@Test
	@Order(1)
	void startShowsGridLoadsEngineAndTellsPage() {
		// Before any media is added, the frame is the default grid of four empty ImagePanel slots.
		Component[] panels = applet.getMediaFrame().getComponents();
		assertEquals(4, panels.length);
		assertTrue(Arrays.stream(panels).allMatch(c -> c instanceof ImagePanel));
		for (String dll : new String[] {"opencv_world310.dll", "ARDrawing.dll", "ARDrawingApp.dll"}) {
			assertTrue(new File("/IIOT-LIVECAM/AR Memo/dll/" + dll).length() > 0, dll);
		}
		assertEquals("{\"resVal\":true,\"resCd\":0}", applet.initialize());
		// Any resizeApplet call is accepted because the reported size depends on the window.
		assertTrue(Page.calls.contains("resizeApplet(640, 480)") || Page.calls.stream().anyMatch(c -> c.startsWith("resizeApplet(")));
		assertTrue(Page.calls.contains("appletInitEnd()"));

		// Escape and F11 must each produce exactly one clickedESC() call; the listeners are called
		// directly, so focus plays no part.
		for (int key : new int[] {KeyEvent.VK_ESCAPE, KeyEvent.VK_F11}) {
			Page.calls.clear();
			for (KeyListener listener : applet.getKeyListeners()) {
				listener.keyPressed(new KeyEvent(applet, KeyEvent.KEY_PRESSED, 0, 0, key, KeyEvent.CHAR_UNDEFINED));
			}
			assertEquals("[clickedESC()]", Page.calls.toString());
		}
	}

	@Test
	@Order(2)
	void playStreamIntoFirstFreeSlot() {
		play("m1");
		// As the first media, m1 takes slot 0, the first free slot.
		assertSame(surface("m1"), applet.getMediaFrame().getComponent(0));
		// Adding an id that is already playing fails with 7100 and leaves the running media in
		// place.
		assertEquals(7100, new JSONObject(applet.addMedia("m1", clipServer.url())).getInt("resCd"));
	}

	@Test
	@Order(3)
	void statusAnswersFromLiveState() {
		// With nothing selected, the answer is 7210 and carries no resVal.
		assertEquals("{\"resCd\":7210}", applet.getSelectedMedia());
		applet.setSelectedMedia("m1");
		assertEquals("{\"resVal\":\"m1\",\"resCd\":0}", applet.getSelectedMedia());
		assertEquals("{\"resVal\":\"PLAYING\",\"resCd\":0}", applet.playStatus("m1"));
		// An unknown media id answers 7200.
		assertEquals(7200, new JSONObject(applet.playStatus("none")).getInt("resCd"));
		assertEquals("{\"resVal\":\"1\",\"resCd\":0}", applet.getPlayMediaCount());
		assertEquals("{\"resVal\":\"4\",\"resCd\":0}", applet.getPanelCount());
		long lastPacketTime = applet.getLastPacketTime("m1");
		// The last packet time is in epoch milliseconds; a value under 2 s old shows that the
		// stream is still arriving.
		assertTrue(System.currentTimeMillis() - lastPacketTime < 2000, "last packet " + lastPacketTime);
		applet.setWriteStatusLog();
	}

	@Test
	@Order(4)
	void selectDrawsBorderOnOneViewerAndTellsPage() throws Exception {
		play("m2");
		VideoSurface m1 = surface("m1");
		VideoSurface m2 = surface("m2");
		Page.calls.clear();
		// A click count of 1 selects m2 and reports only a single click; the double click needs a
		// second event with a count of 2.
		m2.dispatchEvent(new MouseEvent(m2, MouseEvent.MOUSE_CLICKED, 0, InputEvent.BUTTON1_DOWN_MASK, 10, 10, 1, false, MouseEvent.BUTTON1));
		assertTrue(m2.isFocused());
		assertFalse(m1.isFocused());
		assertEquals(-1, Page.calls.indexOf("onMouseDoubleClicked(m2)"));
		assertTrue(Page.calls.contains("onMouseClicked(m2)"));
		m2.dispatchEvent(new MouseEvent(m2, MouseEvent.MOUSE_CLICKED, 0, InputEvent.BUTTON1_DOWN_MASK, 10, 10, 2, false, MouseEvent.BUTTON1));
		assertTrue(Page.calls.contains("onMouseDoubleClicked(m2)"));

		// A selected viewer paints the border colour at (2,2); TYPE_INT_RGB pixels read back with
		// full alpha, so the value is compared including the ff byte.
		assertEquals(0xff800000, paint(m2).getRGB(2, 2));
		// Selecting through the applet moves the border, so at most one viewer is focused at a
		// time.
		assertTrue(applet.setSelectedMedia("m1"));
		assertTrue(m1.isFocused());
		assertFalse(m2.isFocused());
		assertEquals(0xff800000, paint(m1).getRGB(2, 2));
		assertTrue(paint(m2).getRGB(2, 2) != 0xff800000);
		// Clears the selection on every viewer.
		applet.setUnLockClick();
		assertFalse(m1.isFocused() || m2.isFocused());
		assertFalse(applet.setSelectedMedia("none"));
	}

	@Test
	@Order(5)
	void pausePlayMuteAndDecodeInterval() throws Exception {
		// pause() and play() act on the selected media, so m1 is selected first.
		applet.setSelectedMedia("m1");
		VideoSurface m1 = surface("m1");
		applet.pause();
		assertEquals("{\"resVal\":\"PAUSED\",\"resCd\":0}", applet.playStatus("m1"));
		// The short wait lets frames already in flight finish; after it, the same image object
		// must stay for a full second, which shows decoding has stopped.
		Thread.sleep(700);
		BufferedImage paused = m1.getImage();
		Thread.sleep(1000);
		assertSame(paused, m1.getImage());
		Page.calls.clear();
		applet.play();
		Page.await("onResumeViewer()", 5000);
		// Frames are told apart by object identity, so each new frame is expected to be a
		// different BufferedImage instance.
		Page.waitUntil(() -> m1.getImage() != paused, 5000, "frames after play");

		SoundPlayListener sound = applet.getMediaControllerMap().get("m1").getVideoPlayRunner().getMediaReader().getListener(SoundPlayListener.class);
		// Media starts muted.
		assertTrue(sound.isMute());
		assertEquals("{\"resVal\":true,\"resCd\":0}", applet.setMute("m1", false));
		assertFalse(sound.isMute());
		applet.setMute("m1", true);
		assertTrue(sound.isMute());

		assertEquals("{\"resVal\":true,\"resCd\":0}", applet.setVODPlayTime(10));
		// The new interval only reaches media added after this call: m3 is played afterwards,
		// while m1 keeps 100 ms.
		assertEquals("{\"resVal\":true,\"resCd\":0}", applet.setImgDecodeTerm(500));
		play("m3");
		Set<BufferedImage> slow = new HashSet<>();
		Set<BufferedImage> fast = new HashSet<>();
		// 100 samples 20 ms apart cover about 2 s: at 500 ms that is about 4 to 5 images (at most
		// 6 are allowed for edges), and at 100 ms about 20 (at least 10 are required, allowing for
		// load).
		for (int i = 0; i < 100; i++) {
			slow.add(surface("m3").getImage());
			fast.add(m1.getImage());
			Thread.sleep(20);
		}
		assertTrue(slow.size() <= 6, "frames at 500 ms: " + slow.size());
		assertTrue(fast.size() >= 10, "frames at 100 ms: " + fast.size());

		// 간격이 프레임 간격보다 짧으면 모든 프레임이 보인다
		applet.setImgDecodeTerm(10);
		// m3 is removed and added again so that the 10 ms interval applies to it.
		applet.removeMedia("m3");
		play("m3");
		Set<BufferedImage> every = new HashSet<>();
		for (int i = 0; i < 100; i++) {
			every.add(surface("m3").getImage());
			Thread.sleep(20);
		}
		assertTrue(every.size() >= 10, "frames at 10 ms: " + every.size());
		// Puts back 100 ms for the tests that follow.
		applet.setImgDecodeTerm(100);
	}

	@Test
	@Order(6)
	void recordWritesPlayableMp4() throws Exception {
		String started = applet.startRecord("m1");
		String path = new JSONObject(started).getString("resVal");
		// resVal holds the output path: the media id with a trailing underscore, under
		// Videos/ltelcs in the home directory, ending in .mp4.
		assertTrue(path.startsWith(System.getProperty("user.home") + "/Videos/ltelcs/m1_") && path.endsWith(".mp4"), path);
		// Starting a second recording on the same media answers 7330, and an unknown id answers
		// 7200.
		assertEquals(7330, new JSONObject(applet.startRecord("m1")).getInt("resCd"));
		assertEquals(7200, new JSONObject(applet.startRecord("none")).getInt("resCd"));
		Thread.sleep(2500);
		assertEquals("{\"resVal\":true,\"resCd\":0}", applet.stopRecord("m1"));
		Thread.sleep(1000);
		// After the stop, a second stopRecord on the same media answers 4100.
		assertEquals(4100, new JSONObject(applet.stopRecord("m1")).getInt("resCd"));

		IContainer container = IContainer.make();
		// The file is opened again with Xuggler: it must hold video as stream 0 and audio as
		// stream 1.
		assertEquals(0, container.open(path, IContainer.Type.READ, null, false, false, null, null));
		assertEquals(2, container.getNumStreams());
		assertEquals(ICodec.Type.CODEC_TYPE_VIDEO, container.getStream(0).getStreamCoder().getCodecType());
		assertEquals(ICodec.Type.CODEC_TYPE_AUDIO, container.getStream(1).getStreamCoder().getCodecType());
		int[] packets = new int[2];
		IPacket packet = IPacket.make();
		while (container.readNextPacket(packet) >= 0) {
			packets[packet.getStreamIndex()]++;
		}
		container.close();
		// About 2.5 s of recording must give more than 25 packets in each stream.
		assertTrue(packets[0] > 25 && packets[1] > 25, Arrays.toString(packets));
		new File(path).delete();
	}

	@Test
	@Order(7)
	void snapshotIsCurrentFrameAsBase64Jpg() throws Exception {
		String data = new JSONObject(applet.getImageData()).getString("resVal");
		// The prefix is 23 characters including the trailing space, which is why the substring
		// starts at 23.
		assertTrue(data.startsWith("data:image/jpg;base64, "));
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(data.substring(23))));
		// The snapshot is of the selected media, m1 since the previous test, and is expected at
		// 320x240.
		assertEquals(320, image.getWidth());
		assertEquals(240, image.getHeight());
	}

	@Test
	@Order(8)
	void layoutFullscreenKindAndResize() throws Exception {
		// Fullscreen leaves only that surface in the frame; null restores the grid with each
		// viewer back in its own slot.
		applet.setFullscreen("m1");
		assertEquals(1, applet.getMediaFrame().getComponentCount());
		assertSame(surface("m1"), applet.getMediaFrame().getComponent(0));
		applet.setFullscreen(null);
		assertEquals(4, applet.getMediaFrame().getComponentCount());
		assertSame(surface("m2"), applet.getMediaFrame().getComponent(1));

		Page.calls.clear();
		// setSize runs on the event thread, and the applet reports the new size to the page.
		javax.swing.SwingUtilities.invokeAndWait(() -> applet.setSize(600, 400));
		Page.await("resizeApplet(600, 400)", 5000);

		assertTrue(applet.setKindPanel(1));
		// Switching to kind 1 and rebuilding the grid gives a GridBagLayout and leaves no media
		// playing.
		assertEquals("{\"resVal\":true,\"resCd\":0}", applet.setResizePanel(2, 2));
		assertTrue(applet.getMediaFrame().getLayout() instanceof GridBagLayout);
		assertEquals("{\"resVal\":\"0\",\"resCd\":0}", applet.getPlayMediaCount());
		applet.setKindPanel(0);
		// Back to kind 0 with a 1x3 grid: three slots.
		applet.setResizePanel(1, 3);
		assertEquals("{\"resVal\":\"3\",\"resCd\":0}", applet.getPanelCount());
		assertEquals(3, applet.getMediaFrame().getComponentCount());
	}

	@Test
	@Order(9)
	void stopRemoveAndChangeCamera() throws Exception {
		// m1 can be added again because the rebuilt grid left no media.
		play("m1");
		MediaController first = applet.getMediaControllerMap().get("m1");
		SoundPlayListener sound = first.getVideoPlayRunner().getMediaReader().getListener(SoundPlayListener.class);
		// Stopping sets STOPPED, shuts the sound listener's executor (read through reflection),
		// clears the image and the container, and makes startRecord answer 7320.
		assertEquals("{\"resVal\":true,\"resCd\":0}", applet.stopMedia("m1"));
		assertEquals(PlayingStatus.STOPPED, first.getStatus());
		assertTrue(Page.<ExecutorService>field(sound, "listeningExecutor").isShutdown());
		assertEquals(7320, new JSONObject(applet.startRecord("m1")).getInt("resCd"));
		assertNull(first.getVideoSurface().getImage());
		assertNull(first.getVideoPlayRunner().getMediaReader().getContainer());
		// Removing the media puts an empty ImagePanel back into its slot.
		assertEquals("{\"resVal\":true,\"resCd\":0}", applet.removeMedia("m1"));
		assertEquals("{\"resVal\":\"0\",\"resCd\":0}", applet.getPlayMediaCount());
		assertTrue(Arrays.stream(applet.getMediaFrame().getComponents()).allMatch(c -> c instanceof ImagePanel));

		play("m1");
		MediaController old = applet.getMediaControllerMap().get("m1");
		Page.calls.clear();
		// changeCamera takes JSON with mediaId and mediaUrl. It replaces the controller under the
		// same id with a new one, stops the old one, and the new surface takes the same slot 0.
		assertEquals("{\"resVal\":true,\"resCd\":0}", applet.changeCamera("{\"mediaId\":\"m1\",\"mediaUrl\":\"" + clipServer.url() + "?cam=2\"}"));
		Page.await("onLoadViewer(m1, 22000000)", 20000);
		MediaController changed = applet.getMediaControllerMap().get("m1");
		assertNotSame(old, changed);
		assertEquals(PlayingStatus.STOPPED, old.getStatus());
		assertEquals("{\"resVal\":\"PLAYING\",\"resCd\":0}", applet.playStatus("m1"));
		Page.waitUntil(() -> changed.getVideoSurface().getImage() != null, 10000, "frames after changeCamera");
		assertSame(changed.getVideoSurface(), applet.getMediaFrame().getComponent(0));

		play("m2");
		// Clears every media at once; m2 is played first so that there is something to remove.
		assertEquals("{\"resVal\":true,\"resCd\":0}", applet.removeAllMedia());
		assertEquals("{\"resVal\":\"0\",\"resCd\":0}", applet.getPlayMediaCount());
	}

	@Test
	@Order(10)
	void leaveThePageStopsTrackingAndClosesReaders() throws Exception {
		play("m1");
		// Tracking is set up through the same calls a page would make, in this order, so that
		// stop() can then be checked to end it.
		applet.getLearnableImage();
		applet.setPosInfo("{\"shapes\":[{\"type\":\"line\",\"strokeWidth\":1,\"color\":\"#ff0000\",\"path\":[10,10,100,100]}]}");
		applet.learn();
		applet.startTrackingProcess();
		assertTrue(applet.isTracking());
		MediaController controller = applet.getMediaControllerMap().get("m1");
		// stop() must end tracking, stop the controller and close its reader's container;
		// destroy() then finishes the shared applet.
		applet.stop();
		assertFalse(applet.isTracking());
		assertEquals(PlayingStatus.STOPPED, controller.getStatus());
		assertNull(controller.getVideoPlayRunner().getMediaReader().getContainer());
		applet.destroy();
	}
}
