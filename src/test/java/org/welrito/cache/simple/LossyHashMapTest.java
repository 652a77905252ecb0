/*
 * Checks that LossyHashMap acts as an ordinary Map in each of its three modes, that weak values
 * vanish at garbage collection with the finalize listeners told each key and value, and that
 * explicit removals reach the remove listeners. The listener comes from TimeoutCacheTest and
 * records each event as a "key=value" string.
 */
package org.welrito.cache.simple;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class LossyHashMapTest {

	// fixed makes test easier
	public static final String SOURCECODE_VERSION = "$Revision: 1.1 $";

	// the values are held by the test, the map holds them in its own mode
	@Test
	public void behavesAsAMapInEveryMode() {
		// The two arrays run in parallel, since toString is expected to end with the mode's name,
		// such as STRONG.
		char[] lModes = { LossyHashMap.MODE_STRONG, LossyHashMap.MODE_SOFT, LossyHashMap.MODE_WEAK };
		String[] lSuffixes = { "STRONG", "SOFT", "WEAK" };
		for (int i = 0; i < lModes.length; i++) {
			LossyHashMap lMap = new LossyHashMap(lModes[i]);
			assertNull(lMap.put("a", "1"));
			assertEquals("1", lMap.put("a", "one"));
			Map lOther = new HashMap();
			lOther.put("b", "two");
			lOther.put("c", "three");
			lMap.putAll(lOther);
			assertEquals(3, lMap.size());
			assertEquals("one", lMap.get("a"));
			assertTrue(lMap.containsKey("b"));
			assertTrue(lMap.containsValue("three"));
			assertEquals(3, lMap.keySet().size());
			assertEquals(3, lMap.values().size());
			assertTrue(lMap.values().contains("two"));
			// A distinct String instance still matches, so values are compared by equals rather
			// than by identity.
			assertTrue(lMap.containsValue(new String("three")));
			assertEquals("one", ((LossyHashMap) lMap.clone()).get("a"));
			Map.Entry lEntry = (Map.Entry) lMap.entrySet().iterator().next();
			assertEquals(lMap.get(lEntry.getKey()), lEntry.getValue());
			assertTrue(lMap.toString().endsWith(lSuffixes[i]));
			assertEquals("two", lMap.remove("b"));
			// Removing by value drops entry c, leaving only a.
			lMap.removeValue("three");
			assertEquals(1, lMap.size());
			assertFalse(lMap.containsKey("c"));
			lMap.clear();
			assertTrue(lMap.isEmpty());

			// lOther still holds b and c, because clear only emptied lMap.
			LossyHashMap lCopy = new LossyHashMap(lModes[i], lOther);
			assertEquals("two", lCopy.get("b"));
			assertEquals(lModes[i], lCopy.getMode());
		}
	}

	// a weak map loses its values at the next GC, the finalize listeners learn which
	@Test
	public void weakValuesAreCollectedAndReported() throws Exception {
		LossyHashMap lMap = new LossyHashMap(LossyHashMap.MODE_WEAK);
		TimeoutCacheTest.NotingListener lListener = new TimeoutCacheTest.NotingListener();
		lMap.addFinalizeListener(lListener);
		lMap.put("a", "1");
		lMap.put("b", "2");
		// Up to 50 rounds of about 100 ms, ending once both finalizations are noted; the list is
		// synchronized because the finalizer thread writes to it.
		for (int lTry = 0; lTry < 50 && lListener.iFinalized.size() < 2; lTry++) {
			System.gc();
			System.runFinalization();
			Thread.sleep(100);
		}
		// A collected value must leave no entry behind that shows as null.
		assertFalse(lMap.containsValue(null));
		assertEquals(0, lMap.size());
		assertTrue(lListener.iFinalized.containsAll(Arrays.asList("a=1", "b=2")));
	}

	// remove, removeValue and clear each tell the remove listeners the key and value
	@Test
	public void removeListenersAreTold() {
		LossyHashMap lMap = new LossyHashMap(LossyHashMap.MODE_SOFT);
		TimeoutCacheTest.NotingListener lListener = new TimeoutCacheTest.NotingListener();
		lMap.addRemoveListener(lListener);
		lMap.put("a", "1");
		lMap.put("b", "2");
		lMap.put("c", "3");
		lMap.remove("a");
		lMap.removeValue("2");
		lMap.clear();
		// clear reports the remaining c=3, and the list shows the events in call order.
		assertEquals("[a=1, b=2, c=3]", lListener.iRemoved.toString());
	}

	// a null value is kept as an entry, an absent key is told as removed without a value
	@Test
	public void nullValuesAndAbsentKeys() {
		LossyHashMap lMap = new LossyHashMap(LossyHashMap.MODE_SOFT);
		TimeoutCacheTest.NotingListener lListener = new TimeoutCacheTest.NotingListener();
		lMap.addRemoveListener(lListener);
		lMap.put("n", null);
		assertTrue(lMap.containsKey("n"));
		assertTrue(lMap.containsValue(null));
		assertNull(lMap.get("n"));
		assertTrue(lMap.values().contains(null));
		assertEquals("{n=null}SOFT", lMap.toString());
		assertNull(lMap.get("absent"));
		// An absent key returns null yet is still reported, which appears as absent=null below.
		assertNull(lMap.remove("absent"));
		// A null argument matches the entry stored with a null value.
		lMap.removeValue(null);
		assertTrue(lMap.isEmpty());
		assertEquals("[absent=null, n=null]", lListener.iRemoved.toString());
	}
}
