package org.welrito.cache.simple;

/**
 * Listener that is notified if a cache entry is removed or GC-ed
 */
public interface CacheListener
extends FinalizeListener, RemoveListener {
	
}
