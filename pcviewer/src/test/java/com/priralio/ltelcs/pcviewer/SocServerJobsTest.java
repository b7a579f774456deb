package com.priralio.ltelcs.pcviewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.priralio.ltelcs.camera.ClipServer;
import com.priralio.ltelcs.socserver.SocServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * 두 뷰어가 SOC 서버(스탠드인, 127.0.0.1:25490)로 AR 메모를 주고받는다.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SocServerJobsTest {

	/**
	 * Room fields carried by most commands. Both viewers send the same values, so a memo
	 * registered on one reaches the other.
	 */
	static final String VIEW = "\"MOBILE_NUM\":\"01012345678\",\"VIEW_TYPE\":\"3\",\"VIEW_NUM\":\"1\",\"VIEW_INDEX\":\"0\",\"PLAY_INDEX\":\"0\"";
	/**
	 * The complete success answer that sendToApplet returns.
	 */
	static final String OK = "{\"resVal\":true,\"resCd\":0}";

	static SocServer socServer;
	static ClipServer clipServer;
	static PCViewerApplet viewer1;
	static PCViewerApplet viewer2;

	@BeforeAll
	static void open() throws Exception {
		socServer = new SocServer(25490);
		socServer.start();
		clipServer = new ClipServer(Page.CLIP, 0, true);
		viewer1 = Page.open();
		viewer2 = Page.open();
		for (PCViewerApplet viewer : new PCViewerApplet[] {viewer1, viewer2}) {
			viewer.addMedia("m1", clipServer.url());
			// Each viewer must show a frame before the tests start, because learning grabs an
			// image from the playing video.
			Page.waitUntil(() -> viewer.getMediaControllerMap().get("m1").getVideoSurface() != null
					&& viewer.getMediaControllerMap().get("m1").getVideoSurface().getImage() != null, 20000, "a frame");
		}
	}

	@AfterAll
	static void close() throws Exception {
		viewer1.stop();
		viewer2.stop();
		clipServer.close();
		socServer.close();
	}

	/**
	 * Wraps a command and optional extra fields into one JSON object. For example, send(v, "B220",
	 * "") sends {"COMMAND":"B220"}.
	 */
	static String send(PCViewerApplet viewer, String command, String fields) {
		return viewer.sendToApplet("{\"COMMAND\":\"" + command + "\"" + (fields.isEmpty() ? "" : "," + fields) + "}");
	}

	/**
	 * On viewer 1 it grabs a frame, posts the shapes and learns, which must answer 0000. It then
	 * registers the result under featureKey with B211.
	 */
	static void learnAndRegister(String featureKey) {
		viewer1.getLearnableImage();
		viewer1.setPosInfo(ArMemoJobsTest.SHAPES);
		assertEquals("0000", new JSONObject(viewer1.learn()).getJSONObject("resVal").getString("RET_CODE"));
		assertEquals(OK, send(viewer1, "B211", VIEW + ",\"FEATURE_KEY\":\"" + featureKey + "\""));
	}

	/**
	 * Page calls that push feature keys into the page's list, in the order they were printed.
	 */
	static List<String> keyCalls() {
		return Page.calls.stream().filter(c -> c.startsWith("pushFeatureKeyList")).collect(Collectors.toList());
	}

	@Test
	@Order(1)
	void memoTravelsToTheOtherViewerOfTheRoom() {
		Page.calls.clear();
		for (PCViewerApplet viewer : new PCViewerApplet[] {viewer1, viewer2}) {
			// Both viewers send A240 with the server IP. The wait then counts two debug response
			// lines that carry the A240 header.
			assertEquals(OK, send(viewer, "A240", "\"IP\":\"127.0.0.1\"," + VIEW));
		}
		Page.waitUntil(() -> Page.calls.stream().filter(c -> c.startsWith("recvFromApplet([debug] res. header=TA022A2400000")).count() == 2, 5000, "A240 answers");

		learnAndRegister("MI_1");
		assertEquals("MI_1", viewer1.getArMemoHistoryList().getFeatureKeyList());
		// Registering on viewer 1 reaches viewer 2 through the server. Viewer 2 starts tracking
		// and holds one history entry with its image, shapes and learn data.
		Page.waitUntil(() -> viewer2.isTracking() && viewer2.getArMemoHistoryList().getHistoryList().size() == 1
				&& viewer2.getArMemoHistoryList().getHistoryList().get(0).getImgData() != null, 5000, "memo on viewer 2");
		Page.await("startedTracking()", 1000);
		assertEquals("MI_1", viewer2.getArMemoHistoryList().getFeatureKeyList());
		assertTrue(viewer2.getArMemoHistoryList().getHistoryList().get(0).getPosData().contains("\"circle\""));
		assertEquals("ARDT", new String(viewer2.getLearnModel().getLearnData(), 0, 4));

		Page.calls.clear();
		// B212 with a known key starts a new memo service, shown by a toast and startedTracking().
		assertEquals(OK, send(viewer1, "B212", VIEW + ",\"FEATURE_KEY\":\"MI_1\",\"DATA_CNT\":\"0\""));
		assertTrue(Page.calls.contains("toastPop(새로운 AR메모 서비스를 시작합니다.)"));
		assertTrue(Page.calls.contains("startedTracking()"));
		// The regex strips recvFromApplet( and the closing parenthesis, leaving the JSON. A known
		// key gives DATA_CNT 1, and the unknown MI_X below gives 0.
		assertEquals("1", new JSONObject(Page.await("recvFromApplet({", 1000).replaceAll("^recvFromApplet\\((.*)\\)$", "$1")).getString("DATA_CNT"));
		Page.calls.clear();
		send(viewer1, "B212", VIEW + ",\"FEATURE_KEY\":\"MI_X\",\"DATA_CNT\":\"0\"");
		assertEquals("0", new JSONObject(Page.await("recvFromApplet({", 1000).replaceAll("^recvFromApplet\\((.*)\\)$", "$1")).getString("DATA_CNT"));
	}

	@Test
	@Order(2)
	void commandsForOwnerTrackingAndCamera() {
		// After B210 sets the owner and AR status and B216 keeps the owner, the same B212 is
		// reported as an update rather than a new service.
		assertEquals(OK, send(viewer1, "B210", VIEW + ",\"AR_STATUS\":\"1\",\"OWNER_KEY\":\"k\",\"OWNER_NM\":\"n\",\"OWNER_DEPT_NM\":\"d\",\"AR_CNT\":\"0\""));
		assertEquals(OK, send(viewer1, "B216", VIEW + ",\"KEEP_OWNER\":\"Y\""));
		Page.calls.clear();
		send(viewer1, "B212", VIEW + ",\"FEATURE_KEY\":\"MI_1\",\"DATA_CNT\":\"0\"");
		assertTrue(Page.calls.contains("toastPop(AR메모가 업데이트 되었습니다.)"));
		assertTrue(viewer1.isTracking());

		// Camera settings for B510. Only CAMERA_ANGLE differs between the calls below.
		String camera = VIEW + ",\"CTN_DEVICE\":\"c\",\"V_BITRATE\":\"1\",\"FPS\":\"25\",\"V_WIDTH\":\"320\",\"V_HEIGHT\":\"240\",\"CAMERA_TYPE\":\"t\",\"CAMERA_MODEL\":\"m\",\"CONNECT_TYPE\":\"c\",\"CAMERA_ANGLE\":";
		Page.calls.clear();
		// Angle 0 turns tracking-image input on for m1 and tells the page, and angle 1 turns it
		// off again.
		send(viewer1, "B510", camera + "\"0\"");
		assertTrue(Page.calls.contains("inputTrackingImageOnOff(true)"));
		assertTrue(viewer1.getMediaControllerMap().get("m1").isInputTrackingImage());
		send(viewer1, "B510", camera + "\"1\"");
		assertFalse(viewer1.getMediaControllerMap().get("m1").isInputTrackingImage());

		// After B216# stops tracking and B220 is sent, angle 0 only switches the AR button on. It
		// no longer turns input on.
		assertEquals(OK, send(viewer1, "B216#", ""));
		assertFalse(viewer1.isTracking());
		assertEquals(OK, send(viewer1, "B220", ""));
		Page.calls.clear();
		send(viewer1, "B510", camera + "\"0\"");
		assertEquals("[arBtnOnOff(true)]", Page.calls.toString());
	}

	@Test
	@Order(3)
	void historyMemosAreKeptInOrderAndListed() {
		// Gives viewer 2 a history list. Tracking is stopped before the new learn, so that the
		// later check can show that a reload does not restart it.
		assertEquals(OK, send(viewer2, "B214", VIEW + ",\"FEATURE_KEY_LIST\":\"MI_2\",\"AR_CNT\":\"1\""));
		viewer2.stopTrackingProcess();
		Page.calls.clear();
		learnAndRegister("MI_2");
		Page.await("loadHistoryList()", 5000);
		// Registering MI_2 makes viewer 2 reload its history with the newest key first, so MI_2
		// comes before MI_1.
		assertEquals("MI_2,MI_1", viewer2.getArMemoHistoryList().getFeatureKeyList());
		assertFalse(viewer2.isTracking());
		assertEquals("[pushFeatureKeyList(MI_2), pushFeatureKeyList(MI_1)]", keyCalls().toString());

		Page.calls.clear();
		// An empty key list first resets the page list with initHistoryList(). After that, the two
		// known keys are pushed again.
		send(viewer2, "B214", VIEW + ",\"FEATURE_KEY_LIST\":\"\",\"AR_CNT\":\"0\"");
		assertEquals("initHistoryList()", Page.calls.get(0));
		assertEquals(2, keyCalls().size());
	}

	@Test
	@Order(4)
	void historyListTrackingAndSavedImage() throws Exception {
		Page.calls.clear();
		viewer2.getFeatureKeyList();
		// getFeatureKeyList reports the list, the count and a send signal to the page, in that
		// order.
		assertEquals("[setFeatureKeyList(MI_2,MI_1), setFeatureKeyCount(2), sendFeatureKeyInfo()]", Page.calls.toString());

		Page.calls.clear();
		// Tracking a history key moves it to the end, so MI_2,MI_1 becomes MI_1,MI_2.
		// setModifyHistoryData on MI_1 leaves that order as it is.
		viewer2.startHistoryTracking("MI_2");
		Page.await("startedTracking()", 1000);
		assertTrue(viewer2.isTracking());
		assertEquals("MI_1,MI_2", viewer2.getArMemoHistoryList().getFeatureKeyList());
		viewer2.setModifyHistoryData("MI_1");
		assertEquals("MI_1,MI_2", viewer2.getArMemoHistoryList().getFeatureKeyList());
		viewer2.getHistoryList();
		// getHistoryList pushes the keys in the current order.
		assertEquals("[pushFeatureKeyList(MI_1), pushFeatureKeyList(MI_2)]", keyCalls().toString());

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 64x48 PNG as a data URL is saved once under a name that starts with the given
		// number, raising the count of matching files by one.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_ARGB), "png", png);
		String image = "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray());
		File dir = new File("/IIOT-LIVECAM/AR Memo/AR_IMAGE");
		int before = dir.list((d, n) -> n.startsWith("01012345678-")).length;
		assertEquals(OK, viewer2.saveHistoryImage("01012345678", image));
		assertEquals(before + 1, dir.list((d, n) -> n.startsWith("01012345678-")).length);
		// A name containing path parts is refused with resCd 5300.
		assertEquals(5300, new JSONObject(viewer2.saveHistoryImage("../../x", image)).getInt("resCd"));
	}

	@Test
	@Order(5)
	void vodMemosAreAskedForByKeyAndTracked() {
		Page.calls.clear();
		// B214# with an empty key list only asks the page to start the video.
		send(viewer2, "B214#", "\"IP\":\"127.0.0.1\",\"FEATURE_KEY_LIST\":[]");
		assertEquals("[autoStartVideo()]", Page.calls.toString());

		viewer2.stopTrackingProcess();
		Page.calls.clear();
		// With a key in the list, viewer 2 fetches the VOD memo for MI_1 into its map. It does not
		// track until B212# names that key.
		assertEquals(OK, send(viewer2, "B214#", "\"IP\":\"127.0.0.1\",\"FEATURE_KEY_LIST\":[\"MI_1\"]"));
		Page.await("autoStartVideo()", 5000);
		assertTrue(viewer2.getVodArMemoHashMap().containsKey("MI_1"));
		assertFalse(viewer2.isTracking());
		Page.calls.clear();
		assertEquals(OK, send(viewer2, "B212#", "\"FEATURE_KEY\":\"MI_1\""));
		Page.await("startedTracking()", 1000);
		assertTrue(viewer2.isTracking());
	}
}
