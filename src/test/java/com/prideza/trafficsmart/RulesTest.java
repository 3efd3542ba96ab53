/*
 * Checks two small rules with JUnit: KMP reports successive match offsets without overlap and then
 * -1, and a CameraKey list written as tab-separated lines parses back while malformed lines are
 * dropped.
 */
package com.prideza.trafficsmart;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Small rules the app rests on: the KMP search and camera key lists. */
public class RulesTest {
	@Test
	public void kmpFindsEachMatchWithoutOverlap() {
		KMP kmp = new KMP("aaaa".getBytes(), "aa".getBytes());
		assertEquals(0, kmp.nextIndex());
		// In "aaaa" the pattern also occurs at 1, but the search resumes after the match at 0, so
		// the next offset reported is 2.
		assertEquals(2, kmp.nextIndex());
		assertEquals(-1, kmp.nextIndex());
		KMP inside = new KMP("xxabcabd".getBytes(), "abcabd".getBytes());
		assertEquals(2, inside.nextIndex());
	}

	@Test
	public void cameraKeyListReadsBack() {
		List<CameraKey> keys = new ArrayList<CameraKey>();
		keys.add(new CameraKey("A", "1"));
		keys.add(new CameraKey("B", "2"));
		String s = CameraKey.stringifyList(keys);
		assertEquals("A\t1\nB\t2\n", s);
		// A line without a tab and an empty line are appended, and neither yields a key.
		List<CameraKey> back = CameraKey.parseString(s + "broken\n\n");
		assertEquals(2, back.size());
		assertEquals("B", back.get(1).citycode);
		assertEquals("2", back.get(1).webid);
	}
}
