/*
 * Opens an applet with no media and checks each public call's JSON answer. Most calls are checked
 * by their resCd alone. Some are compared as a whole fixed string, and learn reports its code
 * inside resVal as RET_CODE.
 */
package com.priralio.ltelcs.pcviewer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * 미디어가 없거나 값이 비었을 때 각 메서드가 답하는 오류 코드.
 */
class AppletErrorCodesTest {

	/**
	 * Parses one answer and returns its integer resCd. getInt throws when the field is missing,
	 * which fails the test.
	 */
	static int code(String result) {
		return new JSONObject(result).getInt("resCd");
	}

	@Test
	void methodsAnswerTheirCodesWithoutMedia() throws Exception {
		PCViewerApplet applet = Page.open();
		assertEquals(7200, code(applet.getSelectedMedia()));
		assertEquals(7200, code(applet.getImageData()));
		for (String result : new String[] {applet.playStatus("x"), applet.stopMedia("x"), applet.setMute("x", true), applet.removeMedia("x"), applet.startRecord("x")}) {
			assertEquals(7200, code(result));
		}
		// Unlike the other per-media calls, stopRecord answers 4100 rather than 7200.
		assertEquals(4100, code(applet.stopRecord("x")));
		assertEquals(2300, code(applet.getLearnableImage()));
		assertEquals(2300, code(applet.initResizeValue()));
		// With nothing playing, the count comes back as the string "0" inside resVal.
		assertEquals("{\"resVal\":\"0\",\"resCd\":0}", applet.getPlayMediaCount());
		assertEquals("61", new JSONObject(applet.learn()).getJSONObject("resVal").getString("RET_CODE"));
		assertEquals(90000, code(applet.setTrackingTrackableArray()));
		assertEquals("{\"resVal\":false,\"resCd\":0}", applet.getCurrentLearnData());
		assertEquals("{\"resVal\":true,\"resCd\":0}", applet.clearLearnedTrackable());
	}
}
