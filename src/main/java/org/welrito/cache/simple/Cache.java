package org.welrito.cache.simple;

import java.util.Map;

/**
 * A Map that is a cache, with listeners that are notified if an entry is removed or GC-ed
 */
public interface Cache
extends Map {
	
	/**
	 * Listeners added here hear of both removed and collected entries.
	 */
	public void addCacheListener(CacheListener pCacheListener);
	
	public void removeCacheListener(CacheListener pCacheListener);
	
	// remove all entries holding this value
	public void removeValue(Object pValue);
	
}
