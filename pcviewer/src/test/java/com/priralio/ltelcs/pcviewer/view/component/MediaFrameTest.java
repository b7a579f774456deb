/*
 * Exercises MediaFrame's slots without an applet. Viewers fill the first empty ImagePanel slot and
 * keep that index. Fullscreen shows one viewer and restores the grid afterwards. Kind 1 builds a
 * GridBagLayout of one big and several small slots. changePanel rebuilds the grid with empty
 * slots. slots() turns the component list into a short string so that each state can be checked in
 * one assertion.
 */
package com.priralio.ltelcs.pcviewer.view.component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * MediaFrame의 슬롯과 레이아웃 규칙.
 */
class MediaFrameTest {

	/**
	 * Each component maps by identity to a, b or c, "-" for an empty ImagePanel and "?" for
	 * anything else; for example, "ab--" means a is in slot 0 and b in slot 1.
	 */
	static String slots(MediaFrame frame, VideoSurface a, VideoSurface b, VideoSurface c) {
		return Arrays.stream(frame.getComponents()).map((Component x) -> x == a ? "a" : x == b ? "b" : x == c ? "c" : x instanceof ImagePanel ? "-" : "?")
				.collect(Collectors.joining());
	}

	@Test
	void viewersTakeFirstFreeSlotAndKeepTheirPlaces() throws Exception {
		MediaFrame frame = new MediaFrame();
		// A 2x2 grid gives four empty slots.
		frame.init(2, 2);
		VideoSurface a = new VideoSurface();
		VideoSurface b = new VideoSurface();
		VideoSurface c = new VideoSurface();
		assertEquals("----", slots(frame, a, b, c));
		assertTrue(frame.addViewer("a", a));
		assertTrue(frame.addViewer("b", b));
		// A duplicate id is refused even with a different surface, and the existing viewer stays.
		assertFalse(frame.addViewer("a", c));
		assertEquals("ab--", slots(frame, a, b, c));
		// remove returns whether the id was present; the freed slot goes back to an ImagePanel.
		assertTrue(frame.remove("a"));
		assertFalse(frame.remove("a"));
		assertEquals("-b--", slots(frame, a, b, c));
		// c fills slot 0, freed by a, rather than going after b.
		frame.addViewer("c", c);
		assertEquals("cb--", slots(frame, a, b, c));

		// Fullscreen shows only b; null puts every viewer back in its slot and restores the
		// GridLayout.
		frame.setFullScreen("b");
		assertEquals("b", slots(frame, a, b, c));
		frame.setFullScreen(null);
		assertEquals("cb--", slots(frame, a, b, c));
		assertTrue(frame.getLayout() instanceof GridLayout);
	}

	@Test
	void kindOneOnTwoByTwoIsOneBigAndThreeSmall() throws Exception {
		MediaFrame frame = new MediaFrame();
		// The kind is set before init so that the grid is built for kind 1.
		frame.setKindPanel(1);
		frame.init(2, 2);
		assertTrue(frame.getLayout() instanceof GridBagLayout);
		GridBagLayout layout = (GridBagLayout) frame.getLayout();
		// The big slot spans 12 grid units; each small slot spans 4, so three fit in a row of 12,
		// and the row starts at gridy 6.
		assertEquals(12, layout.getConstraints(frame.getComponent(0)).gridwidth);
		assertEquals(4, layout.getConstraints(frame.getComponent(3)).gridwidth);
		assertEquals(6, layout.getConstraints(frame.getComponent(3)).gridy);

		// A 3x3 grid uses GridLayout with nine slots even though kind 1 is still set.
		frame.changePanel(3, 3);
		assertTrue(frame.getLayout() instanceof GridLayout);
		assertEquals(9, frame.getComponentCount());
		assertEquals(9, frame.getPanelCount());
	}

	@Test
	void changePanelEmptiesSlotsButKeepsViewerIds() throws Exception {
		MediaFrame frame = new MediaFrame();
		frame.init(2, 2);
		VideoSurface a = new VideoSurface();
		frame.addViewer("a", a);
		frame.changePanel(1, 3);
		assertEquals("---", slots(frame, a, null, null));
		// changePanel emptied every slot but kept the id registered, so adding "a" again is
		// refused.
		assertFalse(frame.addViewer("a", a));
	}
}
