/*
 * Drives one applet through the AR memo flow against a local clip server. Shapes are posted,
 * turned into point lists once video runs, learned into learn data, tracked and painted on the
 * surface, and finally written out by debug mode. The four tests share the static applet and
 * server and run in @Order sequence. Each relies on the state the one before left behind, such as
 * the playing media m1 and the learned shapes.
 */
package com.priralio.ltelcs.pcviewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.priralio.ltelcs.camera.ClipServer;
import com.priralio.ltelcs.pcviewer.domain.canvas.PosInfo;
import com.priralio.ltelcs.pcviewer.view.component.VideoSurface;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * AR 메모를 그리고, 학습하고, 영상 위에서 추적한다.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ArMemoJobsTest {

	/**
	 * Six shapes of different types, all in the single colour #123456, so painted pixels can be
	 * counted by exact RGB. Each path lists x, y pairs, and the rectangle, circle and text give
	 * their boxes as two corners.
	 */
	static final String SHAPES = "{\"shapes\":["
			+ "{\"type\":\"pencil\",\"strokeWidth\":1,\"color\":\"#123456\",\"path\":[10,10,20,20,30,10]},"
			+ "{\"type\":\"rectangle\",\"strokeWidth\":2,\"color\":\"#123456\",\"path\":[40,40,120,100]},"
			+ "{\"type\":\"circle\",\"strokeWidth\":3,\"color\":\"#123456\",\"path\":[150,50,190,90]},"
			+ "{\"type\":\"line\",\"strokeWidth\":1,\"color\":\"#123456\",\"path\":[10,200,100,200]},"
			+ "{\"type\":\"arrow\",\"strokeWidth\":1,\"color\":\"#123456\",\"path\":[200,150,300,200]},"
			+ "{\"type\":\"text\",\"strokeWidth\":1,\"color\":\"#123456\",\"path\":[100,120,200,160],\"text\":\"memo\"}]}";

	/**
	 * Folder that debug mode writes into. Test 4 deletes it first so the file counts start from
	 * nothing.
	 */
	static final String DEBUG = "/IIOT-LIVECAM/AR Memo/debug";

	static ClipServer clipServer;
	static PCViewerApplet applet;

	@BeforeAll
	static void open() throws Exception {
		clipServer = new ClipServer(Page.CLIP, 0, true);
		applet = Page.open();
	}

	@AfterAll
	static void close() throws Exception {
		applet.stop();
		clipServer.close();
	}

	/**
	 * Renders each shape as its type followed by its points, such as rectangle[40,40, 40,100,
	 * ...]. Text points also print width, height and radius, so the text box is compared too.
	 * Shapes are joined by a single space.
	 */
	static String points(List<PosInfo> posInfos) {
		return posInfos.stream().map(p -> p.getType() + p.getPosList().stream()
				.map(m -> "text".equals(p.getType()) ? m.get("x") + "," + m.get("y") + "," + m.get("width") + "," + m.get("height") + "," + m.get("radius") : m.get("x") + "," + m.get("y"))
				.collect(Collectors.toList())).collect(Collectors.joining(" "));
	}

	/**
	 * Only valid after addMedia has put m1 in the controller map; before that, get returns null
	 * and this call throws.
	 */
	static VideoSurface surface() {
		return applet.getMediaControllerMap().get("m1").getVideoSurface();
	}

	@Test
	@Order(1)
	void shapesBecomePointListsOnceVideoIsUp() throws Exception {
		// setPosInfo accepts the shapes with no video yet, but posInfoList stays null until a
		// frame has arrived.
		assertEquals("{\"resVal\":true,\"resCd\":0}", applet.setPosInfo(SHAPES));
		assertNull(Page.field(applet, "posInfoList"));
		applet.addMedia("m1", clipServer.url());
		Page.await("onLoadViewer(m1, 22000000)", 20000);
		// Only after a first frame are the six shapes built, keeping their posted order, so the
		// text shape is last.
		Page.waitUntil(() -> surface() != null && surface().getImage() != null, 10000, "a frame");
		List<PosInfo> posInfoList = Page.field(applet, "posInfoList");
		assertEquals(6, posInfoList.size());
		// Masking off alpha leaves only the 0x123456 parsed from #123456.
		assertEquals(0x123456, posInfoList.get(0).getColor().getRGB() & 0xffffff);
		assertEquals("memo", posInfoList.get(5).getText());
	}

	@Test
	@Order(2)
	void learnKeepsLearnDataAndAnswersTimes() throws Exception {
		// Learning before any learnable image has been grabbed answers 61, the same code as with
		// no media at all.
		assertEquals("61", new JSONObject(applet.learn()).getJSONObject("resVal").getString("RET_CODE"));
		// getLearnableImage grabs the current frame as a JPEG data URL. The base64 of a JPEG
		// begins with /9j/.
		String image = new JSONObject(applet.getLearnableImage()).getString("resVal");
		assertTrue(image.startsWith("data:image/jpg;base64, /9j/"), image.substring(0, 40));

		applet.setPosInfo("{\"shapes\":[]}");
		// With an image but an empty shape list, learn answers 200.
		assertEquals("200", new JSONObject(applet.learn()).getJSONObject("resVal").getString("RET_CODE"));

		applet.setPosInfo(SHAPES);
		// With the full shapes, learn answers 0000 and start and end times that sort in order as
		// strings.
		JSONObject learned = new JSONObject(applet.learn()).getJSONObject("resVal");
		assertEquals("0000", learned.getString("RET_CODE"));
		assertTrue(learned.getString("LEARNING_START_TIME").compareTo(learned.getString("LEARNING_END_TIME")) <= 0);
		assertEquals("ARDT", new String(applet.getLearnModel().getLearnData(), 0, 4));
		assertTrue(new String(applet.getLearnModel().getStrokeByteList(), "utf-8").contains("\"rectangle\""));
		assertEquals("{\"resVal\":true,\"resCd\":0}", applet.clearLearnedTrackable());
	}

	@Test
	@Order(3)
	void trackingPaintsDrawingsWhereTheMatrixPutsThem() throws Exception {
		// Clears earlier page calls so the await below matches only this test's startedTracking().
		Page.calls.clear();
		assertEquals("{\"resVal\":true,\"resCd\":0}", applet.setInputTrackingImageTerm(100));
		assertEquals("{\"resVal\":true,\"resCd\":0}", applet.startTrackingProcess());
		Page.await("startedTracking()", 1000);
		assertTrue(applet.isTracking());
		applet.startInputTrackingImage();
		applet.setInputTrackingPos();
		// Waits for a tracking frame and for the surface's own posInfoList, which is filled from
		// the applet's shapes.
		Page.waitUntil(() -> surface().getImage4Tracking() != null && posOnSurface() != null, 5000, "tracked drawings");
		// The points match the posted ones, so pencil, line and arrow keep their pairs. The
		// rectangle's two corners become four, from top-left down and then across. The circle's
		// box 150,50 to 190,90 grows by 8 on each side to 142..198 and gives eight points around
		// the centre 170,70. The text box 100,120 to 200,160 becomes x 150 (the middle), y 160
		// (the bottom), width 100, height 40 and radius 0.0.
		assertEquals("pencil[10,10, 20,20, 30,10] rectangle[40,40, 40,100, 120,100, 120,40] "
				+ "circle[142,42, 170,42, 198,42, 198,70, 198,98, 170,98, 142,98, 142,70] line[10,200, 100,200] "
				+ "arrow[200,150, 300,200] text[150,160,100,40,0.0]", points(posOnSurface()));

		// Paints the surface into an RGB image and counts pixels of exactly 0x123456. More than 50
		// shows the shapes were really drawn, not just computed.
		BufferedImage painted = new BufferedImage(surface().getWidth(), surface().getHeight(), BufferedImage.TYPE_INT_RGB);
		surface().paint(painted.createGraphics());
		long drawn = 0;
		for (int y = 0; y < painted.getHeight(); y++) {
			for (int x = 0; x < painted.getWidth(); x++) {
				drawn += (painted.getRGB(x, y) & 0xffffff) == 0x123456 ? 1 : 0;
			}
		}
		assertTrue(drawn > 50, "drawing pixels " + drawn);

		assertEquals("{\"resVal\":true,\"resCd\":0}", applet.inputTrackingImage());
		assertEquals("{\"resVal\":true,\"resCd\":0}", applet.startTracking());
		// Even while tracking, setTrackingTrackableArray answers 90000, the same as with no media.
		assertEquals(90000, new JSONObject(applet.setTrackingTrackableArray()).getInt("resCd"));
		assertEquals("{\"resVal\":true,\"resCd\":0}", applet.initResizeValue());

		// Stopping input clears the surface's shapes to null. After stopTrackingProcess,
		// inputTrackingImage falls back to 90000.
		applet.stopInputTrackingImage();
		assertNull(posOnSurface());
		assertEquals("{\"resVal\":true,\"resCd\":0}", applet.stopTrackingProcess());
		assertFalse(applet.isTracking());
		assertEquals(90000, new JSONObject(applet.inputTrackingImage()).getInt("resCd"));
	}

	/**
	 * Reads the surface's private posInfoList. The checked reflection exception is wrapped so this
	 * can be called from the waitUntil lambda.
	 */
	static List<PosInfo> posOnSurface() {
		try {
			return Page.field(surface(), "posInfoList");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	@Order(4)
	void debugAidsSaveFramesMatricesAndOfflineTracking() throws Exception {
		// Deletes the debug tree deepest paths first, because File.delete does not remove a folder
		// that still has entries.
		if (new File(DEBUG).exists()) {
			try (Stream<Path> paths = Files.walk(Paths.get(DEBUG))) {
				paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		// Turning debug mode on must create all seven subfolders listed below.
		assertEquals("{\"resVal\":true,\"resCd\":0}", applet.setDebugMode(true));
		for (String dir : new String[] {"inputTrackingImage", "recv", "trackingFail", "historyIamge", "matrix/images", "matrix/output", "learn"}) {
			assertTrue(new File(DEBUG, dir).isDirectory(), dir);
		}

		applet.getLearnableImage();
		applet.setPosInfo(SHAPES);
		applet.learn();
		// One learn writes exactly one file whose name ends in _learn.
		assertEquals(1, new File(DEBUG, "learn").listFiles((d, n) -> n.endsWith("_learn")).length);
		applet.startTrackingProcess();
		applet.startInputTrackingImage();
		assertTrue(applet.setInputImgDebug());
		File saved = new File(DEBUG, "inputTrackingImage");
		// Waits until exactly one saved-frames folder exists and holds 1.txt, then reads 0.jpg,
		// 0.rgb and 1.txt from it.
		Page.waitUntil(() -> saved.list().length == 1 && new File(saved.listFiles()[0], "1.txt").exists(), 5000, "saved tracking frames");
		File folder = saved.listFiles()[0];
		assertTrue(new File(folder, "0.jpg").length() > 0);
		// 320 * 240 * 3 = 230400 bytes, the size convertBufferedImage2RGB gives for a 320x240
		// frame at three bytes per pixel.
		assertEquals(320 * 240 * 3, new File(folder, "0.rgb").length());
		// 1.txt holds nine matrix values; here they form the identity.
		assertEquals("1.0 0.0 0.0 0.0 1.0 0.0 0.0 0.0 1.0", Files.readString(new File(folder, "1.txt").toPath()).trim());

		// getCurrentLearnData writes the current learn data and its RGB image into the debug
		// folder.
		assertEquals("{\"resVal\":true,\"resCd\":0}", applet.getCurrentLearnData());
		assertEquals("ARDT", new String(Files.readAllBytes(Paths.get(DEBUG, "currentLearnData")), 0, 4));
		assertEquals(320 * 240 * 3, new File(DEBUG, "currentLearnImage").length());

		// Builds an offline input: the learn data, the shapes and one saved frame as images/1.jpg.
		// getMatrix(1, 320, 240) then replays it and writes output/0.bmp, and tracking stays off
		// afterwards.
		Files.write(Paths.get(DEBUG, "matrix/learnData"), applet.getLearnModel().getLearnData());
		Files.writeString(Paths.get(DEBUG, "matrix/posInfo.txt"), SHAPES);
		Files.copy(new File(folder, "0.jpg").toPath(), Paths.get(DEBUG, "matrix/images/1.jpg"));
		applet.stopTrackingProcess();
		assertEquals("{\"resVal\":true,\"resCd\":0}", applet.getMatrix(1, 320, 240));
		assertTrue(new File(DEBUG, "matrix/output/0.bmp").length() > 0);
		assertFalse(applet.isTracking());
	}
}
