/*
 * Runs a timeout cache and a weak map side by side, printing their contents and each event their
 * listeners receive.
 */
package org.welrito.cache.simple;

/**
 * Shows both caches at work: a TimeoutCache whose unread entry expires,
 * and a weak LossyHashMap whose values are lost at the next GC.
 */
public class Example {

	// fixed makes test easier
	public static final String SOURCECODE_VERSION = "$Revision: 1.1 $";

	public static void main(String[] pArgs) throws Exception {
		TimeoutCache lCache = new TimeoutCache(1000);
		lCache.setName("example");
		lCache.addCacheListener(new CacheListener() {
			public void entryIsBeingRemoved(RemoveEvent pEvent) {
				System.out.println("cache removed " + pEvent.getKey() + "=" + pEvent.getValue());
			}
			public void entryIsBeingFinalized(FinalizeEvent pEvent) {
				System.out.println("cache lost " + pEvent.getKey() + "=" + pEvent.getValue());
			}
		});
		lCache.put("read", "kept");
		lCache.put("unread", "expires");
		System.out.println("put: " + lCache);
		Thread.sleep(600);
		// Reading at 600 ms keeps this entry alive; at 1200 ms the unread entry is 1200 ms old,
		// past the 1000 ms lifespan, while this one was read only 600 ms before.
		lCache.get("read");
		Thread.sleep(600);
		System.out.println("after 1200 ms: " + lCache.size() + " left, " + lCache);

		LossyHashMap lMap = new LossyHashMap(LossyHashMap.MODE_WEAK);
		lMap.addFinalizeListener(new FinalizeListener() {
			public void entryIsBeingFinalized(FinalizeEvent pEvent) {
				System.out.println("weak map lost " + pEvent.getKey() + "=" + pEvent.getValue());
			}
		});
		lMap.put("one", "1");
		lMap.put("two", "2");
		System.out.println("put: " + lMap);
		// Gives the collector at most 20 rounds of about 100 ms each, stopping early once both
		// values are gone.
		for (int lTry = 0; lTry < 20 && lMap.size() > 0; lTry++) {
			System.gc();
			System.runFinalization();
			Thread.sleep(100);
		}
		// One more finalization pass so that pending finalizers print before the last line.
		System.runFinalization();
		System.out.println("after GC: " + lMap);
	}
}
