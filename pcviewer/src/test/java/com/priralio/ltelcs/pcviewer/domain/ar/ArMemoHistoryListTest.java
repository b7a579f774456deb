/*
 * Checks ArMemoHistoryList's ordering by feature key. push appends, moves an existing key to the
 * end and keeps at most three entries. push with an index inserts at that position. get can return
 * an entry with or without making it the newest. getFeatureKeyList gives the keys oldest first,
 * joined by commas, and gives "" when the list is empty.
 */
package com.priralio.ltelcs.pcviewer.domain.ar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

/**
 * AR 메모 이력 규칙: 최근 것이 끝에, 최대 3개, 위치 지정 추가, 키 목록.
 */
class ArMemoHistoryListTest {

	/**
	 * Only the feature key is set, since every rule under test compares by key.
	 */
	static ArMemoHistory memo(String key) {
		ArMemoHistory history = new ArMemoHistory();
		history.setFeatureKey(key);
		return history;
	}

	@Test
	void pushKeepsNewestLastAndAtMostThree() {
		ArMemoHistoryList list = new ArMemoHistoryList();
		assertEquals("", list.getFeatureKeyList());
		list.push(memo("MI_1"));
		list.push(memo("MI_2"));
		// Pushing MI_1 again removes its earlier entry, so the list becomes MI_2,MI_1 with no
		// duplicate.
		list.push(memo("MI_1"));
		assertEquals("MI_2,MI_1", list.getFeatureKeyList());
		list.push(memo("MI_3"));
		// A fourth distinct key drops the oldest entry, MI_2.
		list.push(memo("MI_4"));
		assertEquals("MI_1,MI_3,MI_4", list.getFeatureKeyList());
	}

	@Test
	void pushAtIndexReplacesSameKeyAndTrims() {
		ArMemoHistoryList list = new ArMemoHistoryList();
		list.push(0, memo("MI_1"));
		list.push(0, memo("MI_2"));
		list.push(1, memo("MI_3"));
		// Trace: [MI_1], then [MI_2,MI_1], then MI_3 inserted at index 1 gives [MI_2,MI_3,MI_1].
		assertEquals("MI_2,MI_3,MI_1", list.getFeatureKeyList());
		// An existing key pushed at an index loses its old position: MI_1 moves to the front.
		list.push(0, memo("MI_1"));
		assertEquals("MI_1,MI_2,MI_3", list.getFeatureKeyList());
		// Inserting a fourth key at 0 gives MI_4,MI_1,MI_2,MI_3; trimming removes from the front,
		// so the new MI_4 itself is the one dropped.
		list.push(0, memo("MI_4"));
		assertEquals("MI_1,MI_2,MI_3", list.getFeatureKeyList());
	}

	@Test
	void getMakesNewestOnlyWhenNotNew() {
		ArMemoHistoryList list = new ArMemoHistoryList();
		ArMemoHistory first = memo("MI_1");
		list.push(first);
		list.push(memo("MI_2"));
		// With true, the entry is returned and the order is left as it was; with false, it moves
		// to the end.
		assertSame(first, list.get("MI_1", true));
		assertEquals("MI_1,MI_2", list.getFeatureKeyList());
		assertSame(first, list.get("MI_1", false));
		assertEquals("MI_2,MI_1", list.getFeatureKeyList());
		// An unknown key gives null.
		assertNull(list.get("MI_9", false));
	}
}
