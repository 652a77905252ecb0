package org.welrito.cache.simple;

/**
 * Listener that is notified if a cache entry is GC-ed
 */
public interface FinalizeListener {
	
	/**
	 * Called from finalization, so it runs on the finalizer thread, not the caller's.
	 */
	public void entryIsBeingFinalized(FinalizeEvent pEvent);
	
}
