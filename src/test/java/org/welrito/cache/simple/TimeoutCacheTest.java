package org.welrito.cache.simple;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class TimeoutCacheTest {

	// fixed makes test easier
	public static final String SOURCECODE_VERSION = "$Revision: 1.1 $";
	private static final String cLifespanProperty = TimeoutCache.class.getName() + ".defaultLifespan";

	// listener that notes what it is told
	static class NotingListener
	implements CacheListener {
		List iRemoved = new ArrayList();
		// told by the finalizer thread
		List iFinalized = Collections.synchronizedList(new ArrayList());
		public void entryIsBeingRemoved(RemoveEvent pEvent) {
			iRemoved.add(pEvent.getKey() + "=" + pEvent.getValue());
		}
		public void entryIsBeingFinalized(FinalizeEvent pEvent) {
			iFinalized.add(pEvent.getKey() + "=" + pEvent.getValue());
		}
	}

	// an entry read in time stays, one that is not is gone, lifespan from the property
	@Test
	public void entriesNotAccessedWithinTheLifespanExpire() throws Exception {
		// The property is set only around construction and cleared in finally, so other tests get
		// the 60000 ms default.
		System.setProperty(cLifespanProperty, "3000");
		TimeoutCache lCache;
		try {
			lCache = new TimeoutCache();
		} finally {
			System.clearProperty(cLifespanProperty);
		}
		lCache.put("read", "1");
		lCache.put("unread", "2");
		// The read at 1500 ms renews "read"; at 3500 ms "unread" is past its 3000 ms lifespan,
		// while "read" is only 2000 ms old.
		Thread.sleep(1500);
		assertEquals("1", lCache.get("read"));
		Thread.sleep(2000);
		assertFalse(lCache.containsKey("unread"));
		assertEquals("1", lCache.get("read"));
		assertEquals(1, lCache.size());
	}

	// the constructor wins over the property, which wins over the default
	@Test
	public void lifespanComesFromConstructorElsePropertyElseDefault() {
		// With no constructor value and no property, the lifespan is 60000 ms.
		assertEquals(60000, new TimeoutCache().iLifespan);
		System.setProperty(cLifespanProperty, "1234");
		try {
			// A mode-only constructor still reads the lifespan from the property.
			assertEquals(1234, new TimeoutCache(TimeoutCache.MODE_SOFT).iLifespan);
			assertEquals(500, new TimeoutCache(500).iLifespan);
		} finally {
			System.clearProperty(cLifespanProperty);
		}
	}

	// cache listeners learn of expired and removed entries
	@Test
	public void cacheListenersAreToldOfExpiredAndRemovedEntries() throws Exception {
		TimeoutCache lCache = new TimeoutCache(100);
		NotingListener lListener = new NotingListener();
		lCache.addCacheListener(lListener);
		lCache.put("old", "1");
		// 300 ms is three lifespans of 100 ms, so "old" has expired before "new" is put.
		Thread.sleep(300);
		lCache.put("new", "2");
		lCache.remove("new");
		assertTrue(lCache.isEmpty());
		// "old" is reported as expired before "new" is reported as removed; subList ignores any
		// later reports.
		assertEquals("[old=1, new=2]", lListener.iRemoved.subList(0, 2).toString());

		lCache.removeCacheListener(lListener);
		int lTold = lListener.iRemoved.size();
		lCache.put("quiet", "3");
		lCache.remove("quiet");
		// Once the listener is removed, it hears nothing more.
		assertEquals(lTold, lListener.iRemoved.size());
	}

	// in weak mode the cache listeners learn of a collected entry
	@Test
	public void cacheListenersAreToldOfCollectedEntries() throws Exception {
		// The long lifespan makes sure the entry is lost to the GC and not to expiry.
		TimeoutCache lCache = new TimeoutCache(TimeoutCache.MODE_WEAK, 60000);
		NotingListener lListener = new NotingListener();
		lCache.addCacheListener(lListener);
		lCache.put("lost", "1");
		for (int lTry = 0; lTry < 50 && lListener.iFinalized.isEmpty(); lTry++) {
			System.gc();
			System.runFinalization();
			Thread.sleep(100);
		}
		assertEquals("[lost=1]", lListener.iFinalized.toString());
		assertFalse(lCache.containsKey("lost"));
	}

	// a named cache shows its name first
	@Test
	public void namedCacheShowsItsName() {
		TimeoutCache lCache = new TimeoutCache();
		lCache.put("a", "1");
		assertEquals("{a=1}STRONG", lCache.toString());
		lCache.setName("users");
		assertEquals("users{a=1}STRONG", lCache.toString());
	}
}
